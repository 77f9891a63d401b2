/*
 * Shares an answer through WhatsApp and reports success to a callback. share builds the text and
 * starts the WhatsApp activity with request code 1125; the host must forward onActivityResult so a
 * matching OK result can invoke the stored callback, and clearCallback drops it.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

public class WhatsAppSharer {

    private Activity activity;
    private ActivityHost.ShareResultHandler pendingCallback;

    public WhatsAppSharer(Activity activity) {
        this.activity = activity;
    }

    public void share(String answerText, String shortUrl, ActivityHost.ShareResultHandler callback) {
        if (activity == null) {
            return;
        }

        // The answer and the extra text fill the format resource, then the short URL follows on
        // its own line.
        String shareText = String.format(ResourceUtils.getString(ResourceIds.shareMessageFormat),
                answerText, ResourceUtils.getString(ResourceIds.shareExtraText)) + "\n" + shortUrl;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Restricting the intent to the WhatsApp package makes a missing app raise
        // ActivityNotFoundException instead of opening a chooser.
        intent.setPackage("com.whatsapp");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        try {
            activity.startActivityForResult(intent, 1125);
            // The callback is stored only once the activity has started, so a failed launch leaves
            // any earlier callback in place.
            pendingCallback = callback;
        } catch (ActivityNotFoundException e) {
            ToastHelper.show(activity, "WhatsApp have not been installed.");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both the request code used in share and an OK result are required; cancelled shares
        // never reach the callback.
        if (resultCode == Activity.RESULT_OK && requestCode == 1125) {
            if (pendingCallback != null) {
                pendingCallback.onComplete();
            }
        }
    }

    public void clearCallback() {
        pendingCallback = null;
    }
}
