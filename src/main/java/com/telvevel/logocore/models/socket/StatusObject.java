/*
 * Gson target that pairs a player id with a presence string; both are returned as sent.
 */
package com.telvevel.logocore.models.socket;

/**
 * Socket event "status": a player's presence, "Online", "Offline" or "Busy".
 */
public class StatusObject {
    private String id;
    private String status;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
