/*
 * Re-authorizes a session by running a cloud sync of the game data for the given token, without
 * sending the local user, and then calls the listener.
 */
package com.telvevel.logocore.helpers.auth;

import android.app.Activity;

import com.telvevel.logocore.helpers.services.CloudSync;
import com.telvevel.logocore.helpers.session.ReauthRequester;
import com.telvevel.logocore.utils.Logger;

/**
 * Re-authorizes a session with the server: the game data of the session with the given token is
 * synced (uploaded, and downloaded where the device has none) before the listener runs.
 */
public class ReauthHelper {

    public static final String TAG = "ReauthHelper";

    private ReauthHelper() {
    }

    public static void reauthorize(Activity host, String authToken, boolean displayErrorDialog, ReauthRequester.ReauthListener onFinished) {
        Logger.debug(TAG, "Reauthorize session");
        // Runs the sync for the given token, which may differ from the one stored in
        // AppPreferences.
        CloudSync.sync(host, authToken, false, () -> {
            // The listener is called after the sync whether it succeeded or failed, and also right
            // away for an empty token.
            if (onFinished != null) {
                onFinished.onReauthFinished();
            }
        });
    }
}
