/*
 * Starts a Facebook login through the activity's AuthStateUtils, listening to it on first use.
 * Session changes and login failures are forwarded to the one callback a screen has set, and guest
 * logins go to the activity's GuestSessionManager. release drops the callback and stops listening,
 * and a later login registers again.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.GuestSessionManager;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.models.user.User;

/**
 * The session side of the multiplayer screens of one activity: it starts a social login for a
 * multiplayer screen and tells that screen the outcome, and starts a guest session when the
 * server drops the user's one. The activity exposes it through MultiplayerHostProvider.
 */
public class MultiplayerHost implements AuthStateUtils.LoginListener {

    public interface MultiplayerHostProvider {
        MultiplayerHost getMultiplayerHost();
    }

    private Activity activity;
    private AuthManager.ResultCallback loginCallback;
    /**
     * The auth state this host registered with, kept so release can unregister from that same
     * object. It is null while not listening.
     */
    private AuthStateUtils listeningTo;

    public MultiplayerHost(Activity activity) {
        this.activity = activity;
    }

    /**
     * A social (Facebook or Google) session; a guest is not logged in.
     */
    public static boolean isLoggedIn() {
        return AuthStateUtils.isLoggedIn();
    }

    /**
     * The logged-in user, or null for a guest.
     */
    public static User getCurrentUser() {
        return isLoggedIn() ? User.getInstance() : null;
    }

    /**
     * The screen to tell when the next login ends: onSuccess with the user, or onError with ""
     * when no session came of it, "facebook_login_cancelled" or the error's message when the
     * Facebook login itself was cancelled or failed.
     */
    public void setLoginCallback(AuthManager.ResultCallback callback) {
        this.loginCallback = callback;
    }

    /**
     * Starts a Facebook login; source names the screen for analytics.
     */
    public void login(String source) {
        AuthStateUtils authState = getAuthState();
        // An activity without AuthStateHost gets no login, and the callback is never called.
        if (authState == null) {
            return;
        }
        // Registers only once, so repeated logins do not add the listener twice.
        if (listeningTo == null) {
            listeningTo = authState;
            authState.addListener(this);
        }
        authState.loginWithFacebook(source);
    }

    /**
     * Continues as a guest (after the server refused the session).
     */
    public void loginGuest(boolean saveUser) {
        // Same delegation as in LobbyHost: nothing happens if the activity has no session manager.
        if (activity instanceof GuestSessionManager.SessionManagerHolder) {
            GuestSessionManager sessionManager = ((GuestSessionManager.SessionManagerHolder) activity).getSessionManager();
            if (sessionManager != null) {
                sessionManager.loginGuest(saveUser);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSessionChanged(AuthStateUtils session) {
        // Any session change while a callback is set is reported, not only the one this login
        // caused.
        AuthManager.ResultCallback callback = loginCallback;
        if (callback == null) {
            return;
        }
        // A session that did not end up logged in, such as a guest session, goes to onError.
        if (isLoggedIn()) {
            callback.onSuccess(User.getInstance());
        } else {
            callback.onError("");
        }
    }

    @Override
    public void onLoginFailed(String error) {
        if (loginCallback != null) {
            loginCallback.onError(error);
        }
    }

    /**
     * The screen that set the callback is closing.
     */
    public void release() {
        loginCallback = null;
        // Without this the auth state would keep calling a host whose screen is gone. The next
        // login registers again.
        if (listeningTo != null) {
            listeningTo.removeListener(this);
            listeningTo = null;
        }
    }

    private AuthStateUtils getAuthState() {
        if (activity instanceof AuthStateUtils.AuthStateHost) {
            return ((AuthStateUtils.AuthStateHost) activity).getAuthState();
        }
        return null;
    }
}
