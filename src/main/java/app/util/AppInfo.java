/*
 * Static helpers that ask the PackageManager about this app and about other packages. The private
 * constructor blocks instances.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Facts about this app and other installed apps, read from the PackageManager.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * The app's label as the launcher shows it.
     */
    public static String getAppName(Context context)
    {
        ApplicationInfo info = context.getApplicationInfo();
        CharSequence label = context.getPackageManager().getApplicationLabel(info);
        // Falls back to an empty string so callers never get null.
        return label != null ? label.toString() : "";
    }

    public static boolean isAppInstalled(Context context, String packageName)
    {
        // Null or empty input returns false without querying the PackageManager.
        if (context == null || packageName == null || packageName.isEmpty()) return false;
        try
        {
            // Flags of 0 ask for the basic package info only; a missing package throws
            // NameNotFoundException. On Android 11 and later, packages hidden by
            // package-visibility rules also throw it and so report false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Starts the launcher activity of an installed app; does nothing when it has none.
     */
    public static void openApp(Context context, String packageName)
    {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package is not installed or has no launcher activity.
        if (intent == null) return;
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
