/*
 * Adds up foreground time between start and stop calls, logging each session's length and the
 * running total.
 */
package com.telvevel.logocore.helpers.session;

import android.os.SystemClock;

import com.telvevel.logocore.utils.Logger;

/**
 * Measures how long the player keeps the game in the foreground. start and stop are paired with
 * the host's onStart and onStop.
 */
public class SessionTracker {

    private static final String TAG = "SessionTracker";

    public interface SessionListener {
        SessionTracker getSessionTracker();
    }

    /**
     * Zero means no session is running, so start while running and stop while stopped do nothing.
     * Example: start at 10000 ms and stop at 25000 ms adds 15000 ms to totalTime.
     */
    private long startedAt = 0;
    private long totalTime = 0;

    public void start() {
        if (startedAt == 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public void stop() {
        if (startedAt != 0) {
            long length = SystemClock.elapsedRealtime() - startedAt;
            totalTime += length;
            startedAt = 0;
            Logger.info(TAG, "Session length: " + length + " ms, total: " + totalTime + " ms");
        }
    }
}
