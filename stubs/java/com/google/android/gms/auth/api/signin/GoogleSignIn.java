// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignIn (Play
// services are not served).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here; the real client signs in with what they request.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }
}
