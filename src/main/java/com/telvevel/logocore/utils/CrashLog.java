/*
 * Sends "key|value" lines to the Firebase Crashlytics log only when
 * Config.crashlytics_logs_enabled is true; for example, log("pack", "12") writes "pack|12".
 */
package com.telvevel.logocore.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.models.Config;

public class CrashLog {

    public static void log(String key, String value) {
        if (Config.crashlytics_logs_enabled == true) {
            FirebaseCrashlytics.getInstance().log(String.format("%s|%s", key, value));
        }
    }
}
