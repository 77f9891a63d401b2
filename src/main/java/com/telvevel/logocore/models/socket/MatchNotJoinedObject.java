/*
 * Gson target for a failed join; a missing reason reads as "unavailable", so callers never get a
 * null reason.
 */
package com.telvevel.logocore.models.socket;

import com.telvevel.logocore.models.multiplayer.Match;

/**
 * Socket event "matchNotJoined": the reason ("alreadyPlayed", "full" or "unavailable") and the
 * match as it stands.
 */
public class MatchNotJoinedObject {
    private String reason;
    private Match match;

    public String getReason() {
        return reason != null ? reason : "unavailable";
    }

    public Match getMatch() {
        return match;
    }
}
