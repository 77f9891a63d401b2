/*
 * Gson target whose getter replaces a missing matches array with a new empty list, so callers can
 * iterate without a null check.
 */
package com.telvevel.logocore.models.multiplayer.responses;

import com.telvevel.logocore.models.multiplayer.Match;

import java.util.ArrayList;

/**
 * Body of GET matches/withOpponent/{opponentId}: the matches the user played against one opponent.
 */
public class OpponentMatchesResponse {
    private ArrayList<Match> matches;

    public ArrayList<Match> getMatches() {
        return matches != null ? matches : new ArrayList<>();
    }
}
