// Stand-in for the Facebook Android SDK's com.facebook.FacebookCallback (the SDK is not served).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
