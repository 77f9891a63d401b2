/*
 * Passes a single-parameter event, with its context, straight to Analytics.logEvent and adds
 * nothing; the nested class only groups this static entry point.
 */
package com.telvevel.logocore.helpers.share;

import android.content.Context;

import com.telvevel.logocore.helpers.services.analytics.Analytics;

/**
 * Analytics entry points of the sharing/achievement screens.
 */
public class ShareAnalytics {

    public static class EventLogger {
        public static void logEvent(Context context, String event, String paramName, String paramValue) {
            Analytics.logEvent(context, event, paramName, paramValue);
        }
    }
}
