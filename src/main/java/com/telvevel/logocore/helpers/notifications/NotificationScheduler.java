/*
 * Clears the posted pack replay reminder and asks NotificationsHelper to plan the daily reminders
 * again. Activities expose their instance through Provider.
 */
package com.telvevel.logocore.helpers.notifications;

import android.app.NotificationManager;
import android.content.Context;

import com.telvevel.logocore.helpers.NotificationsHelper;

/**
 * Keeps the local notifications in step with play: a finished pack clears its replay reminder
 * from the notification shade, and the daily puzzle reminders are planned again from the current
 * game state.
 */
public class NotificationScheduler {

    /** Id NotificationPublisher posts pack replay reminders under. */
    private static final int PACK_REPLAY_NOTIFICATION_ID = 31001;

    /**
     * Implemented by the activity that owns the scheduler.
     */
    public interface Provider {
        /**
         * Returns the scheduler owned by the implementing activity.
         */
        NotificationScheduler getNotificationScheduler();
    }

    private final Context context;
    private final NotificationsHelper notificationsHelper;

    public NotificationScheduler(Context context, NotificationsHelper notificationsHelper) {
        // The application context is kept, so the scheduler can outlive the activity that created
        // it.
        this.context = context.getApplicationContext();
        this.notificationsHelper = notificationsHelper;
    }

    /** Removes a pack replay reminder that is still shown. */
    public void cancelPackNotifications() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id only, so any of this app's notifications posted under that id without a
        // tag is removed.
        manager.cancel(PACK_REPLAY_NOTIFICATION_ID);
    }

    /** Cancels and schedules the daily puzzle reminders again (NotificationsHelper.reschedule). */
    public void rescheduleNotifications() {
        notificationsHelper.reschedule();
    }
}
