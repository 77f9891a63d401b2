/*
 * Wraps AppLovin MAX interstitial and rewarded ads and turns their SDK events into AdCallbacks
 * calls. initSdk reads the ad unit ids, initializes the SDK and only then creates the ad objects,
 * so load, ready and destroy calls are no-ops until initialization has completed. A hidden or
 * failed ad goes through reloadAd, which maps the unit id back to an interstitial or rewarded
 * reload callback; failed loads retry after three seconds. Showing an interstitial immediately
 * queues the next load.
 */
package com.telvevel.logocore.helpers.ads;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.ironsource.mediationsdk.IronSource;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

public class MaxAdProvider implements MaxAdListener, MaxRewardedAdListener, MaxAdViewAdListener {

    // ------------------------------------ Constants ------------------------------------- //

    private static final String TAG = "MaxAdProvider";

    private MaxInterstitialAd interstitialAd;
    private MaxRewardedAd rewardedAd;

    private Activity activity;

    private Handler handler;

    /**
     * Receives display, close, reward and reload events; AdManager passes itself here.
     */
    private AdCallbacks callbacks;
    private String bannerAdUnitId;
    private String interstitialUnitId;
    private String rewardedUnitId;


    public MaxAdProvider(Activity activity, AdCallbacks callbacks) {
        this.activity = activity;
        this.callbacks = callbacks;
        this.handler = new Handler();
    }

    /**
     * Relies on the unit ids read in initSdk; both ads use this object as their listener.
     */
    private void createAds() {
        if (activity == null) {
            return;
        }

        interstitialAd = new MaxInterstitialAd(interstitialUnitId, activity);
        interstitialAd.setListener(this);

        // Rewarded ad
        rewardedAd = MaxRewardedAd.getInstance(rewardedUnitId, activity);
        rewardedAd.setListener(this);
    }

    public void initSdk(AdManager.ConfigCallback configCallback) {
        bannerAdUnitId = ResourceUtils.getString(ResourceIds.maxBannerAdUnitId);
        interstitialUnitId = ResourceUtils.getString(ResourceIds.maxInterstitialAdUnitId);
        rewardedUnitId = ResourceUtils.getString(ResourceIds.maxRewardedAdUnitId);

        // Mediation is set before initialization; ads are created in the completion callback, once
        // the SDK is ready.
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.initializeSdk(activity, config -> {
            Logger.log(TAG, "SDK initialized");
            createAds();
            if (configCallback != null) {
                configCallback.onConfigured(config);
            }
        });
    }


    protected boolean isRewardedReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    /**
     * The show methods all call showInterstitialNow and return true, leaving readiness checks to
     * the caller.
     */
    public boolean showInterstitial() {
        showInterstitialNow();
        return true;
    }


