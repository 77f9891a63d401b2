/*
 * Static helpers used across the app's screens, grouped around a few flows: launching external
 * apps (social pages, the store, email) with a delayed hint reward, loading images through
 * Universal Image Loader with caching and error fallbacks, mapping status strings to text, icons
 * and colours, formatting durations, checking the network, and adjusting views once they are laid
 * out. The class keeps no fields of its own; behaviour is steered by global settings read from
 * Config, LayoutConfig and the User singleton at call time. The layout helpers share one rule:
 * callbacks run either immediately if the view is already laid out or once on the next global
 * layout pass. The four private duration formatters all derive their parts from splitDuration.
 */
package com.telvevel.logocore.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.core.resources.AppContextHolder;
import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.ResourceIds;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.models.user.User;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * Parameterless action that runIfOnline invokes only when a network connection is present.
     */
    public interface ActionCallback {
        void call();
    }

    /**
     * Invoked by runWhenAttached and runOnGlobalLayout once the view has been laid out; it fires a
     * single time per registration.
     */
    public interface LayoutCallback {
        void onReady();
    }

    /**
     * Only an Activity can count as alive; an application context or any other non-Activity
     * Context always yields false. On API 17 and above a destroyed activity is rejected as well as
     * a finishing one, since isDestroyed exists only from that level.
     */
    public static boolean isActivityAlive(Context context) {
        if (context instanceof Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !((Activity) context).isFinishing() && !((Activity) context).isDestroyed();
            } else {
                return !((Activity) context).isFinishing();
            }
        }
        return false;
    }

    /**
     * True when every element of list1 appears in list2, so an empty list1 gives true and
     * duplicates in list1 need only one match. Cost depends on list2's contains, which is linear
     * for lists and constant for hash sets.
     */
    public static boolean containsAll(Collection<String> list1, Collection<String> list2) {
        for (String item : list1) {
            if (!list2.contains(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    public static boolean containsInt(int list[], int needle) {
        boolean found = false;
        for (int value : list) {
            if (value == needle) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * True only when all bits of flag are set in value: value 6 (binary 110) with flag 2 gives
     * true, with flag 3 gives false. A flag of 0 always gives true.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /**
     * Delegates to whichever market handler Config.app_market holds.
     */
    public static void openMarket(Context context, String packageName) {
        Config.app_market.openApp(context, packageName);
    }

    public static void openMarketPage(Context context, String packageName, String page) {
        Config.app_market.openAppPage(context, packageName, page);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is set because ctx may not be an Activity. The native scheme is tried
     * first; if starting it throws anything, the web URL is tried instead. The reward timer is
     * scheduled only after one of the two launches succeeds, so a total failure records the
     * exception and gives no reward.
     */
    public static void openFacebookPage(Context ctx) {
        if (ctx == null) return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + Config.fb_page_id));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            scheduleFacebookEvent(ctx);
        } catch (Exception ignored) {
            //if the Facebook app isn't installed, try opening the link in browser
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.fb_page_url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
                scheduleFacebookEvent(ctx);
            } catch (ActivityNotFoundException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    /**
     * Waits five seconds after the external app is opened, then rewards action 53 through the
     * context's hint manager. The holder and manager checks run at finish time, so a context that
     * is not a HintManagerHolder, or whose manager has become null by then, gets nothing. The
     * one-second ticks are ignored.
     */
    private static void scheduleFacebookEvent(final Context ctx) {
        new CountDownTimer(5000, 1000) {
            public void onFinish() {
                if (ctx instanceof HintManager.HintManagerHolder && ((HintManager.HintManagerHolder) ctx).getHintManager() != null) {
                    ((HintManager.HintManagerHolder) ctx).getHintManager().rewardAction(53);
                }
            }
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Opens the web follow intent for the configured screen name. When no activity can handle it,
     * the exception skips the timer, so action 45 is rewarded only after a successful launch, five
     * seconds later and under the same holder checks as scheduleFacebookEvent.
     */
    public static void followTwitter(final Context ctx) {
        if (ctx == null) return;

        try {
            final String appName = Config.twitter_screen_name;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?screen_name=" + appName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);

            new CountDownTimer(5000, 1000) {
                public void onFinish() {
                    if (ctx instanceof HintManager.HintManagerHolder && ((HintManager.HintManagerHolder) ctx).getHintManager() != null) {
                        ((HintManager.HintManagerHolder) ctx).getHintManager().rewardAction(45);
                    }
                }
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Unlike followTwitter, the five-second timer that rewards action 40 starts unconditionally
     * after openMarket returns, whatever the market handler did.
     */
    public static void rateApp(final Context ctx) {
        openMarket(ctx, Config.getPackageName());

        new CountDownTimer(5000, 1000) {
            public void onFinish() {
                if (ctx instanceof HintManager.HintManagerHolder && ((HintManager.HintManagerHolder) ctx).getHintManager() != null) {
                    ((HintManager.HintManagerHolder) ctx).getHintManager().rewardAction(40);
                }
            }
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Wraps the bitmap with the app's Resources so its density is taken into account; API levels
     * below 16 need the older setBackgroundDrawable because setBackground was added in 16.
     */
    public static void setBackgroundBitmap(View v, Bitmap bmp) {
        BitmapDrawable d = new BitmapDrawable(ResourceUtils.getResources(), bmp);
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    /**
     * Same API-16 split as setBackgroundBitmap, with the drawable resolved by id through
     * ResourceUtils.
     */
    public static void setBackgroundResourceCompat(View v, int id) {
        if (Build.VERSION.SDK_INT < 16) {
            v.setBackgroundDrawable(ResourceUtils.getDrawable(id));
        } else {
            v.setBackground(ResourceUtils.getDrawable(id));
        }
    }

    // Setting a background resets the padding, so it is restored afterwards
    public static void setBackgroundKeepingPadding(View v, int id) {
        int paddingLeft = v.getPaddingLeft();
        int paddingTop = v.getPaddingTop();
        int paddingRight = v.getPaddingRight();
        int paddingBottom = v.getPaddingBottom();
        // The order matters: reading the paddings after this call would return the background's
        // padding instead of the view's own.
        setBackgroundResourceCompat(v, id);
        v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public static void displayResourceImage(int res, ImageView imageView) {
        ImageLoader.getInstance().displayImage("drawable://" + res, imageView, memoryCacheOptions());
    }

    /**
     * Loads the same resource bitmap without a target view; the result arrives through the
     * listener.
     */
    public static void loadResourceImage(int res, SimpleImageLoadingListener l) {
        ImageLoader.getInstance().loadImage("drawable://" + res, memoryCacheOptions(), l);
    }

    /**
     * Same caching and scaling as memoryCacheOptions, plus corner rounding with the given radius
     * in pixels.
     */
    public static void displayRoundedResourceImage(int res, ImageView imageView, int roundPixels) {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.displayer(new RoundedBitmapDisplayer(roundPixels));
        options.cacheInMemory(true);
        options.cacheOnDisk(false);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        options.considerExifParams(true);

        ImageLoader.getInstance().displayImage("drawable://" + res, imageView, options.build());
    }

    /**
     * Memory-only cache, downsampling by powers of two and EXIF orientation honoured; returns a
     * finished options object.
     */
    public static DisplayImageOptions memoryCacheOptions() {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheOnDisk(false);
        options.cacheInMemory(true);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        options.considerExifParams(true);
        return options.build();
    }

    /**
     * Returns the builder rather than built options so callers can add settings before build();
     * disk cache on, memory cache off.
     */
    public static DisplayImageOptions.Builder diskCacheOptions() {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.cacheOnDisk(true);
        options.cacheInMemory(false);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
        options.considerExifParams(true);

        return options;
    }

    /**
     * Runs the callback synchronously when the view has already been laid out, otherwise defers it
     * to the next global layout pass; either way it runs exactly once.
     */
    public static void runWhenAttached(final View view, final LayoutCallback callback) {
        if (isLaidOut(view)) {
            callback.onReady();
        } else {
            runOnGlobalLayout(view, callback);
        }
    }

    public static boolean isLaidOut(View view) {
        return ViewCompat.isLaidOut(view);
    }

    /**
     * The listener removes itself before invoking the callback, so later layout passes do not call
     * it again. The observer is fetched anew inside the listener because the view's observer may
     * have changed since registration. removeOnGlobalLayoutListener requires API 16.
     */
    public static void runOnGlobalLayout(final View view, final LayoutCallback callback) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                callback.onReady();
            }
        });
    }

    /**
     * A null view is ignored. HIDE_NOT_ALWAYS leaves a keyboard that was shown forcibly on screen.
     */
    public static void hideKeyboard(Context ctx, View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Only ActivityNotFoundException is caught and logged under the caller's tag; any other
     * exception from startActivity still propagates.
     */
    public static void startActivitySafely(Context ctx, Intent intent, String tag) {
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CrashLog.log(tag, "Activity not found");
        }
    }

    /**
     * Shows a fixed English toast after copying, whatever the label.
     */
    public static void copyToClipboard(Context ctx, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(ctx, "Copied!", Toast.LENGTH_LONG).show();
    }

    /**
     * Always includes the diagnostics block in the body.
     */
    public static void sendEmail(Context context, String subject) {
        sendEmailWithDiagnostics(context, subject, true);
    }

    /**
     * A null subject becomes a fixed default, and the app name is always appended: "Bug" becomes
     * "Bug - " followed by Config.name. With diagnostics the body ends with "Message: " after a
     * separator line so the user types below it. ACTION_SENDTO with a bare mailto: URI limits
     * choosers to email apps; if starting fails for any reason, a dialog shows the support address
     * instead and the exception is recorded.
     */
    public static void sendEmailWithDiagnostics(Context context, String subject, boolean includeDiagnostics) {
        if (subject == null) {
            subject = "Contact Message";
        }
        subject += " - " + Config.name;

        String message = "";
        if (includeDiagnostics) {
            message += buildDiagnosticsText() +
                    "----------------------------------\n" +
                    "Message: ";
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { Config.support_email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            context.startActivity(emailIntent);
        } catch (Exception e) {
            new AlertDialog.Builder(context)
                    .setTitle("Cannot Open Email App")
                    .setMessage("Please contact us at \n" + Config.support_email + "!")
                    .setPositiveButton("Close", null)
                    .show();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Unlike buildDiagnosticsText, this text includes the user secret from collectAppInfo but no
     * device line.
     */
    public static String buildAppInfoText() {
        AppInfo info = collectAppInfo();
        return "App: " + info.appName + "\n" +
               "Version: " + info.appVersion + "\n" +
               "User ID: " + info.userId + "\n" +
               "User Secret: " + info.userSecret + "\n";
    }

    /**
     * Builds the header placed in support emails: app name, version code with version name in
     * parentheses, manufacturer, model and OS release, and user id. It reads the values directly
     * and carries no user secret.
     */
    private static String buildDiagnosticsText() {
        String release = Build.VERSION.RELEASE;
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " (OS:  " + release + ")";
        String userIdStr = User.getInstance().getId();

        return "App: " + Config.name + "\n" +
               "Version: " + Config.version + " (" + Config.versionName + ")\n" +
               "Device: " + deviceInfo + "\n" +
               "User ID: " + userIdStr + "\n";
    }

    /**
     * Plain holder filled by collectAppInfo; every field is a display string.
     */
    public static class AppInfo {
        public String appName;
        public String appVersion;
        public String userId;
        public String userSecret;
    }

    /**
     * The version string combines two Config values, for example version 42 and name "3.1" give
     * "42 (3.1)". A null secret becomes "N/A"; a null user id is left as is and prints as "null"
     * when concatenated.
     */
    public static AppInfo collectAppInfo() {
        AppInfo info = new AppInfo();
        info.appName = Config.name;
        info.appVersion = Config.version + " (" + Config.versionName + ")";
        info.userId = User.getInstance().getId();
        info.userSecret = User.getInstance().getSecret() != null ? User.getInstance().getSecret() : "N/A";
        return info;
    }

    /**
     * Copies every row starting from the first into a new ContentValues; an empty cursor gives an
     * empty list. The cursor is left past its last row and is not closed, so the caller keeps
     * ownership.
     */
    public static ArrayList<ContentValues> cursorToContentValues(Cursor cursor) {
        ArrayList<ContentValues> rows = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                rows.add(values);
            } while (cursor.moveToNext());
        }
        return rows;
    }

    /**
     * Outside multiplayer mode the default sound plays and name is ignored. In multiplayer mode a
     * non-empty name is resolved as a raw resource identifier, otherwise the multiplayer default
     * is used. Only in that branch is Resources.NotFoundException caught and recorded.
     */
    public static void playSound(Context ctx, String name) {
        if (!Config.isMultiplayerMode()) {
            Analytics.getInstance().playSound(EventRes.defaultSound);
        } else {
            int soundIdentifier = EventRes.multiplayerDefaultSound;
            if (!TextUtils.isEmpty(name)) {
                soundIdentifier = ResourceUtils.getIdentifier(name, "raw");
            }

            try {
                Analytics.getInstance().playSound(soundIdentifier);
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Recognises exactly three status strings; any other value gives an empty string. A null
     * status throws NullPointerException because a String switch hashes its argument.
     */
    public static String getStatusText(String status) {
        switch (status) {
            case "Finished":
                return ResourceUtils.getString(ResourceIds.statusFinished);
            case "Progress":
                return ResourceUtils.getString(ResourceIds.statusProgress);
            case "Requests":
                return ResourceUtils.getString(ResourceIds.statusRequests);
            default:
                return "";
        }
    }

    /**
     * Unknown statuses fall back to the "Requests" icon.
     */
    public static Drawable getStatusIcon(String status) {
        switch (status) {
            case "Finished":
                return ResourceUtils.getDrawable(DrawableRes.statusIconFinished);
            case "Progress":
                return ResourceUtils.getDrawable(DrawableRes.statusIconProgress);
            case "Requests":
                return ResourceUtils.getDrawable(DrawableRes.statusIconRequests);
            default:
                return ResourceUtils.getDrawable(DrawableRes.statusIconRequests);
        }
    }

    /**
     * Picks one of four colour families: tint for an active, finished match owned by the creator;
     * label for an active, unfinished one; border for other finished matches; accent for the rest.
     * When matches_background_by_group is set the family is specialised by stage, otherwise its
     * default is used. Example: active, not creator, unfinished, stage "Progress" with the flag on
     * gives statusAccentProgress. The returned values are the DrawableRes fields as they are, not
     * resolved through ResourceUtils.
     */
    public static int getStatusColor(boolean active, boolean finished, boolean isCreator, String stage) {
        if (LayoutConfig.matches_background_by_group) {
            if (active && isCreator) {
                if (finished) return getStatusTint(stage);
                return getStatusLabelColor(stage);
            }
            if (finished) return getStatusBorderColor(stage);
            return getStatusAccentColor(stage);
        }
        if (active && isCreator) {
            if (finished) return DrawableRes.statusTintDefault;
            return DrawableRes.statusLabelDefault;
        }
        if (finished) return DrawableRes.statusBorderDefault;
        return DrawableRes.statusAccentDefault;
    }

    /**
     * Unknown statuses fall back to the "Progress" background, unlike getStatusIcon, which falls
     * back to "Requests".
     */
    public static Drawable getStatusBackground(String status) {
        switch (status) {
            case "Finished":
                return ResourceUtils.getDrawable(DrawableRes.statusBackgroundFinished);
            case "Progress":
                return ResourceUtils.getDrawable(DrawableRes.statusBackgroundProgress);
            case "Requests":
                return ResourceUtils.getDrawable(DrawableRes.statusBackgroundRequests);
            default:
                return ResourceUtils.getDrawable(DrawableRes.statusBackgroundProgress);
        }
    }

    /**
     * Uses the stage-specific border only when matches_background_by_group is set; otherwise the
     * default border value.
     */
    public static int getStatusDefaultColor(String status) {
        int res = DrawableRes.statusBorderDefault;
        if (LayoutConfig.matches_background_by_group) {
            res = getStatusBorderColor(status);
        }
        return res;
    }

    /**
     * The four private lookups below share one shape: three known statuses, with each family's
     * default for anything else.
     */
    private static int getStatusBorderColor(String status) {
        switch (status) {
            case "Finished":
                return DrawableRes.statusBorderFinished;
            case "Progress":
                return DrawableRes.statusBorderProgress;
            case "Requests":
                return DrawableRes.statusBorderRequests;
            default:
                return DrawableRes.statusBorderDefault;
        }
    }

    private static int getStatusAccentColor(String status) {
        switch (status) {
            case "Finished":
                return DrawableRes.statusAccentFinished;
            case "Progress":
                return DrawableRes.statusAccentProgress;
            case "Requests":
                return DrawableRes.statusAccentRequests;
            default:
                return DrawableRes.statusAccentDefault;
        }
    }

    private static int getStatusTint(String status) {
        switch (status) {
            case "Finished":
                return DrawableRes.statusTintFinished;
            case "Progress":
                return DrawableRes.statusTintProgress;
            case "Requests":
                return DrawableRes.statusTintRequests;
            default:
                return DrawableRes.statusTintDefault;
        }
    }


    private static int getStatusLabelColor(String status) {
        switch (status) {
            case "Finished":
                return DrawableRes.statusLabelFinished;
            case "Progress":
                return DrawableRes.statusLabelProgress;
            case "Requests":
                return DrawableRes.statusLabelRequests;
            default:
                return DrawableRes.statusLabelDefault;
        }
    }


    /**
     * Passes null options, which leaves the choice of display options to the loader's configured
     * defaults.
     */
    public static void displayImage(String url, ImageView img, int errResId) {
        displayImageWithFallback(url, img, null, errResId);
    }

    /**
     * Caches in memory and on disk but sets no scale type, unlike the resource helpers.
     */
    public static void displayRoundedImage(String url, ImageView img, int roundPixels, int errResId) {
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
        options.displayer(new RoundedBitmapDisplayer(roundPixels));
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.considerExifParams(true);
        displayImageWithFallback(url, img, options.build(), errResId);
    }

    /**
     * The placeholder serves both as the error fallback and as the image when the URL is null or
     * empty; in that case nothing is fetched. 100 is the corner radius in pixels passed to the
     * rounded displayers.
     */
    public static void displayPlayerImage(String url, ImageView img) {
        int errResId = DrawableRes.playerImagePlaceholder;

        if (!TextUtils.isEmpty(url)) {
            if (LayoutConfig.player_image_rounded) {
                displayRoundedImage(url, img, 100, errResId);
            } else {
                displayImage(url, img, errResId);
            }
        } else {
            if (LayoutConfig.player_image_rounded) {
                displayRoundedResourceImage(errResId, img, 100);
            } else {
                img.setImageResource(errResId);
            }
        }
    }

    /**
     * Start and completion are ignored. On failure the type and cause are logged and errResId is
     * set as the view's background, not its image. Cancellation is only logged.
     */
    public static void displayImageWithFallback(String url, final ImageView imageView, DisplayImageOptions options, final int errResId) {
        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Logger.log("Utils", "onLoadingFailed");
                Logger.log("Utils", String.valueOf(failReason.getType()));
                Logger.log("Utils", String.valueOf(failReason.getCause()));
                if (imageView != null) {
                    imageView.setBackgroundResource(errResId);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                Logger.log("Utils", "onLoadingCancelled");
            }
        });
    }

    /**
     * Reports only the largest non-zero unit among days and hours: 90061000 ms gives "1 day" and
     * 172800000 ms gives "2 days". Anything under an hour gives an empty string, since minutes and
     * seconds are never shown.
     */
    public static String formatLargestUnit(long millis) {
        int[] values = splitDuration(millis);
        int d = values[0];
        int h = values[1];
        int m = values[2];
        int s = values[3];

        if (d > 0) {
            String unit = "day";
            if (d > 1) {
                unit = "days";
            }

            return String.format(Locale.US, "%d " + unit, d);
        } else if (h > 0) {
            String unit = "hour";
            if (h > 1) {
                unit = "hours";
            }

            return String.format(Locale.US, "%d " + unit, h);
        }
        return "";
    }

    /**
     * Takes seconds, not milliseconds. Leading zero units are dropped and every printed part is
     * zero-padded: 3725 gives "01:02:05", 60 gives "01:00", 45 gives "45" and 0 gives "". Once a
     * larger unit is printed, smaller ones always follow, so 3600 gives "01:00:00".
     */
    public static String formatHoursMinutesSeconds(long seconds) {
        int d = (int) TimeUnit.SECONDS.toDays(seconds);
        int h = (int) (TimeUnit.SECONDS.toHours(seconds) - (d * 24));
        int m = (int) (TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60));
        int s = (int) (TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60));

        String text = "";
        if (d > 0) {
            text += String.format(Locale.US, "%02d:", d);
        }
        if (h > 0 || d > 0) {
            text += String.format(Locale.US, "%02d:", h);
        }
        if (m > 0 || h > 0 || d > 0) {
            text += String.format(Locale.US, "%02d:", m);
        }
        if (s > 0 || m > 0 || h > 0 || d > 0) {
            text += String.format(Locale.US, "%02d", s);
        }
        return text.trim();
    }

    /**
     * Days and hours are discarded, so 3725000 ms gives "02:05" rather than showing the hour; the
     * leading space is removed by trim.
     */
    public static String formatMinutesSeconds(long millis) {
        int[] values = splitDuration(millis);
        int d = values[0];
        int h = values[1];
        int m = values[2];
        int s = values[3];

        String text = "";
        text += String.format(Locale.US, " %02d:", m);
        text += String.format(Locale.US, "%02d", s);
        return text.trim();
    }

    /**
     * Same gating as formatHoursMinutesSeconds with unit letters: 3725000 ms gives "01h 02m 05s"
     * and 0 gives "". Trim removes the space before the first part.
     */
    public static String formatCompactDuration(long millis) {
        int[] values = splitDuration(millis);
        int d = values[0];
        int h = values[1];
        int m = values[2];
        int s = values[3];

        String text = "";
        if (d > 0) {
            text += String.format(Locale.US, "%02dd", d);
        }
        if (h > 0 || d > 0) {
            text += String.format(Locale.US, " %02dh", h);
        }
        if (m > 0 || h > 0 || d > 0) {
            text += String.format(Locale.US, " %02dm", m);
        }
        if (s > 0 || m > 0 || h > 0 || d > 0) {
            text += String.format(Locale.US, " %02ds", s);
        }
        return text.trim();
    }

    /**
     * Each unit is printed only when it is non-zero, so gaps are skipped: 3605000 ms gives "1 hour
     * 5 secs". Singular is used for exactly 1. Zero gives an empty string.
     */
    public static String formatDaysHoursMinutesSeconds(long millis) {
        int[] values = splitDuration(millis);
        int d = values[0];
        int h = values[1];
        int m = values[2];
        int s = values[3];

        String text = "";
        if (d > 0) {
            String unit = "day";
            if (d != 1) {
                unit = "days";
            }

            text += String.format(Locale.US, "%d " + unit, d);
        }
        if (h > 0) {
            String unit = "hour";
            if (h != 1) {
                unit = "hours";
            }
            text += String.format(Locale.US, " %d " + unit, h);
        }
        if (m > 0) {
            String unit = "min";
            if (m != 1) {
                unit = "mins";
            }
            text += String.format(Locale.US, " %d " + unit, m);
        }
        if (s > 0) {
            String unit = "sec";
            if (s != 1) {
                unit = "secs";
            }
            text += String.format(Locale.US, " %d " + unit, s);
        }
        return text.trim();
    }

    /**
     * Returns days, hours, minutes and seconds, each reduced by the larger unit: 90061000 ms gives
     * d = 1, hours 25 - 24 = 1, minutes 1501 - 25 * 60 = 1, seconds 90061 - 1501 * 60 = 1.
     */
    private static int[] splitDuration(long millis) {
        int d = (int) TimeUnit.MILLISECONDS.toDays(millis);
        int h = (int) (TimeUnit.MILLISECONDS.toHours(millis) - (d * 24));
        int m = (int) (TimeUnit.MILLISECONDS.toMinutes(millis) - (TimeUnit.MILLISECONDS.toHours(millis) * 60));
        int s = (int) (TimeUnit.MILLISECONDS.toSeconds(millis) - (TimeUnit.MILLISECONDS.toMinutes(millis) * 60));

        return new int[] { d, h, m, s };
    }

    /**
     * Uses the application-wide context from AppContextHolder, so it needs no caller context. It
     * requires an active network that is both available and connected; no active network gives
     * false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                AppContextHolder.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable() &&
                activeNetworkInfo.isConnected();
    }

    /**
     * A null callback is tolerated when online. When offline, a null context means nothing is
     * shown at all.
     */
    public static void runIfOnline(Context ctx, ActionCallback callback) {
        if (isNetworkAvailable()) {
            if (callback != null) {
                callback.call();
            }
        } else {
            if (ctx != null) {
                ToastHelper.show(ctx, ctx.getResources().getString(ResourceIds.noConnectionMessage));
            }
        }
    }

    /**
     * Requires the progress drawable to be a LayerDrawable, otherwise the cast throws; only the
     * layer at index 1 is tinted. SRC_IN keeps the layer's shape and alpha and replaces its
     * colour.
     */
    public static void setProgressTint(ProgressBar progressBar, int color) {
        Drawable draw = ((LayerDrawable) progressBar.getProgressDrawable()).getDrawable(1);
        if (draw != null) {
            draw.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Scales by the configured screen dpi over the 160-dpi baseline: at 480 dpi the factor is 3,
     * so 10 dp becomes 30 px. The context argument is not consulted.
     */
    public static float dpToPx(float dp, Context context) {
        return dp * (Config.getScreenDpi() / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Bands are 80 and above, 50 to 79, and below 50; for example 79 gives the medium colour and
     * 80 the high one.
     */
    public static int getScoreColor(int score) {
        if (score >= 80) {
            return ResourceUtils.getColor(ColorIds.scoreHigh);
        } else if (score >= 50) {
            return ResourceUtils.getColor(ColorIds.scoreMedium);
        } else {
            return ResourceUtils.getColor(ColorIds.scoreLow);
        }
    }

    /**
     * Shows the time relative to now with a one-second minimum resolution; beyond the 52-week
     * threshold the text switches to a date, formatted without the month day.
     */
    public static String formatRelativeTime(long dateEntered) {
        long threshold = 52 * DateUtils.WEEK_IN_MILLIS;

        return (String) DateUtils.getRelativeDateTimeString(AppContextHolder.getContext(),
                dateEntered, DateUtils.SECOND_IN_MILLIS,
                threshold, DateUtils.FORMAT_NO_MONTH_DAY);
    }

    /**
     * A null context returns without touching the button. The wrapper's bounds are set to 80% of
     * the intrinsic size for buttonIconLarge and 65% for every other icon, truncated to int: a
     * 48-px icon gives 38 or 31. When the drawable cannot be resolved no bounds are set. An
     * unknown position falls back to the left side, and a null pos throws from the String switch.
     */
    public static void setButtonIcon(Context context, int resId, String pos, Button button) {
        if (context == null) {
            return;
        }
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        DrawableWrapper scaledIcon = new DrawableWrapper(drawable);
        if (drawable != null) {
            if (resId == DrawableRes.buttonIconLarge) {
                scaledIcon.setBounds(0, 0,
                        (int) (drawable.getIntrinsicWidth() * 0.8),
                        (int) (drawable.getIntrinsicHeight() * 0.8));
            } else {
                scaledIcon.setBounds(0, 0,
                        (int) (drawable.getIntrinsicWidth() * 0.65),
                        (int) (drawable.getIntrinsicHeight() * 0.65));
            }
        }
        switch (pos) {
            case "left":
                button.setCompoundDrawablesWithIntrinsicBounds(scaledIcon, null, null, null);
                break;
            case "top":
                button.setCompoundDrawablesWithIntrinsicBounds(null, scaledIcon, null, null);
                break;
            case "right":
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, scaledIcon, null);
                break;
            case "bottom":
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, scaledIcon);
                break;
            default:
                button.setCompoundDrawablesWithIntrinsicBounds(scaledIcon, null, null, null);
        }
    }

    /**
     * Takes the first existing compound drawable in the order left, top, right, bottom and puts
     * one shared scaled copy on every side that had a drawable.
     */
    public static void setCompoundDrawablesScaled(final TextView textView, final int pad, final int maxWidth) {
        final Drawable left = textView.getCompoundDrawables()[0];
        final Drawable top = textView.getCompoundDrawables()[1];
        final Drawable right = textView.getCompoundDrawables()[2];
        final Drawable bottom = textView.getCompoundDrawables()[3];

        Drawable baseDrawable = null;

        if (left != null) {
            baseDrawable = left;
        } else if (top != null) {
            baseDrawable = top;
        } else if (right != null) {
            baseDrawable = right;
        } else if (bottom != null) {
            baseDrawable = bottom;
        }

        if(baseDrawable!=null) {
            // The intrinsic size is the larger of maxWidth and the measured height, minus pad:
            // with maxWidth 40, height 60 and pad 10 it is 50. Before measurement the height is 0,
            // so maxWidth decides.
            final Drawable scaleDrawable = new ScaleDrawable(baseDrawable, Gravity.CENTER, 1, 1) {
                @Override
                public int getIntrinsicWidth() {
                    return Math.max(maxWidth, textView.getMeasuredHeight()) - pad;
                }

                @Override
                public int getIntrinsicHeight() {
                    return Math.max(maxWidth, textView.getMeasuredHeight()) - pad;
                }
            };

            // With scale factors of 1, the default level 0 would shrink the drawable to nothing;
            // level 10000 draws it at full bounds.
            scaleDrawable.setLevel(10000);

            textView.setCompoundDrawablesWithIntrinsicBounds(
                    left != null ? scaleDrawable : null,
                    top != null ? scaleDrawable : null,
                    right != null ? scaleDrawable : null,
                    bottom != null ? scaleDrawable : null);

            // Re-applying the drawables after each layout change makes the view read the intrinsic
            // size again, now based on the current measured height.
            textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int newLeft, int newTop, int newRight, int newBottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            left != null ? scaleDrawable : null,
                            top != null ? scaleDrawable : null,
                            right != null ? scaleDrawable : null,
                            bottom != null ? scaleDrawable : null);
                }
            });

            // Forces one more layout after the first pass so the size computed from the real
            // height takes effect.
            runOnGlobalLayout(textView, new LayoutCallback() {
                @Override
                public void onReady() {
                    textView.requestLayout();
                }
            });
        }
    }

    public static void noOp(View view) {}

    /**
     * Negative precision throws IllegalArgumentException. The BigDecimal is built from the exact
     * binary value of the double, so 2.675, stored slightly below that value, rounds HALF_UP to
     * 2.67 at precision 2. NaN and infinities make the BigDecimal constructor throw
     * NumberFormatException.
     */
    public static double roundDouble(double value, int precision) {
        if (precision < 0) throw new IllegalArgumentException();
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Checks only the Wi-Fi network entry, not the active network.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi.isConnected();
    }

    /**
     * From API 24 the legacy mode is requested explicitly so parsing matches the older
     * single-argument call used below that level.
     */
    public static Spanned fromHtmlText(String text) {
        Spanned spanned = null;
        if (Build.VERSION.SDK_INT >= 24) {
            spanned = Html.fromHtml(text,Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(text);
        }
        return spanned;
    }

    //Joins string list to single string with comma as separator
    public static String joinStrings(ArrayList<String> members) {
        return joinStringsWithSeparator(members, ",");
    }

    /**
     * The separator goes only between members: ["a", "b", "c"] with "," gives "a,b,c", and an
     * empty list gives "". A null member is appended as the text "null".
     */
    public static String joinStringsWithSeparator(ArrayList<String> members, String separator) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < members.size(); i++) {
            stringBuilder.append(members.get(i));
            if (i != members.size() - 1) {
                // Not the last member of the list, then append separator
                stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }

    //used to find deepest fragment manager, because some fragments can contain deeply nested fragments
    public static FragmentManager findDeepestFragmentManager(FragmentManager manager) {
        // Recurses through every visible fragment's child manager and keeps the one whose back
        // stack is deepest. Only managers with at least one back-stack entry qualify, ties keep
        // the first found, and when none qualifies the given manager itself is returned. Example:
        // visible children reaching stacks of 2 and 3 entries give the one with 3.
        List<Fragment> fragmentList = manager.getFragments();

        FragmentManager deepestFragmentManager = null;

        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment childFragment : fragmentList) {
                if (childFragment != null && childFragment.isVisible()) {
                    FragmentManager childFragManager = findDeepestFragmentManager(childFragment.getChildFragmentManager());

                    if (childFragManager.getBackStackEntryCount() > 0) {
                        //get the deepest
                        if (deepestFragmentManager == null) {
                            deepestFragmentManager = childFragManager;
                        }
                        if (childFragManager.getBackStackEntryCount() > deepestFragmentManager.getBackStackEntryCount()) {
                            deepestFragmentManager = childFragManager;
                        }
                    }
                }
            }
        }

        return deepestFragmentManager != null ? deepestFragmentManager : manager;
    }

    /**
     * Looks up the fragment by a tag equal to its class name. It is returned only if it has a
     * view, is added and is visible; otherwise null.
     */
    public static Fragment findVisibleFragment(FragmentManager manager, String fragmentClassName) {
        Fragment f = manager.findFragmentByTag(fragmentClassName);
        if (f != null && f.getView() != null && f.isAdded() && f.isVisible()) {
            return f;
        }
        return null;
    }

}
