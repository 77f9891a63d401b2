/*
 * Wraps the match list answer and replaces missing parts with empty values, so callers need no
 * null checks.
 */
package com.telvevel.logocore.models.responses;

import com.telvevel.logocore.models.multiplayer.GroupCounts;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;

import java.util.ArrayList;

/**
 * Body of GET matches: the user's match rows and the server's per-group totals.
 */
public class MatchesResponse {
    private ArrayList<OpponentMatch> opponentMatches;
    private GroupCounts groupCounts;

    public ArrayList<OpponentMatch> getOpponentMatches() {
        // A missing list is replaced once and stored, so items added to the returned list stay.
        if (opponentMatches == null) {
            opponentMatches = new ArrayList<>();
        }
        return opponentMatches;
    }

    public GroupCounts getGroupCounts() {
        // Unlike the list, a missing total yields a new, unstored GroupCounts on every call.
        return groupCounts != null ? groupCounts : new GroupCounts();
    }
}
