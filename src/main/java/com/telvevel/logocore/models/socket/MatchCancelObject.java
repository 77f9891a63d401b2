/*
 * Gson target for the cancellation event; the getters return the fields as sent, so any of them
 * may be null, and reason is a plain string rather than an enum.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.Match;

import java.io.Serializable;

/**
 * Socket event "matchCancelled": who cancelled which match and why ("playerReject",
 * "playerDisconnect" or "playerCancel").
 */
public class MatchCancelObject implements Serializable {
    private Match match;
    private MPPlayer player;
    private String reason;

    public Match getMatch() {
        return match;
    }

    public MPPlayer getPlayer() {
        return player;
    }

    public String getReason() {
        return reason;
    }
}
