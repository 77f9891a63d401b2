/*
 * Passes app.* events through to the shared Analytics helper together with the context given at
 * construction.
 */
package app.util.analytics;

import android.content.Context;

import com.telvevel.logocore.helpers.services.analytics.Analytics;

import java.util.Map;

/**
 * Sends the events of the app.* components (rating dialog) to the app's analytics.
 */
public class AnalyticsTracker
{
    /**
     * Kept so each call can pass it to Analytics.
     */
    private final Context context;

    public AnalyticsTracker(Context context)
    {
        this.context = context;
    }

    public void logEvent(String event)
    {
        Analytics.logEvent(context, event);
    }

    public void logEvent(String event, Map<String, Object> params)
    {
        Analytics.logEvent(context, event, params);
    }
}
