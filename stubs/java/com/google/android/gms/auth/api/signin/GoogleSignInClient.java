// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInClient (Play
// services are not served). The host has no Google account, so the client signs in the device's
// own stand-in account: an id token made on the first sign-in and kept in the app's
// preferences file "google_sign_in_stand_in"; every sign-in returns that account.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /**
     * Always succeeds, creating the account on the first call; the real silentSignIn fails with
     * SIGN_IN_REQUIRED when no account has signed in before.
     */
    public Task<GoogleSignInAccount> silentSignIn() {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (context == null) {
            source.setException(new IllegalStateException("No context to sign in from"));
            return source.getTask();
        }
        SharedPreferences prefs = context.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE);
        String idToken = prefs.getString("id_token", null);
        if (idToken == null) {
            idToken = "google-" + UUID.randomUUID();
            prefs.edit().putString("id_token", idToken).apply();
        }
        source.setResult(new GoogleSignInAccount(idToken));
        return source.getTask();
    }

    public Task<Void> signOut() {
        // The stand-in keeps no session beyond the account itself, so there is nothing to end.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
