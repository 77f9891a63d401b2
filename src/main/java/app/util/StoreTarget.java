/*
 * Each constant pairs a store-app URI prefix with a web prefix for the same listing. openApp and
 * openAppPage append the package name, plus any extra parameters, to the store prefix first and
 * use the web prefix only when nothing handles the store URI. GOOGLE is the only target.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The app store whose listing pages the app opens (own page for updates and rating, other apps for
 * promotion).
 */
public enum StoreTarget
{
    GOOGLE("market://details?id=", "https://play.google.com/store/apps/details?id=");

    private final String marketUri;
    private final String webUri;

    StoreTarget(String marketUri, String webUri)
    {
        this.marketUri = marketUri;
        this.webUri = webUri;
    }

    /**
     * Opens the store listing of packageName: the store app when installed, otherwise the web page.
     */
    public void openApp(Context context, String packageName)
    {
        openAppPage(context, packageName, null);
    }

    /**
     * Like openApp, with extra query parameters (for example an install referrer) appended.
     */
    public void openAppPage(Context context, String packageName, String extraParams)
    {
        // With packageName "a.b" and extraParams "referrer=x" the suffix is "a.b&referrer=x". Null
        // or empty extras leave just "a.b".
        String suffix = packageName + (extraParams == null || extraParams.isEmpty() ? "" : "&" + extraParams);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri + suffix));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            // Throws ActivityNotFoundException when no installed app handles the market: scheme,
            // which sends control to the web fallback.
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // Uses the same suffix, so extra parameters reach the web page as well.
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri + suffix));
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(web);
        }
    }
}
