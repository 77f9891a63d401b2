/*
 * Serializable holder filled from server JSON, one per row of the match list, with getters only.
 * Missing numbers stay 0 and missing strings null. getOpponents returns a fresh empty list when
 * the field is absent, so callers can iterate without a null check, but adding to that list leaves
 * the object unchanged.
 */
package com.telvevel.logocore.models.multiplayer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A row of the user's match list: one match seen from the user's side, with its opponents and the
 * user's record against them. group is "Finished", "Progress" or "Requests".
 */
public class OpponentMatch implements Serializable {
    private String id;
    private String group;
    private String status;
    private ArrayList<MPPlayer> opponents;
    private int myWins;
    private int myLosses;
    private int myScore;
    private int opponentScore;
    private long updatedAt;

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public String getStatus() {
        return status;
    }

    public ArrayList<MPPlayer> getOpponents() {
        return opponents != null ? opponents : new ArrayList<>();
    }

    public int getMyWins() {
        return myWins;
    }

    public int getMyLosses() {
        return myLosses;
    }

    public int getMyScore() {
        return myScore;
    }

    public int getOpponentScore() {
        return opponentScore;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }
}
