/*
 * Gson target naming the match and the busy player, both returned as sent and null when absent.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;

/**
 * Socket event "opponentBusy": an invited player of the match is playing another one.
 */
public class OpponentBusyObject {
    private String matchId;
    private MPPlayer player;

    public String getMatchId() {
        return matchId;
    }

    public MPPlayer getPlayer() {
        return player;
    }
}
