// Stand-in for AppLovin MAX SDK (com.applovin.mediation.ads.MaxRewardedAd). There is no ad network
// here: a load fills at once (onAdLoaded on the main thread), and showing a ready ad plays an empty
// video that is watched to the end at once (onAdDisplayed, onRewardedVideoStarted,
// onRewardedVideoCompleted, onUserRewarded, onAdHidden). Showing an ad that is not ready ends in
// onAdDisplayFailed, as in the SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;

public class MaxRewardedAd {
    private static final HashMap<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** One instance per ad unit, as in the SDK. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        // The activity is ignored here, unlike the SDK, which shows the ad over it.
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Without a listener the ad never becomes ready; the SDK loads it regardless.
            if (listener != null) {
                ready = true;
                listener.onAdLoaded(MaxInterstitialAd.ad(adUnitId, MaxAdFormat.REWARDED));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        final MaxAd ad = MaxInterstitialAd.ad(adUnitId, MaxAdFormat.REWARDED);
        final boolean shown = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (!shown) {
                listener.onAdDisplayFailed(ad, MaxInterstitialAd.DISPLAY_FAILED);
                return;
            }
            listener.onAdDisplayed(ad);
            listener.onRewardedVideoStarted(ad);
            listener.onRewardedVideoCompleted(ad);
            listener.onUserRewarded(ad, new MaxReward() { });
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        listener = null;
        ready = false;
        instances.remove(adUnitId);
    }
}
