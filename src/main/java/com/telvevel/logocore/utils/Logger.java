/*
 * Static wrappers over android.util.Log; each passes msg through String.valueOf, so a null message
 * is logged as the text "null". log and info make the same info-level call, and debug prints only
 * when Config.is_debug is set.
 */
package com.telvevel.logocore.utils;

import android.util.Log;

import com.telvevel.logocore.models.Config;

/**
 * App log. log/info go out at info level, debug only in debug builds.
 */
public class Logger {

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        if (Config.is_debug) Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
