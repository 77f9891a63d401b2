// Stand-in for AppLovin MAX SDK (com.applovin.mediation.ads.MaxInterstitialAd). There is no ad
// network here: every load ends, on the main thread, in onAdLoadFailed with NO_FILL (204), so an
// ad is never ready and showAd shows nothing.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    static final int NO_FILL = 204;

    private final String adUnitId;
    private MaxAdListener listener;
    private boolean destroyed;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdLoadFailed(adUnitId, NO_FILL);
            }
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
