/*
 * Gson target for each round; logoIndex selects the question being played and scores maps player
 * ids to points.
 */
package com.telvevel.logocore.models.socket;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Socket event "round": which question is played now, for how long, and the scores so far
 * (player id to points).
 */
public class RoundObject implements Serializable {
    private int round;
    private int logoIndex;
    private int duration;
    private HashMap<String, Integer> scores;

    public int getRound() {
        return round;
    }

    public int getLogoIndex() {
        return logoIndex;
    }

    /**
     * Seconds the players have to answer.
     */
    public int getDuration() {
        return duration;
    }

    public HashMap<String, Integer> getScores() {
        // Missing scores give an unstored empty map, so a lookup for any player returns null.
        return scores != null ? scores : new HashMap<>();
    }
}