    /**
     * Removing handler callbacks drops pending three-second load retries so they cannot fire after
     * destruction.
     */
    public void destroyAds() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        activity = null;
    }

    /**
     * IronSource lifecycle calls are made only when Config enables IronSource ads.
     */
    public void pauseIronSource() {
        if (activity != null && Config.ironsource_ads_enabled) {
            IronSource.onPause(activity);
        }
    }

    public void resumeIronSource() {
        if (activity == null) {
            return;
        }

        if (Config.ironsource_ads_enabled) {
            IronSource.onResume(activity);
        }
    }

    /**
     * Returns whether a load was issued; AdManager moves its request throttle only on true.
     */
    public boolean loadInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.loadAd();
            return true;
        }
        return false;
    }

    public boolean loadRewarded() {
        if (rewardedAd != null) {
            rewardedAd.loadAd();
            return true;
        }
        return false;
    }


    public void showInterstitialNow() {
        // A new load starts right after showing, so the next interstitial is prepared while this
        // one is on screen.
        interstitialAd.showAd();
        loadInterstitial();
    }

    public boolean showInterstitialForPack() {
        showInterstitialNow();
        return true;
    }

    public boolean showInterstitialForScreen() {
        showInterstitialNow();
        return true;
    }


    public boolean showRewarded() {
        rewardedAd.showAd();
        return true;
    }


    // MAX Ad Listener
    @Override
    public void onAdLoaded(final MaxAd ad) {
        Logger.log(TAG, "onAdLoaded: " + getAdTypeName(ad.getAdUnitId()));
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        Logger.log(TAG, "onAdDisplayed: " + getAdTypeName(ad.getAdUnitId()));

        // Only interstitial displays reach AdManager, where they start the minimum delay between
        // ads.
        if (ad.getFormat().equals(MaxAdFormat.INTERSTITIAL)) {
            if (callbacks != null) {
                callbacks.onInterstitialDisplayed();
            }
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        Logger.log(TAG, "onAdDismissed: " + getAdTypeName(ad.getAdUnitId()));

        if (ad.getFormat().equals(MaxAdFormat.INTERSTITIAL)) {
            if (callbacks != null) {
                callbacks.onInterstitialClosed();
            }
        }
        // Every hidden ad, interstitial or rewarded, asks for its replacement through the
        // callbacks.
        reloadAd(ad.getAdUnitId(), "onAdHidden");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        Logger.log(TAG, "onAdDismissed");
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final int error) {
        Logger.log(TAG, "onAdLoadFailed: " + getAdTypeName(adUnitId) + " ErrorCode: " + error);

        // Ad load failed, reload after a delay
        if (handler != null){
            // Retries through reloadAd after three seconds; that path forces the load and skips
            // AdManager's 10-second throttle.
            handler.postDelayed(() -> reloadAd(adUnitId, "adLoadFailed"), 3000);
        }

    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final int error) {
        Logger.log(TAG, "onAdDisplayFailed: " + getAdTypeName(ad.getAdUnitId()) + " Error Code:" + error);
        reloadAd(ad.getAdUnitId(), "onAdDisplayFailed");
    }


    // MAX Ad View Listener
    @Override
    public void onAdCollapsed(final MaxAd ad) {
    }

    @Override
    public void onAdExpanded(final MaxAd ad) {
    }


    // MAX Reward Ad Listener
    @Override
    public void onRewardedVideoStarted(final MaxAd ad) {
        Logger.log(TAG, "onRewardedVideoStarted");
    }

    @Override
    public void onRewardedVideoCompleted(final MaxAd ad) {
        Logger.log(TAG, "onRewardedVideoCompleted");
    }

    /**
     * The reward is delivered here rather than in onRewardedVideoCompleted, which only logs.
     */
    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        Logger.log(TAG, "onUserRewarded");
        if (ad.getFormat().equals(MaxAdFormat.REWARDED)) {
            if (callbacks != null) {
                callbacks.onRewardedVideoCompleted();
            }
        }
    }

    /**
     * Used only for log messages; unknown ids get a fallback label.
     */
    private String getAdTypeName(String adUnitId) {
        if (adUnitId.equals(interstitialUnitId)) {
            return "Interstitial Ad";
        } else if (adUnitId.equals(rewardedUnitId)) {
            return "Rewarded Video Ad";
        } else if (adUnitId.equals(bannerAdUnitId)) {
            return "Banner Ad";
        }
        return "No Ad type found!";
    }


    public boolean isInterstitialReady() {
        if (interstitialAd != null) {
            return interstitialAd.isReady();
        }
        return false;
    }

    /**
     * Unit ids that are neither interstitial nor rewarded, such as the banner, trigger no reload.
     */
    public void reloadAd(String unitId, String source) {
        if (unitId.equals(interstitialUnitId)) {
            Logger.log(TAG, "Default Interstitial reload!");
            if (callbacks != null) {
                callbacks.onInterstitialReloadRequested(source);
            }
        } else if (unitId.equals(rewardedUnitId)) {
            Logger.log(TAG, "Rewarded Video reload!");
            if (callbacks != null) {
                callbacks.onRewardedReloadRequested(source);
            }
        }
    }

    public interface AdCallbacks {
        void onInterstitialClosed();
        void onRewardedReloadRequested(String source);
        void onInterstitialDisplayed();
        void onInterstitialReloadRequested(String source);
        void onRewardedVideoCompleted();

    }
}
