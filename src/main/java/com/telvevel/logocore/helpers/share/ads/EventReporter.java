/*
 * Forwards an event with its parameter map and numeric value straight to Analytics.logEvent
 * without changing anything.
 */
package com.telvevel.logocore.helpers.share.ads;

import android.content.Context;

import com.telvevel.logocore.helpers.services.analytics.Analytics;

import java.util.HashMap;

/**
 * Logs an event that carries a numeric value (e.g. hints earned or used) through Analytics.
 */
public class EventReporter {

    public static void logEvent(Context context, String event, HashMap<String, Object> params, double value) {
        Analytics.logEvent(context, event, params, value);
    }
}
