/*
 * One no-argument callback; the listener fetches any fresh data itself.
 */
package com.telvevel.logocore.utils;

/**
 * Hosts that reload their data after the player's data was synced from the server.
 */
public interface UserSyncListener {
    void onUserSynced();
}
