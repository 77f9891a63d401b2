/*
 * Sends the invite text to the Messenger app only, by fixing the intent's package, and keeps the
 * caller's handler until the app returns. Only a RESULT_OK return with this request code calls the
 * handler, and only once.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

/**
 * Sends a multiplayer invite link through Facebook Messenger; a successful return calls the
 * result handler.
 */
public class MessengerShare {
    private static final int REQUEST_CODE = 1126;
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    private final Activity activity;
    private ActivityHost.ShareResultHandler pendingCallback;

    public MessengerShare(Activity activity) {
        this.activity = activity;
    }

    public void share(String userName, String link, ActivityHost.ShareResultHandler callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(MESSENGER_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, String.format(ResourceUtils.getString(ResourceIds.mp_invite_message), userName, link));
        try {
            // When Messenger is not installed this throws ActivityNotFoundException before the
            // handler is stored. The user then sees a toast and no handler is ever called.
            activity.startActivityForResult(intent, REQUEST_CODE);
            pendingCallback = callback;
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(activity, ResourceUtils.getString(ResourceIds.messenger_not_installed));
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && pendingCallback != null) {
            // Taken and cleared before the call, so the handler runs once even if more results
            // arrive. A cancelled share leaves it pending until the next share or clearCallback.
            ActivityHost.ShareResultHandler callback = pendingCallback;
            pendingCallback = null;
            callback.onComplete();
        }
    }

    void clearCallback() {
        pendingCallback = null;
    }
}
