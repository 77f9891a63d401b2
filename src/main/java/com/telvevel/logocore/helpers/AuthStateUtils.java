/*
 * Tracks one player's social login and turns sign-in results into listener events. The static
 * getters read the stored token and method, plus a token the server rejected, which is shared by
 * every instance. Facebook and Google sign-in both end in loginToServer, which sends the provider
 * token to AuthManager and then calls notifyListeners. For Facebook, the friends upload runs
 * first. Logout signs out of the provider and starts a guest session.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.services.CloudSync;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.responses.AuthResult;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Login state of the player's social account (Facebook or Google) for one host activity. The
 * static getters read the stored auth token and auth method; an instance runs the sign-in flows,
 * sends their tokens to the server through AuthManager and tells its listeners when the state
 * changes.
 */
public class AuthStateUtils {

    public static final String TAG = "AuthStateUtils";

    /**
     * The session token in use when the server rejected the social login (error 204). That session
     * counts as logged out; the next login brings a new token.
     */
    private static String unauthorizedToken = null;

    /**
     * Context for the sign-in clients, toasts, dialogs and the hint manager; every callback below
     * reports through it.
     */
    private final Activity activity;
    /**
     * Copy-on-write so a listener may add or remove listeners while being notified; each loop
     * walks a snapshot.
     */
    private final List<LoginListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each call to loginWithFacebook registers its callback on this manager before the login
     * starts.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * onSessionChanged fires after a server login (success or error), a completed guest logout,
     * setAuthorized and resume. Listeners re-read the state through the static getters.
     */
    public interface LoginListener {
        void onSessionChanged(AuthStateUtils session);

        /**
         * A Facebook login ended without a session: "facebook_login_cancelled", or the error's message.
         */
        default void onLoginFailed(String error) {
        }
    }

    public interface AuthStateHost {
        AuthStateUtils getAuthState();
    }

    public AuthStateUtils(Activity activity) {
        this.activity = activity;
    }

    /**
     * Logged in means a social (Facebook or Google) session with a token; a guest is not logged in.
     */
    public static boolean isLoggedIn() {
        String via = AppPreferences.getAuthVia();
        String token = AppPreferences.getAuthToken();
        // A token equal to unauthorizedToken counts as logged out. Example: setAuthorized(false)
        // while the token is "t1" gives false; a new login storing "t2" gives true again without
        // clearing the field.
        return !TextUtils.isEmpty(token) && !token.equals(unauthorizedToken)
                && ("facebook".equals(via) || "google".equals(via));
    }

    /**
     * True when the current (or last) login method is Facebook; otherwise it is Google.
     */
    public static boolean isFacebookLogin() {
        // Any other value, including a guest session or no value, gives false.
        return "facebook".equals(AppPreferences.getAuthVia());
    }

    public static boolean isFacebookLoggedIn() {
        return isLoggedIn() && isFacebookLogin();
    }

    public static boolean isGoogleLoggedIn() {
        return isLoggedIn() && "google".equals(AppPreferences.getAuthVia());
    }

    /**
     * The standalone multiplayer app: its multiplayer host owns the session.
     */
    public static boolean isMultiplayerActive() {
        return Config.isMultiplayerMode() && Config.multiplayer_standalone_mode;
    }

    /**
     * Multiplayer opened from the lobby of the single-player app.
     */
    public static boolean isLobbyActive() {
        return Config.isMultiplayerMode() && !Config.multiplayer_standalone_mode;
    }

    /**
     * The more button opens the multiplayer lobby, which needs a social login.
     */
    public static boolean shouldShowMoreButton() {
        // In standalone mode the button stays hidden even for a logged-in player.
        return isLoggedIn() && !Config.multiplayer_standalone_mode;
    }

    /**
     * Game data is synced with the server while there is a session (guest or social) and the
     * player has not chosen offline mode.
     */
    public static boolean isSyncEnabled() {
        // Unlike isLoggedIn, a guest token counts here, and a token the server rejected is not
        // checked.
        return !TextUtils.isEmpty(AppPreferences.getAuthToken()) && !AppPreferences.isOfflineMode();
    }

