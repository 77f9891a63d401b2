/*
 * Keeps a guest session in place when no other sign-in exists, and syncs user data when the guest
 * state turns on. attach stores the activity and may start a guest login through AuthManager.
 * Guest state is read from stored preferences on each call rather than cached. onUserChanged
 * compares that state with the last value it saw, and syncs through the activity's ReauthRequester
 * state holder. attach should come before the login and sync calls, because they use the stored
 * activity.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.text.TextUtils;

import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.session.ReauthRequester;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.responses.AuthResult;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;

public class GuestSessionManager {

    public static final String TAG = "GuestSessionManager";

    /**
     * This holds the last guest state seen by onUserChanged and starts false, so the first call
     * that finds a guest logged in triggers a sync.
     */
    private boolean wasGuestLoggedIn = false;
    private Activity activity;

    public void attach(Activity activity) {
        this.activity = activity;

        checkLoginState();
    }

    private void checkLoginState() {
        if (AppUtils.isNetworkAvailable()) {
            boolean isLoggedInWithFacebook = AuthStateUtils.isFacebookLoggedIn();
            boolean isLoggedInWithGoogle = AuthStateUtils.isGoogleLoggedIn();
            boolean isLoggedInAsGuest = isGuestLoggedIn();

            Logger.debug(TAG, "User is logged in with Facebook: " + isLoggedInWithFacebook);
            Logger.debug(TAG, "User is logged in with Google: " + isLoggedInWithGoogle);
            Logger.debug(TAG, "User is logged in as Guest : " + isLoggedInAsGuest);

            // A guest login is only a fallback: it runs only when the network is up, none of the
            // three sign-in checks succeeds and standalone multiplayer mode is off.
            if (!isLoggedInWithFacebook && !isLoggedInWithGoogle && !isLoggedInAsGuest && !Config.multiplayer_standalone_mode) {
                loginGuest(true);
            }
        }
    }

    public void onUserChanged() {
        boolean loggedState = isGuestLoggedIn();

        // Only a change of state acts. Repeated calls with the same state do nothing, and a switch
        // to logged-out just records false.
        if (wasGuestLoggedIn != loggedState) {
            wasGuestLoggedIn = loggedState;
            if (wasGuestLoggedIn) {
                // This sync saves the user (true), whereas syncUserData passes false.
                syncWithServer(true);
            }
        }
    }

    public void syncUserData() {
        syncWithServer(false);
    }

    /**
     * Does nothing when the activity is null or does not implement ReauthRequester.StateHolder.
     */
    private void syncWithServer(boolean saveUser) {
        if (activity instanceof ReauthRequester.StateHolder) {
            Logger.debug(TAG, "Sync user data with server");
            ((ReauthRequester.StateHolder) activity).getStateHolder().sync(saveUser, false);
        }
    }

    public static boolean isGuestLoggedIn() {
        String authVia = AppPreferences.getAuthVia();
        String authToken = AppPreferences.getAuthToken();
        boolean isGuest = false;

        // TextUtils.isEmpty accepts null, so a missing auth method or token yields false instead
        // of throwing.
        if (!TextUtils.isEmpty(authVia) && authVia.equals("guest")
                && !TextUtils.isEmpty(authToken)) {
            isGuest = true;
        }

        return isGuest;
    }

    public void loginGuestWithCallback(boolean saveUser, final AuthManager.ResultCallback<Object> callback) {
        // The login uses the "guest" provider with an empty token. The AuthResult is dropped, so
        // the caller's callback receives null on success.
        AuthManager.getInstance().loginWithToken(activity, "guest", "", saveUser, false, new AuthManager.ResultCallback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(String errorMessage) {
                if (callback != null) {
                    callback.onError(errorMessage);
                }
            }
        });
    }

    public void loginGuest(boolean saveUser) {
        // Without a callback, the login result and any error are not reported to the caller.
        loginGuestWithCallback(saveUser, null);
    }

    public interface SessionManagerHolder {
        GuestSessionManager getSessionManager();
    }
}
