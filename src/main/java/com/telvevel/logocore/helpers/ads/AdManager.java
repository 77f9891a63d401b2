/*
 * Decides when interstitial and rewarded ads may be loaded and shown, and hands the SDK work to a
 * MaxAdProvider, which is created only when the configured provider is "applovin_max". Most timing
 * state is kept in static epoch-second fields, so throttles, session resets and display gaps
 * outlast a single instance. The host must call initAds before loads are scheduled, forward
 * onActivityPaused and onActivityResumed so sessions can expire, and call destroy at the end.
 * Provider events come back through the AdCallbacks methods, which reload ads, award hints and
 * notify the listeners stored by the show calls.
 */
package com.telvevel.logocore.helpers.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.telvevel.logocore.helpers.AchievementDetector;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.QueuedDialog;

import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Iterator;

public class AdManager implements MaxAdProvider.AdCallbacks {

    // ------------------------------------ Constants ------------------------------------- //

    public static final String TAG = "AdManager";

    private MediationConfigHelper sdkConfigHelper;
    @Nullable
    private MaxAdProvider adProvider;

    private CountDownTimer rewardedTimer;

    private Context context;
    private Handler handler;

    private InterstitialListener interstitialListener;

    /**
     * Refreshed only by checkSessionTimeout, so it holds the time of the last resume rather than
     * the current time.
     */
    public static int currentTime;

    /**
     * Zero means no pause is pending; onActivityPaused sets it and checkSessionTimeout clears it
     * once a session has expired.
     */
    private static int lastPauseTime;

    /**
     * Seconds at which the last interstitial was shown or the session started; canShowAds measures
     * the interstitial interval from here.
     */
    public static int lastInterstitialTime;
    /**
     * Starts at zero, so the first interstitial request always passes the 10-second throttle in
     * canRequestInterstitial.
     */
    private int lastInterstitialRequest = 0;
    public static int interstitialCount;
    /**
     * Set when the provider reports an interstitial on screen; canShowAds adds
     * interstitial_ad_min_delay to it.
     */
    public static int lastInterstitialViewed;
    public static int rewardedCount;
    public static int lastRewardedShown;

    private String lastSource;

    /**
     * Static, so the 10-second rewarded throttle holds across AdManager instances.
     */
    private static int lastRewardedRequest;
    private String screenSource;

    private static int rewardedTimerCount;

    private RewardedVideoListener rewardedListener;

    /**
     * Hint count to award when the next reward arrives, set by showRewardedVideo.
     */
    private static int pendingHints;

    public interface AdManagerProvider {
        AdManager getAdManager();
    }

    public interface RewardedVideoListener {
        void onRewardedVideoUnavailable();

        void onRewardedVideoCompleted();
    }

    public interface InterstitialListener {
        void onInterstitialDismissed();

        void onInterstitialDisplayedListener();
    }

    public interface ConfigCallback {
        void onConfigured(@Nullable AppLovinSdkConfiguration configuration);
    }

    /**
     * Hint awards whose dialog could not be shown yet; they are retried by removeShownHints.
     */
    private static ArrayList<Integer> pendingHintRequests = new ArrayList<>();
    /**
     * Stays empty when no provider is created; onSdkConfigured receives this value.
     */
    private String adsProvider = "";

    /**
     * Several methods cast the context to FragmentActivity, so the activity passed in is expected
     * to be one.
     */
    public AdManager(Activity context) {
        this.context = context;
        handler = new Handler();
        sdkConfigHelper = new MediationConfigHelper(context);
        if (Config.getAdsProvider().equals("applovin_max")) {
            adProvider = new MaxAdProvider(context, this);
            adsProvider = "applovin_max";
        }
    }

