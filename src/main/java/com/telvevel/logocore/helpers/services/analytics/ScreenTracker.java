/*
 * Sends screen views and category/action/label events to Analytics, and remembers the last screen
 * shown so that later events carry it. The nested host interface lets an activity hand out its
 * AbTestListener, which is a subclass, as this tracker.
 */
package com.telvevel.logocore.helpers.services.analytics;

import com.telvevel.logocore.helpers.share.analytics.AbTestListener;

import java.util.Map;
import java.util.TreeMap;

/**
 * Records the screens the user opens and category/action/label events through Analytics.
 */
public class ScreenTracker {

    /**
     * Implemented by the activity that hosts the game screens (and shows interstitials between
     * them). Also reached as AbTestListener.InterstitialScreen.
     */
    public interface InterstitialScreen {
        AbTestListener getAbTestListener();

        default ScreenTracker getScreenTracker() {
            return getAbTestListener();
        }

        default ScreenTracker getAnalytics() {
            return getAbTestListener();
        }
    }

    /**
     * Last screen passed to trackScreen. It is null until the first call, so events logged before
     * any screen carry no screen_name.
     */
    private String currentScreen;

    public void trackScreen(String screen) {
        currentScreen = screen;
        Map<String, Object> params = new TreeMap<>();
        params.put("screen_name", screen);
        Analytics.logEvent(null, "screen_view", params);
    }

    public void onScreenShown(String screen) {
        trackScreen(screen);
    }

    public void trackEvent(String category, String action, String label) {
        Map<String, Object> params = new TreeMap<>();
        params.put("action", action);
        params.put("label", label);
        if (currentScreen != null) {
            params.put("screen_name", currentScreen);
        }
        // The category becomes the Analytics event name, with action, label and the current screen
        // as its parameters.
        Analytics.logEvent(null, category, params);
    }
}
