/*
 * Sends the invite text through the system chooser and remembers the caller's handler until the
 * chooser returns. Any result with this request code calls the handler once, whatever its result
 * code.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.Intent;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

/**
 * Shares a multiplayer invite link through the system share sheet. The sheet reports no result,
 * so the handler is called when the user comes back from it.
 */
public class CopyShareHost {
    private static final int REQUEST_CODE = 1127;

    private final Activity activity;
    private ActivityHost.ShareResultHandler pendingCallback;

    public CopyShareHost(Activity activity) {
        this.activity = activity;
    }

    public void share(String userName, String link, ActivityHost.ShareResultHandler callback) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(ResourceUtils.getString(ResourceIds.mp_invite_message), userName, link));
        // The handler is stored only after startActivityForResult returns, so a share that throws
        // leaves no handler behind. A second share before the result replaces the first handler.
        activity.startActivityForResult(Intent.createChooser(intent, ResourceUtils.getString(ResourceIds.invite_title)), REQUEST_CODE);
        pendingCallback = callback;
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && pendingCallback != null) {
            // Cleared before the call, so a share started from inside the handler keeps its own
            // new handler.
            ActivityHost.ShareResultHandler callback = pendingCallback;
            pendingCallback = null;
            callback.onComplete();
        }
    }

    void clearCallback() {
        pendingCallback = null;
    }
}
