/*
 * Has two halves that share no state. The static methods build one log line from the event, its
 * sorted parameters and the user properties, and write it with Logger. The instance methods all
 * lead to SoundPlayer: attach() and trackEvents() give it a context and sounds to load ahead, and
 * the logEvent/logScreen/trackEvent/track aliases all play a sound. The user property map is
 * static and locked on itself, since events may be logged from any thread.
 */
package com.telvevel.logocore.helpers.services.analytics;

import android.app.Activity;
import android.content.Context;

import com.telvevel.logocore.helpers.SoundPlayer;
import com.telvevel.logocore.utils.Logger;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app's analytics facade.
 *
 * The static form records an event with its parameters in the local log; no outside service is
 * called. The singleton form (getInstance()) is fed raw sound resources (EventRes) by the screens:
 * it plays the sound of a screen event through SoundPlayer, while the sound effects setting is on.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /** Kotlin-object style handle (Analytics.INSTANCE.logEvent(...)). */
    public static final Analytics INSTANCE = new Analytics();

    /** Properties set for the user (e.g. the A/B test variant), written with every event. */
    private static final Map<String, String> userProperties = new TreeMap<>();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    // ---- events ----

    public static void logEvent(Context context, String event) {
        // The cast picks the Map overload instead of the String one.
        logEvent(context, event, (Map<String, Object>) null);
    }

    public static void logEvent(Context context, String event, String paramName, String paramValue) {
        Map<String, Object> params = new TreeMap<>();
        params.put(paramName, paramValue);
        logEvent(context, event, params);
    }

    public static void logEventWithParams(Context context, String event, Map<String, Object> params) {
        logEvent(context, event, params);
    }

    /**
     * Logs the event name "rewarded_video_request" with its "source" and "count" parameters.
     */
    public static void logRewardedRequest(Context context, String source, String count) {
        Map<String, Object> params = new TreeMap<>();
        params.put("source", source);
        params.put("count", count);
        logEvent(context, "rewarded_video_request", params);
    }

    /** An event that carries a numeric value (as the "value" parameter). */
    public static void logEvent(Context context, String event, Map<String, Object> params, double value) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) {
            values.putAll(params);
        }
        // Put after the copy, so it replaces any "value" already in params.
        values.put("value", value);
        logEvent(context, event, values);
    }

    /** Records the event, its parameters and the user properties in the log. */
    public static void logEvent(Context context, String event, Map<String, Object> params) {
        StringBuilder line = new StringBuilder("event ").append(event);
        if (params != null && !params.isEmpty()) {
            // Copied into a TreeMap so the parameters print in key order, for example "event x
            // {count=2, source=shop}".
            line.append(' ').append(new TreeMap<>(params));
        }
        // Locked while read, so a property set at the same time can't disturb the append.
        synchronized (userProperties) {
            if (!userProperties.isEmpty()) {
                line.append(" user ").append(userProperties);
            }
        }
        Logger.log(TAG, line.toString());
    }

    /** A null value removes the property. */
    public static void setUserProperty(String name, String value) {
        synchronized (userProperties) {
            if (value == null) {
                userProperties.remove(name);
            } else {
                userProperties.put(name, value);
            }
        }
        // Logged even on removal, printed as "name=null".
        Logger.log(TAG, "user property " + name + "=" + value);
    }

    // ---- screen sounds, played by SoundPlayer ----

    /** Sounds are loaded with the activity's application context. */
    public void attach(Activity activity) {
        // The empty list loads nothing; it only gives SoundPlayer the context to load sounds with
        // later.
        SoundPlayer.getInstance().load(activity, new ArrayList<>());
    }

    /** Nothing is held for the activity, so there is nothing to release. */
    public void detach() {
    }

    /** Loads the given raw sounds ahead of their first use. */
    public void trackEvents(Context context, ArrayList<Integer> sounds) {
        // Only starts the loads; a sound played before its load finishes plays once it is ready.
        SoundPlayer.getInstance().load(context, sounds);
    }

    /**
     * This and the three methods below all play the sound; the names differ only for their
     * callers.
     */
    public void logEvent(int sound) {
        playSound(sound);
    }

    public void logScreen(int sound) {
        playSound(sound);
    }

    public void trackEvent(int sound) {
        playSound(sound);
    }

    public void track(int sound) {
        playSound(sound);
    }

    /**
     * Plays a raw sound resource when sound effects are on. Throws Resources.NotFoundException
     * for an id that is not a raw resource.
     */
    public void playSound(int sound) {
        // Whether sound effects are on is checked inside SoundPlayer, not here.
        SoundPlayer.getInstance().play(sound);
    }
}
