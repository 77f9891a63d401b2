/*
 * Read-only holder filled from the server's match JSON; the fields keep their JSON names and have
 * getters only. Unlike OpponentMatch.getOpponents, getPlayers passes a missing list through as
 * null, so callers must check it.
 */
package com.telvevel.logocore.models.multiplayer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One multiplayer match as the server sends it. Status is one of "Pending", "Progress", "Finished",
 * "Rejected", "Expired", "Canceled".
 */
public class Match implements Serializable {
    private String id;
    private int size;
    private String status;
    private String winnerId;
    private long createdAt;
    private ArrayList<MPPlayer> players;

    public String getId() {
        return id;
    }

    public int getSize() {
        return size;
    }

    public String getStatus() {
        return status;
    }

    public String getWinnerId() {
        return winnerId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public ArrayList<MPPlayer> getPlayers() {
        return players;
    }
}
