// Stand-in for the Facebook Android SDK's com.facebook.CallbackManager (the SDK is not served): the
// handle a login callback is registered under.
package com.facebook;

/**
 * Declares no onActivityResult; the real CallbackManager has it, and login results reach the
 * callback only through it.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