    /**
     * Without a network connection nothing starts; otherwise the attempt count is reset and the
     * existing timer is reused.
     */
    private void startRewardedTimer() {
        if (AppUtils.isNetworkAvailable()) {
            resetTimerCount();
            if (rewardedTimer == null) {
                // Retries the rewarded video request every second, up to 60 times
                rewardedTimer = new CountDownTimer(1000L, 1000L) {

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // With one tick per second but an unforced request, the 10-second throttle
                        // in canRequestRewarded means at most one real load per ten ticks.
                        if (!isRewardedAvailable()) {
                            rewardedTimerCount++;

                            requestRewardedVideo(false,"Timer");

                            // After the 60th attempt the timer stays stopped but is not cleared,
                            // so the next startRewardedTimer reuses it.
                            if (rewardedTimerCount < 60) {
                                start();
                            }


                            Logger.log(TAG, "" + rewardedTimerCount);
                            Logger.log(TAG, "RewardedVideoRequest timer STARTED");
                        } else {
                            Logger.warn(TAG, "--- Rewarded video is already AVAILABLE ---");
                        }
                    }
                };
            }
            // Cancelling first restarts the one-second countdown instead of running it twice.
            rewardedTimer.cancel();
            rewardedTimer.start();
        }
    }

    private void stopRewardedTimer() {
        Logger.log(TAG, "Stop RewardedVideoRequest called");
        if (rewardedTimer != null) {
            rewardedTimer.cancel();
            // Clearing the reference makes the next startRewardedTimer build a new timer.
            rewardedTimer = null;
        }
        resetTimerCount();
    }

    /**
     * lastPauseTime is set on pause. Paused at 1000 and resumed at 1301 gives 301 > 300, so the
     * per-session counters are cleared.
     */
    private void checkSessionTimeout() {
        currentTime = currentTime();
        // More than 300 seconds since the last pause starts a new session
        if (lastPauseTime != 0 && currentTime - lastPauseTime > 300) {
            lastPauseTime = 0;
            interstitialCount = 0;
            rewardedCount = 0;
            lastInterstitialViewed = 0;
            lastRewardedShown = 0;
        }
        // Also true on the very first resume, before any pause, so the interstitial interval is
        // counted from the start of the session.
        if (lastPauseTime == 0) {
            lastInterstitialTime = currentTime();
        }
    }

    /**
     * Checks run in order and the first match decides; the testing preference overrides all of
     * them.
     */
    public static boolean canShowAds() {
        if (AppPreferences.isShowAdsForTesting()) {
            Logger.debug(TAG, "Show Ads: Testing Mode");
            return true;
        }
        if (!AchievementDetector.pendingQueue.isEmpty()) {
            Logger.debug(TAG, "Skip Ads: Achievements are being executed");
            return false;
        }
        if (QueuedDialog.isShowing()) {
            Logger.debug(TAG, "Skip Ads: Achievement dialog showing");
            return false;
        }
        // Example: viewed at 1000 with a 30-second minimum delay, a check at 1020 is refused and
        // logs 10 seconds left.
        if (currentTime() < lastInterstitialViewed + Config.interstitial_ad_min_delay) {
            Logger.debug(TAG, "Skip Ads: Interstitial last viewed");
            Logger.debug(TAG, "Total time for next Ad: " +
                    (lastInterstitialViewed + Config.interstitial_ad_min_delay - currentTime()) + " sec");
            return false;
        }
        // Example: a rewarded video shown at 500 with a 60-second wait blocks interstitials until
        // 560.
        if (currentTime() - lastRewardedShown < Config.interstitial_rv_wait_time) {
            Logger.debug(TAG, "Skip Ads: Rewarded video recently shown");
            Logger.debug(TAG, "Total time for next Ad: " +
                    (lastRewardedShown + Config.interstitial_rv_wait_time - currentTime()) + " sec");
            return false;
        }
        // The comparison is strict, so an interval of exactly interstitial_ad_interval seconds
        // still skips.
        if (currentTime() - lastInterstitialTime > Config.interstitial_ad_interval) {
            Logger.debug(TAG, "Show Ads: Interstitial logo last time");
            return true;
        } else {
            Logger.debug(TAG, "Skip Ads: Interstitial logo last time");
            Logger.debug(TAG, "Total time for next Ad: " +
                    (lastInterstitialTime + Config.interstitial_ad_interval - currentTime()) + " sec");
            return false;
        }

    }



    private void scheduleAdsInit() {
        // The delay is configured in seconds; both requests are unforced, so the usual throttles
        // apply.
        handler.postDelayed(() -> {
            requestInterstitial(false,"After init");
            requestRewardedVideo(false,"After init");
        }, Config.interstitial_ad_load_delay * 1000);
    }

    /**
     * Epoch seconds truncated to int; every timing field in this class uses this unit.
     */
    private static int currentTime() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private void resetTimerCount() {
        rewardedTimerCount = 0;
    }

    /**
     * The wrapper forwards the SDK configuration, then schedules the first loads; with no provider
     * the given callback is never invoked.
     */
    public void initAds(ConfigCallback configCallback) {
        ConfigCallback callback = config -> {
            sdkConfigHelper.onSdkConfigured(config, adsProvider);
            configCallback.onConfigured(config);
            scheduleAdsInit();
        };
        if (adProvider != null) {
            adProvider.initSdk(callback);
        }
    }

    /**
     * force skips only the 10-second throttle, not the enabled flag or the already-available
     * check.
     */
    public void requestRewardedVideo(boolean force, String source) {
        if (!Config.rewarded_video_ad_enabled) {
            return;
        }
        if (isRewardedAvailable()) {
            return;
        }

        if (canRequestRewarded() || force) {
            boolean result = adProvider != null && adProvider.loadRewarded();

            if (result) {
                Logger.log(TAG, "Request Video Ad called: Source: " + source);
                // The throttle timestamp moves only when a load was actually issued, so a missing
                // provider does not delay later attempts.
                lastRewardedRequest = currentTime();
            }
        }
    }


    /**
     * Shows only when an ad is ready and canShowAds agrees; with no ready ad it forces a reload
     * and returns false. Unlike showInterstitialCounted it leaves interstitialCount unchanged.
     */
    public boolean showInterstitial(String source) {
        if (!Config.interstitial_ad_enabled) {
            return false;
        }
        boolean result = false;
        if (isInterstitialAvailable()) {
            if (canShowAds()) {
                result = adProvider != null && adProvider.showInterstitialForPack();
            }
        } else {
            onInterstitialReloadRequested(source);
        }
        if (result) {
            // lastSource is what onInterstitialDisplayed reports to analytics.
            lastSource = source;
            lastInterstitialTime = currentTime();
        }
        return result;
    }

    /**
     * Bypasses canShowAds, so only the enabled flag and ad readiness gate it; a successful show
     * raises interstitialCount.
     */
    public boolean showInterstitialCounted(String source) {
        if (!Config.interstitial_ad_enabled) {
            return false;
        }
        boolean result = false;
        if (isInterstitialAvailable()) {
            result = adProvider != null && adProvider.showInterstitialForScreen();
        } else {
            onInterstitialReloadRequested(source);
        }
        if (result) {
            lastSource = source;
            interstitialCount++;
            lastInterstitialTime = currentTime();
        }
        return result;
    }

    public String getAdsProvider() {
        return adsProvider;
    }

    @Nullable
    public MaxAdProvider getAdProvider() {
        return adProvider;
    }

    public int getInterstitialCount() {
        return interstitialCount;
    }

    /**
     * Measured from the last interstitial or from the session start set in checkSessionTimeout.
     */
    public int getSecondsSinceInterstitial() {
            return currentTime() - lastInterstitialTime;

    }

    public boolean isInterstitialAvailable() {
        if (!Config.interstitial_ad_enabled) {
            return false;
        }

        return adProvider != null && adProvider.isInterstitialReady();
    }

    public boolean isRewardedAvailable() {
        // Every availability check first retries any hint dialogs still pending.
        removeShownHints();
        if (!Config.rewarded_video_ad_enabled) {
            return false;
        }

            return adProvider != null && adProvider.isRewardedReady();

    }



    /**
     * Pending handler posts, including the scheduled first loads and the delayed promo, are
     * dropped; the cleared context makes later calls return early.
     */
    public void destroy() {
        if (adProvider != null) {
            adProvider.destroyAds();
        }
        stopRewardedTimer();
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        context = null;
    }

    public void pauseAds() {
        if (context == null) {
            return;
        }
        if (adProvider != null) {
            adProvider.pauseIronSource();
        }
    }

    /**
     * Resuming also restarts the rewarded retry timer, so a video is sought again after returning
     * to the app.
     */
    public void resumeAds() {
        if (context == null) {
            return;
        }
        if (adProvider != null) {
            adProvider.resumeIronSource();
        }
        startRewardedTimer();

    }


    // -------------------------------- Ads events ---------------------------------//

    @Override
    public void onInterstitialReloadRequested(String source) {
        // Provider-driven reloads are always forced, bypassing the 10-second throttle.
        requestInterstitial(true, source);
    }

    @Override
    public void onRewardedVideoCompleted() {
        // Uses the hint count stored by the last showRewardedVideo call.
        if (pendingHints > 0) {
            awardHints(pendingHints);
        }

        if (context instanceof FragmentActivity) {
            Analytics.logEvent((FragmentActivity) context,
                    "rewarded_video_view", "source", screenSource);
        }

        if (rewardedListener != null) {
            rewardedListener.onRewardedVideoCompleted();
        } else {
            Logger.warn(TAG, "RewardedVideoListener is null: ScreenSource: " + screenSource);
        }

        // Rewards from these three sources are not counted, so they neither raise rewardedCount
        // nor hold back interstitials through interstitial_rv_wait_time.
        if (!screenSource.equals("periodic")
                && !screenSource.equals("watch_video_store")
                && !screenSource.equals("watch_video_logo_item")) {
            rewardedCount++;
            lastRewardedShown = currentTime();
        }
    }

    @Override
    public void onInterstitialClosed() {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialDismissed();
        } else {
            if (Config.remove_ads_dialog_after_intersitial_enabled) {
                // The persisted count is raised in onInterstitialDisplayed before the close, so a
                // value of 2 means the second interstitial ever shown has just been closed.
                if (AppPreferences.getInterstitialAdsShown() == 2) {
                    handler.postDelayed(() -> {
                        // Checked again inside the post because destroy may clear the context
                        // during the two-second delay.
                        if (context != null) {
                            AchievementDialogs.showPackPromo(((FragmentActivity) context).getSupportFragmentManager(), "auto_prompt");
                        }
                    }, 2000);
                }
            }
        }
    }



    @Override
    public void onRewardedReloadRequested(String source) {
        requestRewardedVideo(true,source);
    }

    public void onActivityResumed() {
        if (context == null) {
            return;
        }
        // Runs before any show call after a resume, so a stale session is reset before canShowAds
        // reads its counters.
        checkSessionTimeout();
    }

    public void onActivityPaused() {
        if (context == null) {
            return;
        }
        lastPauseTime = currentTime();
    }

    public void clearInterstitialListener() {
        interstitialListener = null;
    }

    /**
     * Records lastSource for analytics but, unlike the other show methods, changes neither
     * lastInterstitialTime nor interstitialCount.
     */
    public void showPackOpenInterstitial() {
        if (!Config.interstitial_ad_enabled) {
            return;
        }
        if (!Config.interstitial_ad_pack_open_enabled) {
            return;
        }
        boolean result = false;
        if (isInterstitialAvailable()) {
            if (canShowAds()) {
                result = adProvider != null && adProvider.showInterstitialForPack();
            }
        } else {
            onInterstitialReloadRequested("pack_open");
        }
        if (result) {
            lastSource = "pack_open";
        }
    }


    public void removeShownHints() {
        if (context != null) {
            // Removing through the iterator lets entries drop out during the loop; awards whose
            // dialog still cannot be shown stay queued.
            Iterator<Integer> iterator = pendingHintRequests.iterator();
            while (iterator.hasNext()) {
                int pendingHint = iterator.next();
                boolean result = AchievementDialogs.ensureHintsAwardedShown(((FragmentActivity) context).getSupportFragmentManager(), pendingHint);
                if (result) {
                    iterator.remove();
                }
            }
        } else {
            Logger.warn(TAG, "FragmentActivity is null!");
        }
    }


    /**
     * The listener's displayed callback also fires whenever no ad is shown, so the caller can
     * always continue its flow.
     */
    public void showInterstitialWithListener(final String source, InterstitialListener listener) {
        if (!Config.interstitial_ad_enabled) {
            if (listener != null) {
                listener.onInterstitialDisplayedListener();
            }
            return;
        }

        // Kept after the show so onInterstitialClosed can route the dismissal to this listener
        // instead of the promo logic.
        interstitialListener = listener;

        boolean result = false;
        if (isInterstitialAvailable()) {
            if (canShowAds()) {
                result = adProvider != null && adProvider.showInterstitial();
            }
        } else {
            onInterstitialReloadRequested(source);
        }
        if (result) {
            lastSource = source;
            interstitialCount++;
            lastInterstitialTime = currentTime();
        } else {
            if (listener != null) {
                listener.onInterstitialDisplayedListener();
            }
        }
    }

    @Override
    public void onInterstitialDisplayed() {
        // lastSource is the value set by the show call that led to this display.
        lastInterstitialViewed = currentTime();
        interstitialCount++;
        AppPreferences.incrementInterstitialAdsShown();

        // Analytics are logged only when the host activity implements InterstitialScreen.
        if (context instanceof AbTestListener.InterstitialScreen) {
            Analytics.logEvent((FragmentActivity) context, "interstitial_view", "source", lastSource);
        }
    }

    public boolean canRequestInterstitial() {
        int current = currentTime();
        // Example: last request at 100 and now 106 gives 6 < 10, so it refuses and logs a 4-second
        // wait.
        if (current - lastInterstitialRequest >= 10) {
            return true;
        }
        Logger.warn(TAG, "Can not request another Interstitial Ad: Wait for " +
                (10 - (current - lastInterstitialRequest)) + " seconds!");
        return false;
    }

    public boolean canRequestRewarded() {
        if (!Config.rewarded_video_ad_enabled) {
            return false;
        }

        int current = currentTime();
        if (current - lastRewardedRequest >= 10) {
            return true;
        }
        Logger.warn(TAG, "Can not request another video: Wait for " +
                (10 - (current - lastRewardedRequest)) + " seconds!");
        return false;
    }

    // Remembers the hint award until its dialog has been shown
    protected void addPendingHint(int value) {
        boolean shown = false;
        if (context != null) {
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            shown = AchievementDialogs.ensureHintsAwardedShown(fragmentManager, value);
        }

        // Only awards whose dialog failed to appear are queued for removeShownHints.
        if (!shown) {
            pendingHintRequests.add(value);
        }
    }


    /**
     * The user is credited first, even without a context; only the dialog needs the activity and
     * the UI thread.
     */
    protected synchronized void awardHints(final int value) {
        User.getInstance().awardHints(value);
        if (context == null) {
            return;
        }
        ((Activity) context).runOnUiThread(() -> addPendingHint(value));
    }


    public void requestInterstitial(boolean force, String source) {
        if (!Config.interstitial_ad_enabled) {
            return;
        }
        // Logged before the availability check, so calls that return early are still recorded.
        Logger.log(TAG, "Request Interstitial Ad called: Source: " + source);
        if(isInterstitialAvailable()){
            return;
        }
        if (force || canRequestInterstitial()) {

            boolean result = adProvider != null && adProvider.loadInterstitial();

            if (result) {
                lastInterstitialRequest = currentTime();
                Logger.log(TAG, "Ad requested: Source: " + source);
            }
        }
    }




    public void showRewardedVideo(final int hints, String screenSource, final RewardedVideoListener listener) {
        // The listener, source and hint count are stored before showing, because
        // onRewardedVideoCompleted reads them when the reward arrives.
        removeShownHints();
        rewardedListener = listener;
        this.screenSource = screenSource;

        pendingHints = hints;
        boolean result = false;
        if (isRewardedAvailable()) {
            result = adProvider != null && adProvider.showRewarded();
        }

        // When nothing was shown the retry timer starts, the caller is told at once, and the miss
        // is logged with the current rewardedCount.
        if (!result) {
            startRewardedTimer();
            listener.onRewardedVideoUnavailable();

            if (context != null) {
                Analytics.logRewardedRequest((FragmentActivity) context, screenSource, "" + rewardedCount);
            }
        }
    }

    public static void showRemoveAdsDialog(Context context) {
        // The only button dismisses the dialog; no other action is attached.
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.removeAdsDialogTitle)
                .setMessage(ResourceUtils.getString(ResourceIds.removeAdsDialogMessage))
                .setPositiveButton(ResourceIds.removeAdsDialogButton, (dialog, which) -> dialog.cancel())
                .show();
    }

    public void setRewardedListener(RewardedVideoListener listener) {
        rewardedListener = listener;
    }
}
