// Stand-in for AppLovin MAX SDK (com.applovin.mediation.ads.MaxInterstitialAd). There is no ad
// network here: a load fills at once (onAdLoaded on the main thread), and showing a ready ad plays
// an empty ad that is displayed and closed right away (onAdDisplayed, then onAdHidden). Showing an
// ad that is not ready ends in onAdDisplayFailed, as in the SDK.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    static final int NO_FILL = 204;
    static final int DISPLAY_FAILED = -23;

    private final String adUnitId;
    private MaxAdListener listener;
    private boolean destroyed;
    private boolean ready;

    /**
     * The activity is ignored here; the SDK shows the ad over it.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Without a listener the ad never becomes ready; the SDK loads it regardless.
            if (!destroyed && listener != null) {
                ready = true;
                listener.onAdLoaded(ad(adUnitId, MaxAdFormat.INTERSTITIAL));
            }
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void showAd() {
        final MaxAd ad = ad(adUnitId, MaxAdFormat.INTERSTITIAL);
        final boolean shown = isReady();
        ready = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (!shown) {
                listener.onAdDisplayFailed(ad, DISPLAY_FAILED);
                return;
            }
            listener.onAdDisplayed(ad);
            listener.onAdHidden(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        listener = null;
    }

    static MaxAd ad(final String adUnitId, final MaxAdFormat format) {
        return new MaxAd() {
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public MaxAdFormat getFormat() {
                return format;
            }
        };
    }
}
