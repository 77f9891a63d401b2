/*
 * Starts a cloud sync with the stored auth token for its activity. When the sync ends, the
 * activity reloads its user if it implements UserSyncListener and is still alive.
 */
package com.telvevel.logocore.helpers.session;

import android.app.Activity;

/**
 * Belongs to the host activity and tells it when a re-authorization of the previous session has
 * finished, so it can reload the player's data.
 */
public class ReauthRequester {

    public interface ReauthListener {
        void onReauthFinished();
    }

    public interface StateHolder {
        ReauthRequester getStateHolder();
    }

    private Activity activity;

    public ReauthRequester(Activity activity) {
        this.activity = activity;
    }

    /**
     * Syncs the session's game data with the server (with saveUser, the local user too), then
     * tells a UserSyncListener host to reload.
     */
    public void sync(boolean saveUser, boolean displayErrorDialog) {
        // Captured so the callback keeps the activity from call time. A release afterwards does
        // not cancel the sync; the aliveness check guards instead.
        final Activity host = activity;
        com.telvevel.logocore.helpers.services.CloudSync.sync(host, com.telvevel.logocore.utils.AppPreferences.getAuthToken(), saveUser, () -> {
            if (host instanceof com.telvevel.logocore.utils.UserSyncListener && com.telvevel.logocore.utils.AppUtils.isActivityAlive(host)) {
                ((com.telvevel.logocore.utils.UserSyncListener) host).onUserSynced();
            }
        });
    }

    public void release() {
        activity = null;
    }
}
