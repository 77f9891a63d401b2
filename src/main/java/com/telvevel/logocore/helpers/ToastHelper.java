/*
 * Shows short toasts, and the daily puzzle reminder with the daily hint count filled into its
 * text.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

/**
 * Short toasts of the app.
 */
public class ToastHelper {

    public static void show(Context context, String message) {
        // Null context or message shows nothing.
        if (context == null || message == null) return;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Tells the player the daily puzzle is waiting; shown once per daily. */
    public static void showReminderToast(Activity activity) {
        // The time is stored before the toast is shown, so the reminder counts as shown even if
        // the toast never appears.
        AppPreferences.setDailyChallengeReminderShown(System.currentTimeMillis());
        // The placeholder is replaced literally; with daily_hints_amount 3 the text "[amount]"
        // becomes "3".
        show(activity, ResourceUtils.getString(ResourceIds.dailyPuzzleReminder)
                .replace("[amount]", "" + Config.daily_hints_amount));
    }
}
