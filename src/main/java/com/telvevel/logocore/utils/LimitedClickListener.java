/*
 * Throttles clicks: onClick reads the elapsed-realtime clock and forwards to onLimitedClick only
 * when at least MIN_INTERVAL_MS has passed since the last forwarded click.
 */
package com.telvevel.logocore.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click coming less than a second after the last one it passed on
 * (double taps would open a screen twice).
 */
public abstract class LimitedClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL_MS = 1000;
    private long lastClick = 0;

    public abstract void onLimitedClick(View view);

    /**
     * Final, so subclasses cannot skip the throttle; they put their work in onLimitedClick.
     */
    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // A lastClick of 0 means no click yet, so the first click always passes; ignored clicks do
        // not move lastClick, e.g. clicks at 5000, 5600 and 6000 ms forward the first and the
        // third.
        if (lastClick != 0 && now - lastClick < MIN_INTERVAL_MS) return;
        lastClick = now;
        onLimitedClick(view);
    }
}
