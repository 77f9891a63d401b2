// Stand-in for the Facebook share SDK's share dialog (com.facebook.share.widget.ShareDialog), which
// is not served here. It hands the link and its text to the Facebook app when installed, otherwise
// to Facebook's web sharer page.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String WEB_SHARER = "https://www.facebook.com/sharer/sharer.php";

    public static void show(Activity activity, ShareLinkContent content) {
        String link = content.getContentUrl() == null ? "" : content.getContentUrl().toString();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        if (content.getQuote() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getQuote());
        }
        for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            if (FACEBOOK_PACKAGE.equals(info.activityInfo.packageName)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                activity.startActivity(intent);
                return;
            }
        }
        Uri sharer = Uri.parse(WEB_SHARER).buildUpon().appendQueryParameter("u", link).build();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, sharer));
    }
}
