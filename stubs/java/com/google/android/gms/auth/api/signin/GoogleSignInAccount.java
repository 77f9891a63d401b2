// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInAccount
// (Play services are not served): the signed-in account's id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /**
     * Never null here; the real getIdToken gives null unless the options asked for an id token.
     */
    public String getIdToken() {
        return idToken;
    }
}
