/*
 * Counts, across all instances, the host activities that are between start and stop; the app
 * counts as in the background when none are. Each instance guards its own flags, so repeated or
 * out-of-order calls do not skew the shared count.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;

import com.telvevel.logocore.utils.Logger;

/**
 * Tracks whether the game's host activity is created and visible. create, start and stop are
 * called from the host's onCreate, onStart and onStop.
 */
public class LifecycleHelper {

    private static final String TAG = "LifecycleHelper";

    /**
     * Shared by every instance. Example: A starts (1), B starts (2), A stops (1), so the app is
     * still in the foreground.
     */
    private static int visibleCount = 0;

    private final String name;
    private boolean created = false;
    private boolean started = false;

    public LifecycleHelper(Activity activity) {
        this.name = activity.getClass().getSimpleName();
    }

    /**
     * True while no screen of the game is visible (the app is in the background).
     */
    public static boolean isInBackground() {
        return visibleCount == 0;
    }

    public void create() {
        created = true;
        Logger.info(TAG, name + " created");
    }

    public void start() {
        if (!created || started) return;
        started = true;
        visibleCount++;
        Logger.info(TAG, name + " started, visible screens: " + visibleCount);
    }

    public void stop() {
        if (!started) return;
        started = false;
        visibleCount--;
        Logger.info(TAG, name + " stopped, visible screens: " + visibleCount);
    }
}
