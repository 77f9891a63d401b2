/*
 * Gson target for the end of a match: the updated list row and two result texts, one for the user
 * and one for the opponent, all returned as sent and possibly null.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.OpponentMatch;

import java.io.Serializable;

/**
 * Socket event "matchFinished": the finished match and the result texts for both sides.
 */
public class MatchFinishedObject implements Serializable {
    private OpponentMatch opponentMatch;
    private String userGameResultMessage;
    private String opponentGameResultMessage;

    public OpponentMatch getOpponentMatch() {
        return opponentMatch;
    }

    public String getUserGameResultMessage() {
        return userGameResultMessage;
    }

    public String getOpponentGameResultMessage() {
        return opponentGameResultMessage;
    }
}
