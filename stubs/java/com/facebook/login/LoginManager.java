// Stand-in for the Facebook Android SDK's com.facebook.login.LoginManager (the SDK is not served).
// There is no Facebook app on the host, so it signs in the device's own stand-in account: a token
// made on the first login and kept in the app's preferences file "facebook_stand_in"; every login
// returns that account.
package com.facebook.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callbackManager argument is ignored; the real manager registers the callback with it.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * The result reaches the registered callback on the main thread, after this call returns, as
     * it does when the real login screen closes.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // No login screen opens and the permissions go unused: the result is always the one stored
        // account, where the real manager asks the user.
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (target == null) {
                return;
            }
            if (activity == null) {
                target.onError(new FacebookException("No activity to log in from"));
                return;
            }
            SharedPreferences prefs = activity.getSharedPreferences("facebook_stand_in", Activity.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = "fb-" + UUID.randomUUID();
                prefs.edit().putString("token", token).apply();
            }
            target.onSuccess(new LoginResult(new AccessToken(token)));
        });
    }

    public void logOut() {
        // The stand-in keeps no session beyond the account itself, so there is nothing to end.
    }
}
