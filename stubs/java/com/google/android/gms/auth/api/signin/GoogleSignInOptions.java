// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions
// (Play services are not served).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Carries no settings here; the real DEFAULT_SIGN_IN asks for the user's id and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();
}
