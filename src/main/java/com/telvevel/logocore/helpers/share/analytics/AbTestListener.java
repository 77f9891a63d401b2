/*
 * Stores the assigned test and variant and sets both as Analytics user properties, clearing them
 * on release. Screen tracking is inherited unchanged.
 */
package com.telvevel.logocore.helpers.share.analytics;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.services.analytics.ScreenTracker;

/**
 * Screen tracker of the host activity that also hears the A/B variant assigned by AbTestManager;
 * the variant is then written with every analytics event. Its host interface InterstitialScreen
 * is inherited from ScreenTracker.
 */
public class AbTestListener extends ScreenTracker {

    private String testId;
    private String variant;

    public void onVariantAssigned(String testId, String variant) {
        this.testId = testId;
        this.variant = variant;
        // Each call overwrites both properties, so a later assignment replaces the earlier test.
        Analytics.setUserProperty("ab_test_id", testId);
        Analytics.setUserProperty("ab_test_variant", variant);
    }

    public void onScreen(String screen) {
        trackScreen(screen);
    }

    /** Called when the host is destroyed: the variant is no longer reported. */
    public void release() {
        // The properties are reset only if a variant was set; testId and variant are set to null
        // either way.
        if (variant != null) {
            Analytics.setUserProperty("ab_test_id", null);
            Analytics.setUserProperty("ab_test_variant", null);
        }
        testId = null;
        variant = null;
    }
}
