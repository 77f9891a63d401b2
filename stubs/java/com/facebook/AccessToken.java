// Stand-in for the Facebook Android SDK's com.facebook.AccessToken (the SDK is not served): the
// token of the account signed in through the stand-in LoginManager.
package com.facebook;

/**
 * Holds only the token string; the real AccessToken also carries the app id, user id, permissions
 * and expiry.
 */
public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