    public void addListener(LoginListener listener) {
        // Null and repeated listeners are ignored, so each listener hears a change once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LoginListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (LoginListener listener : listeners) {
            listener.onSessionChanged(this);
        }
    }

    private void notifyLoginFailed(String error) {
        for (LoginListener listener : listeners) {
            listener.onLoginFailed(error);
        }
    }

    public void setAuthorized(boolean authorized) {
        // Static, so the rejection holds for every instance and screen until setAuthorized(true)
        // or a new token.
        unauthorizedToken = authorized ? null : AppPreferences.getAuthToken();
        notifyListeners();
    }

    /**
     * Called when the host screen resumes: the state may have changed while it was hidden.
     */
    public void resume() {
        notifyListeners();
    }

    /**
     * Uploads the local game data and merges the server's copy.
     */
    public void sync() {
        CloudSync.sync(activity);
    }

    public void showLoginDialog() {
        // Without a FragmentManager or a live activity, nothing is shown and nothing is reported.
        if (activity instanceof FragmentActivity && AppUtils.isActivityAlive(activity)) {
            // An empty method shows both providers.
            AchievementDialogs.showLoginDialog(((FragmentActivity) activity).getSupportFragmentManager(), "");
        }
    }

    public void loginWithFacebook(String source) {
        Logger.debug(TAG, "Facebook login from " + source);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                String token = result.getAccessToken().getToken();
                // The listeners hear of the login once the friends are uploaded, so that a friends
                // list they ask for then holds them.
                loginToServer("facebook", token, source, () -> AuthManager.syncFacebookFriends(activity, token, new AuthManager.ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void nothing) {
                        notifyListeners();
                    }

                    @Override
                    public void onError(String error) {
                        // The server login has already succeeded, so a failed friends upload still
                        // ends in a session change.
                        notifyListeners();
                    }
                }));
            }

            @Override
            public void onCancel() {
                Logger.debug(TAG, "Facebook login cancelled");
                // Only onLoginFailed runs here; onSessionChanged is not called, because nothing
                // changed.
                notifyLoginFailed("facebook_login_cancelled");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.error(TAG, "Facebook login failed: " + error.getMessage());
                ToastHelper.show(activity, error.getMessage());
                // The player sees the message as a toast, and the listeners get the same text.
                notifyLoginFailed(error.getMessage());
            }
        });
        // user_friends is asked for together with the profile, so the token can be used for the
        // friends upload after login.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends"));
    }

    public void loginWithGoogle(String source) {
        Logger.debug(TAG, "Google login from " + source);
        // silentSignIn shows no account picker; it succeeds only when Google can sign the player
        // in without any UI.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).silentSignIn()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        GoogleSignInAccount account = task.getResult();
                        loginToServer("google", account.getIdToken(), source, null);
                    } else {
                        Logger.error(TAG, "Google login failed: " + task.getException());
                        // String.valueOf turns a null message into the text "null" rather than
                        // throwing.
                        ToastHelper.show(activity, String.valueOf(task.getException().getMessage()));
                    }
                });
    }

    /**
     * onLoggedIn, when given, takes over telling the listeners of the login.
     */
    private void loginToServer(String via, String token, String source, Runnable onLoggedIn) {
        AuthManager.getInstance().loginWithToken(activity, via, token, true, true, new AuthManager.ResultCallback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                // The hint is completed only for logins started from the store, and only when the
                // host activity holds a hint manager.
                if ("store".equals(source) && activity instanceof HintManager.HintManagerHolder) {
                    // the store's log-in rows: Facebook (50) or Google (51) is done
                    ((HintManager.HintManagerHolder) activity).getHintManager().completeHint("facebook".equals(via) ? 50 : 51);
                }
                if (onLoggedIn != null) {
                    onLoggedIn.run();
                } else {
                    notifyListeners();
                }
            }

            @Override
            public void onError(String error) {
                ToastHelper.show(activity, error);
                // Listeners are told on failure too, so screens redraw from whatever state is
                // stored.
                notifyListeners();
            }
        });
    }

    /**
     * Signs out of the social provider and continues as a new guest.
     */
    public void logout() {
        // Anything but Facebook, including a guest session, takes the Google sign-out.
        if (isFacebookLogin()) {
            LoginManager.getInstance().logOut();
        } else {
            GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        }
        // Listeners hear of the logout only once the guest session exists; on failure only a toast
        // is shown.
        AuthManager.getInstance().loginAsGuest(activity, new AuthManager.ResultCallback<AuthResult>() {
            @Override
            public void onSuccess(AuthResult result) {
                notifyListeners();
            }

            @Override
            public void onError(String error) {
                ToastHelper.show(activity, error);
            }
        });
    }
}
