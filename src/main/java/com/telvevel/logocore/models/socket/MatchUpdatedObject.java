/*
 * Gson target holding the single updated match row; the getter returns it as sent, possibly null.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.OpponentMatch;

/**
 * Socket event "matchUpdated": the new state of one row of the match list.
 */
public class MatchUpdatedObject {
    private OpponentMatch opponentMatch;

    public OpponentMatch getOpponentMatch() {
        return opponentMatch;
    }
}
