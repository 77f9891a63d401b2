// Stand-in for com.google.firebase.dynamiclinks.FirebaseDynamicLinks (Firebase Dynamic Links, a
// discontinued service, not served here). Links are built locally in the documented long-link
// form (<domain prefix>/?link=...&apn=...&st=...&sd=...&si=...), which opens the same deep link,
// and incoming links are read from the intent's data.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * The link the app was opened with: the "link" parameter of a dynamic link, or the intent's
     * data itself (an app link). Completes with null when the intent carries no link.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        TaskCompletionSource<PendingDynamicLinkData> source = new TaskCompletionSource<>();
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) {
            source.setResult(null);
        } else {
            String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
            source.setResult(new PendingDynamicLinkData(link != null ? Uri.parse(link) : data));
        }
        return source.getTask();
    }
}
