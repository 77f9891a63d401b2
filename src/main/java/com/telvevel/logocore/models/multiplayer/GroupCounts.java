/*
 * Gson holder of three per-group totals; a field missing from the JSON stays 0, so an absent group
 * reads as empty.
 */
package com.telvevel.logocore.models.multiplayer;

import java.io.Serializable;

/**
 * The server's total number of matches per list group; larger than the rows sent means more exist.
 */
public class GroupCounts implements Serializable {
    private int progress;
    private int finished;
    private int requests;

    public int getProgress() {
        return progress;
    }

    public int getFinished() {
        return finished;
    }

    public int getRequests() {
        return requests;
    }
}
