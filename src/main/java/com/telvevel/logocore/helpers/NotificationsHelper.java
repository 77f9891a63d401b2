/*
 * Schedules and cancels local notification alarms for the daily puzzle and for pack replays, shows
 * immediate multiplayer notifications, and acts on a notification that launched the activity. An
 * activity creates the helper and calls handleLaunch, which stores the application context that
 * the instance alarm methods use. On a fresh launch, handleLaunch reads the notification extras to
 * award hints, open the daily puzzle and log an analytics event. Alarms are broadcasts to
 * NotificationPublisher, keyed by request code. Cancelling rebuilds a PendingIntent from the same
 * code, so the scheduling and cancelling code formulas must stay in step.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.hints.Hint;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.helpers.share.analytics.AbTestListener;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.models.viewModels.DailyPuzzleViewModel;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import app.core.resources.AppContextHolder;
import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationsHelper {
    /**
     * Gates the verbose Log.d output only; errors are logged regardless.
     */
    public static final boolean debug = Config.is_debug;
    private Activity activity;
    /**
     * Null until handleLaunch runs, so cancelDaily, scheduleDailyLogo, scheduleDailyHint,
     * reschedule and scheduleReplayReminder all need handleLaunch called first.
     */
    private Context appContext;

    private final static String TAG = "NotificationsHelper";

    /**
     * Implemented by an activity that exposes its helper to other code.
     */
    public interface HasNotificationsHelper {
        NotificationsHelper getNotificationsHelper();
    }

    public NotificationsHelper(Activity activity) {
        this.activity = activity;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Empty; handleLaunch's worker thread calls it when the daily puzzle is locked, so that branch
     * currently does nothing.
     */
    public void onPause() {
    }

    /**
     * Returns null when the activity doesn't hold a HintManager, so callers must check before use.
     */
    private HintManager getHintManager() {
        if (activity instanceof HintManager.HintManagerHolder) {
            return ((HintManager.HintManagerHolder) activity).getHintManager();
        }
        return null;
    }

    /**
     * Sets a hint alarm for today, plus a logo alarm and a hint alarm for each upcoming daily;
     * today's logo alarm is never set here.
     */
    private void scheduleDailyNotifications() {
        if (!Game.daily_puzzle.isDailyUnlocked()) {
            if (debug) Log.d(TAG, "Daily Puzzle is disabled or has not been unlocked by the user!");
            return;
        }

        // Today's hint alarm fires at 19:xx, so it is only set before 19:00, while that time is
        // still ahead rather than already past.
        if (Game.daily_puzzle.isDailyAvailable() && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 19) {
            scheduleDailyHint(0, Game.daily_puzzle.getCurrentDaily());
        }

        // List index i-1 maps to day offset i, so the first upcoming logo lands on tomorrow. With
        // three logos, days 1 to 3 get request codes 21003 to 21008.
        ArrayList<Logo> nextDailys = Game.daily_puzzle.getNextDaily(Config.daily_puzzle_notification_days);
        for (int i = 1; i < nextDailys.size() + 1; i++) {
            Logo logo = nextDailys.get(i - 1);
            scheduleDailyLogo(i, logo);
            scheduleDailyHint(i, logo);
        }
    }

    /**
     * A notification_id of 0 (the default when the extra is absent) means the launch wasn't from a
     * notification and nothing happens. The activity must be a FragmentActivity and an
     * AbTestListener.InterstitialScreen, and a MainActivity for id 21001, or the casts throw.
     */
    private void handleNotificationIntent(Intent intent) {
        if (debug) Log.d(TAG, "INTENT EXTRAS: " + intent.getExtras());
        // Opened through SplashActivity, the notification's intent is nested one level deeper.
        if (intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);

        int notificationId = intent.getIntExtra("notification_id", 0);
        int notificationDay = intent.getIntExtra("notification_day", 0);

        if (notificationId > 0) {
            // Default analytics label, for example "20002 - Day 0"; the daily and replay branches
            // overwrite it.
            String trackingLabel = notificationId + " - Day " + notificationDay;

            if (notificationId == 20001 || notificationId == 20005) {
                HintManager hintManager = getHintManager();
                if (hintManager != null) {
                    // Hint 30 is redeemed only if the manager has it; otherwise the open is still
                    // tracked, but nothing is awarded.
                    if (hintManager.getHints().containsKey(30)) {
                        Hint hint = hintManager.getHint(30);
                        hint.handleClick();
                        AchievementDialogs.showHintsAwarded(((FragmentActivity) activity).getSupportFragmentManager(), hint.getAmount());
                    }
                }
            } else if (notificationId == 20002 || notificationId == 20003) {
                // 20002 awards 25 hints and 20003 awards 30, and the dialog shows the same amount.
                int amount = notificationId == 20002 ? 25 : 30;
                FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
                User.getInstance().awardHints(amount);
                AchievementDialogs.showHintsAwarded(fragmentManager, amount);
            } else if (notificationId == 20004) {
                // No action for this notification type
            } else if (notificationId == 21001) {
                // Deep links into daily puzzle
                Config.interstitial_ad_load_delay = 0;
                FragmentManager fragmentManager = ((MainActivity) activity).getSupportFragmentManager();
                AchievementDialogs.showDailyPuzzle(fragmentManager);

                // The daily bundle always carries id 21001, so this flag and the day tell the logo
                // and hint alarms apart, for example "Daily Challenge - Day 2 (Free Letters)".
                if (intent.getBooleanExtra("notification_daily_assist", false)) {
                    trackingLabel = "Daily Challenge - Day " + notificationDay + " (Free Letters)";
                } else {
                    trackingLabel = "Daily Challenge - Day " + notificationDay;
                }
            } else if (notificationId == 31001) {
                trackingLabel = "Pack Replay";
            }

            ((AbTestListener.InterstitialScreen) activity).getAnalytics().trackEvent("notification_open_local", "notification", trackingLabel);
        }
    }

    /**
     * Checking that savedInstanceState is null keeps a recreated activity, such as after rotation,
     * from handling the same notification intent again and awarding hints twice.
     */
    public void handleLaunch(Bundle savedInstanceState, Intent intent) {
        try {
            appContext = activity.getApplicationContext();

            if (savedInstanceState == null && intent != null) {
                handleNotificationIntent(intent);
            }

            // Alarm scheduling runs on a new thread; the surrounding catch only covers exceptions
            // thrown on the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (Game.daily_puzzle.isDailyUnlocked()) {
                        scheduleDailyNotifications();
                    } else {
                        onPause();
                    }
                }
            }).start();
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Cancelling first clears days that the new pass won't set again, such as today's hint after
     * 19:00, before the fresh alarms are registered.
     */
    public void reschedule() {
        try {
            cancelDaily();
            scheduleDailyNotifications();
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Re-registers without cancelling; AlarmManager replaces an alarm whose PendingIntent matches
     * the same request code, so existing days are overwritten rather than duplicated.
     */
    public void refreshDailySchedule() {
        try {
            scheduleDailyNotifications();
        } catch (SecurityException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Fills the title and text templates' placeholders, then sets a broadcast for day offset
     * `days` at a random minute from 11:00 to 14:00.
     */
    public void scheduleDailyLogo(int days, Logo logo) {
        String title = ResourceUtils.getString(ResourceIds.dailyLogoTitle).replace("[daily_puzzle]", ResourceUtils.getString(ResourceIds.dailyPuzzleName))
                .replace("[num_daily_hints]", Config.daily_hints_amount + "");

        String contentText = ResourceUtils.getString(ResourceIds.dailyLogoContent).replace("[daily_puzzle]", ResourceUtils.getString(ResourceIds.dailyPuzzleName))
                .replace("[object]", ResourceUtils.getString(ResourceIds.dailyPuzzleObject))
                .replace("[num_daily_hints]", Config.daily_hints_amount + "");

        String bigText = ResourceUtils.getString(ResourceIds.dailyLogoBigContent).replace("[daily_puzzle]", ResourceUtils.getString(ResourceIds.dailyPuzzleName))
                .replace("[object]", ResourceUtils.getString(ResourceIds.dailyPuzzleObject))
                .replace("[num_daily_hints]", Config.daily_hints_amount + "");

        int requestCode = dailyRequestCode(days, false);
        long millis = computeAlarmTime(days, false);
        Bundle extras = buildDailyBundle(days, false, title, contentText, bigText, logo.getImageUrl());

        scheduleBundle(extras, millis, requestCode);
    }

    /**
     * A bare intent matches the scheduled ones because PendingIntent matching ignores extras. For
     * days 0 to N this covers codes 21001 to 21002+2N, for example 21001 to 21008 when N is 3.
     */
    public void cancelDaily() {
        Intent alarmIntent = new Intent(appContext, NotificationPublisher.class);
        AlarmManager manager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // The logo and hint alarms of every day scheduleDailyNotifications sets.
        for (int days = 0; days <= Config.daily_puzzle_notification_days; days++) {
            manager.cancel(PendingIntent.getBroadcast(appContext, dailyRequestCode(days, false), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            manager.cancel(PendingIntent.getBroadcast(appContext, dailyRequestCode(days, true), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * `millis` is an absolute wall-clock time chosen by the caller. Each pack gets its own code,
     * so a later call for the same pack replaces that pack's earlier alarm.
     */
    public void scheduleReplayReminder(int packIndex, String packName, long millis) {
        int requestCode = replayRequestCode(packIndex);
        Bundle extras = buildReplayBundle(packName);

        scheduleBundle(extras, millis, requestCode);
    }

    /**
     * Static and based on AppContextHolder, so it works without an instance or handleLaunch; it
     * builds the same code that scheduleReplayReminder used.
     */
    public static void cancelNotification(int packIndex) {
        final AlarmManager manager = (AlarmManager) AppContextHolder.getContext().getSystemService(Context.ALARM_SERVICE);
        final Intent alarmIntent = new Intent(AppContextHolder.getContext(), NotificationPublisher.class);
        int requestCode = replayRequestCode(packIndex);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppContextHolder.getContext(), requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }

    private static int replayRequestCode(int packIndex) {
        return 31001 + packIndex;
    }

    /**
     * Same flow as scheduleDailyLogo, but the text carries the logo's free letters and the alarm
     * lands at 19:xx.
     */
    public void scheduleDailyHint(int days, Logo logo) {
        String freeLetters = DailyPuzzleViewModel.getLogoFreeLettersUnderscored(logo);

        String title = ResourceUtils.getString(ResourceIds.dailyHintTitle);
        String contentText = ResourceUtils.getString(ResourceIds.dailyHintContent)
                .replace("[daily_puzzle]", ResourceUtils.getString(ResourceIds.dailyPuzzleName))
                .replace("[hint]", freeLetters + "");

        String bigText = ResourceUtils.getString(ResourceIds.dailyHintBigContent)
                .replace("[daily_puzzle]", ResourceUtils.getString(ResourceIds.dailyPuzzleName))
                .replace("[hint]", freeLetters);

        int requestCode = dailyRequestCode(days, true);
        long millis = computeAlarmTime(days, true);
        Bundle extras = buildDailyBundle(days, true, title, contentText, bigText, logo.getImageUrl());

        scheduleBundle(extras, millis, requestCode);
    }

    /**
     * Shows the notification at once through the publisher rather than setting an alarm, using the
     * opponent-joined content (id 61001).
     */
    public static void scheduleMatchInvite(Context context, MatchInviteObject match) {
        Intent inviteIntent = buildMatchInviteIntent(match);
        NotificationPublisher.showNotification(context, inviteIntent);
    }

    /**
     * Each day owns two consecutive codes: the logo alarm takes the even offset and the hint alarm
     * the odd one. For example, day 2's hint is 21001+4+1 = 21006.
     */
    private int dailyRequestCode(int days, boolean should_add_free_letters) {
        return 21001 + (days * 2) + (should_add_free_letters ? 1 : 0);
    }

    private long computeAlarmTime(int days, boolean should_add_free_letters) {
        // Despite the name, this is an hour value in [11, 14). For example, 12.5 gives 12 hours
        // and round(30.0) = 30 minutes, so 12:30.
        double exactMinutes = 11.0 + (3.0 * Math.random());
        int hours = (int) Math.floor(exactMinutes);
        // It can round up to 60, such as 13.995 giving round(59.7) = 60; the lenient Calendar
        // carries that into the next hour, so the latest time is 14:00.
        int minutes = (int) Math.round(60.0 * (exactMinutes - hours));

        if (should_add_free_letters) {
            // Only the hour is forced for hint alarms; the random minute stays, so they fall
            // between 19:00 and 20:00.
            hours = 19;
        }

        Calendar notificationTime = Calendar.getInstance();
        notificationTime.set(Calendar.MILLISECOND, 0);
        notificationTime.set(Calendar.SECOND, 0);
        notificationTime.set(Calendar.MINUTE, minutes);
        notificationTime.set(Calendar.HOUR_OF_DAY, hours);
        // The day offset is added after the clock time is set, so 0 means today at that time and 1
        // means tomorrow.
        notificationTime.add(Calendar.DAY_OF_YEAR, days);

        return notificationTime.getTimeInMillis();
    }

    /**
     * The id is always 21001 whatever the request code; the day and assist flag are what
     * distinguish one daily alarm from another.
     */
    private Bundle buildDailyBundle(int days, boolean should_add_free_letters, String title, String content, String details, String image) {
        Bundle alarm = new Bundle();
        alarm.putInt("notification_id", 21001);
        alarm.putInt("notification_day", days);
        alarm.putBoolean("notification_daily_assist", should_add_free_letters);
        alarm.putString("notification_title", title);
        alarm.putString("notification_content", content);
        alarm.putString("notification_big_content", details);
        alarm.putString("notification_image_url", image);
        return alarm;
    }

    private Bundle buildReplayBundle(String packName) {
        // Formats packName into the title template using US locale rules.
        String title = String.format(Locale.US, ResourceUtils.getString(ResourceIds.packReplayTitle), packName);
        String content = ResourceUtils.getString(ResourceIds.packReplayContent);

        Bundle alarm = new Bundle();
        alarm.putInt("notification_id", 31001);
        alarm.putString("notification_title", title);
        alarm.putString("notification_content", content);
        return alarm;
    }

    private void scheduleBundle(Bundle alarm, long millis, int requestCode) {
        scheduleAlarm(appContext, alarm, millis, requestCode);
    }

    /**
     * Stores the request code as an extra too, so the receiving side can read it. RTC alarms don't
     * wake a sleeping device; they are delivered when it next wakes.
     */
    private static void scheduleAlarm(Context context, Bundle parameters, long millis, int requestCode) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, NotificationPublisher.class);
        alarmIntent.putExtras(parameters);
        alarmIntent.putExtra("notification_request_code", requestCode);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On KitKat and older, set is used instead of setExact.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC, millis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, millis, pendingIntent);
        }

        Logger.debug(TAG, "Schedule " + requestCode + " | Date:" + new Date(millis) + " | Millis:" + millis);
    }

    /**
     * Uses the friend-invite content (id 41001) with the creator's picture, unlike
     * scheduleMatchInvite, which uses the opponent-joined content.
     */
    public static void showMatchInvite(Context context, MatchInviteObject match) {
        Intent inviteIntent = buildFriendInviteIntent(match);
        NotificationPublisher.showNotification(context, inviteIntent);
    }

    public static void showMatchCancel(Context context, MatchCancelObject match) {
        Intent inviteIntent = buildMatchCancelIntent(match);
        NotificationPublisher.showNotification(context, inviteIntent);
    }

    public static void showMatchFinished(Context context, MatchFinishedObject match) {
        Intent matchFinishedIntent = buildMatchFinishedIntent(match);
        NotificationPublisher.showNotification(context, matchFinishedIntent);
    }

    /**
     * The Intent only carries extras for NotificationPublisher.showNotification; the invite object
     * itself rides under notification_data.
     */
    private static Intent buildMatchInviteIntent(MatchInviteObject invite) {
        MPPlayer creator = invite.getCreator();
        String title = String.format(ResourceUtils.getString(ResourceIds.opponentJoinedTitle), creator.getName());
        String desc = ResourceUtils.getString(ResourceIds.opponentJoinedContent);

        Intent extras = new Intent();
        extras.putExtra("notification_id", 61001);
        extras.putExtra("notification_title", title);
        extras.putExtra("notification_content", desc);
        extras.putExtra("notification_image_url", "");
        extras.putExtra("notification_type", "notification.opponent_joined");
        extras.putExtra("notification_data", invite);

        return extras;
    }

    /**
     * The creator's name fills both the title and the content templates.
     */
    private static Intent buildFriendInviteIntent(MatchInviteObject invite) {
        MPPlayer creator = invite.getCreator();
        String title = String.format(ResourceUtils.getString(ResourceIds.friendInviteTitle), creator.getName());
        String desc = String.format(ResourceUtils.getString(ResourceIds.friendInviteContent), creator.getName());

        Intent extras = new Intent();
        extras.putExtra("notification_id", 41001);
        extras.putExtra("notification_title", title);
        extras.putExtra("notification_content", desc);
        extras.putExtra("notification_image_url", creator.getPicture());
        extras.putExtra("notification_type", "notification.friend_invite");
        extras.putExtra("notification_data", invite);

        return extras;
    }

    /**
     * The cancelling player's name goes into the content, while the title is the fixed template.
     */
    private static Intent buildMatchCancelIntent(MatchCancelObject match) {
        String title = ResourceUtils.getString(ResourceIds.matchCancelledTitle);
        String desc = String.format(ResourceUtils.getString(ResourceIds.matchCancelledContent), match.getPlayer().getName());

        Intent extras = new Intent();
        extras.putExtra("notification_id", 71001);
        extras.putExtra("notification_title", title);
        extras.putExtra("notification_content", desc);
        extras.putExtra("notification_image_url", "");
        extras.putExtra("notification_type", "notification.match_cancelled");
        extras.putExtra("notification_data", match);

        return extras;
    }

    /**
     * Returns the first player whose id differs from the current user's, or "" when the list is
     * empty or holds only the user.
     */
    private static String opponentName(MatchFinishedObject match) {
        User user = User.getInstance();
        for (MPPlayer opponent : match.getOpponentMatch().getOpponents()) {
            if (!user.getId().equals(opponent.getId())) {
                // player is the opponent
                return opponent.getName();
            }
        }
        return "";
    }

    private static Intent buildMatchFinishedIntent(MatchFinishedObject match) {
        String opponentName = opponentName(match);
        // An empty name is only logged; the notification is still built with the empty string in
        // the content.
        if(TextUtils.isEmpty(opponentName)) {
            Logger.error(TAG, "Opponent data is not present in matchFinishedNotification!");
        }
        String userResultMessage = match.getUserGameResultMessage();
        String opponentResultMessage = match.getOpponentGameResultMessage();

        // The user's own result message goes into the title, and the opponent's name and result go
        // into the content.
        String title = String.format(ResourceUtils.getString(ResourceIds.matchFinishedTitle),
                userResultMessage);
        String desc = String.format(ResourceUtils.getString(ResourceIds.matchFinishedContent),
                opponentName, opponentResultMessage);

        Intent extras = new Intent();
        extras.putExtra("notification_id", 51001);
        extras.putExtra("notification_title", title);
        extras.putExtra("notification_content", desc);
        extras.putExtra("notification_image_url", "");
        extras.putExtra("notification_type", "notification.match_finished");
        extras.putExtra("notification_data", match);

        return extras;
    }
}
