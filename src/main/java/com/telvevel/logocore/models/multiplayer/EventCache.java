/*
 * Process-wide store, created lazily by getInstance, for socket invites and cancellations. Each
 * add keys the event by the match id inside it, so a second event for the same match replaces the
 * first while keeping the first one's place in the insertion order. Events with a null match are
 * dropped. Every method synchronizes on the single instance, so socket and UI threads can call
 * them together.
 */
package com.telvevel.logocore.models.multiplayer;

import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;

import java.util.LinkedHashMap;

/**
 * Holds the invites and cancellations that arrived over the socket and were not handled yet, keyed
 * by match id, so a screen opened later can still show them.
 */
public class EventCache {
    private static EventCache instance;

    private final LinkedHashMap<String, MatchInviteObject> matchInvites = new LinkedHashMap<>();
    private final LinkedHashMap<String, MatchCancelObject> cancelledMatches = new LinkedHashMap<>();

    public static synchronized EventCache getInstance() {
        if (instance == null) {
            instance = new EventCache();
        }
        return instance;
    }

    public synchronized void addMatchInvite(MatchInviteObject invite) {
        if (invite.getOpponentMatch() != null) {
            matchInvites.put(invite.getOpponentMatch().getId(), invite);
        }
    }

    public synchronized void removeMatchInvite(String matchId) {
        // Removing an id that is not present does nothing.
        matchInvites.remove(matchId);
    }

    public synchronized void addCancelledMatch(MatchCancelObject cancel) {
        if (cancel.getMatch() != null) {
            cancelledMatches.put(cancel.getMatch().getId(), cancel);
        }
    }

    public synchronized void removeCancelledMatch(String matchId) {
        cancelledMatches.remove(matchId);
    }
}
