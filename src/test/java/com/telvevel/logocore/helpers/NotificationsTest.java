/*
 * Follows local notifications from the point they are scheduled to the tap that opens the app, in
 * multiple choice mode. The helpers work as a chain. openFirstPack goes from the launcher to pack
 * 1. playFirstPack answers its three logos, one of them wrongly. alarm finds a scheduled alarm by
 * its PendingIntent request code. tap builds the activity a notification would open. The number of
 * logos solved beforehand decides which reminders exist: with none the daily ones are absent, and
 * with ten they are scheduled.
 */
package com.telvevel.logocore.helpers;

import com.telvevel.logocore.TestSettings;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.DailyTest;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;
import com.telvevel.logocore.views.dialogs.DailyPuzzleDialog;

import app.resources.IdRes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local notifications: the pack replay reminder from scheduling to the tap that opens the app. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void multipleChoice() throws Exception {
        // The settings stay in force for every test in the class, and clearSettings puts the old
        // property back afterwards.
        TestSettings.use("mc-settings", "{\"multiple_choice_mode\": true}");
    }

    @AfterClass
    public static void clearSettings() {
        TestSettings.restore();
    }

    /**
     * Searches depth first for the visible answer_option_text view whose text equals the given
     * text. It returns the first match in child order, or null. The view is cast to TextView only
     * after its id matches, and an invisible parent hides its whole subtree from the search.
     */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == IdRes.answer_option_text && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    static void answer(MainActivity main, String option) {
        // The search starts at fragment_container, so option texts elsewhere on the screen are
        // ignored. A missing option fails the test, with the option text as the message.
        View button = find(main.findViewById(IdRes.fragment_container), option);
        assertNotNull(option, button);
        button.performClick();
        // idleFor advances the main looper clock by five seconds, so work the app delayed after an
        // answer, such as moving to the next logo, runs before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
    }

    /** Opens pack 1 (Acme, Globex, Initech) in multiple choice. */
    static MainActivity openFirstPack(int solvedBefore) {
        MainActivity main = StartTest.startFromLauncher();
        // Solved logos are added to the user before any navigation, so the unlock state is already
        // set when the pack ends.
        for (int i = 0; i < solvedBefore; i++) User.getInstance().addSolvedLogo();
        main.findViewById(IdRes.primary_play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(IdRes.lastPlayedType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView packs = main.findViewById(IdRes.packs_list);
        // Clicks the first visible row, at position 0 with id 0, which is pack 1.
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Plays pack 1 to its end with one wrong answer. */
    static MainActivity playFirstPack(int solvedBefore) {
        MainActivity main = openFirstPack(solvedBefore);
        // Arco is the wrong answer to the first logo. The two correct answers after it finish the
        // pack.
        answer(main, "Arco");
        answer(main, "Globex");
        answer(main, "Initech");
        return main;
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries this request code, or null
     * when none does.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(MainActivity main, int requestCode) {
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        return null;
    }

    /** Opens the activity a notification's tap starts, as the launcher would. */
    static MainActivity tap(Notification notification) {
        // A PendingIntent can hold several intents. The last saved one is the activity that ends
        // up on top, so that is the one opened here.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = tapped[tapped.length - 1];
        // Multiplayer is on in this game, so the tap goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from that intent, and the looper is then idled so that how
        // MainActivity handles the intent's extras has taken effect before the caller looks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void finishedPackSchedulesItsReplayReminderWhichPostsAndOpensTheApp() {
        MainActivity main = playFirstPack(0);
        // The alarm is looked up by request code 31001 + 1, but the notification it posts is
        // looked up below under id 31001.
        ShadowAlarmManager.ScheduledAlarm replay = alarm(main, 31001 + 1);
        assertNotNull(replay);
        // Integer division truncates to whole minutes. An alarm 3.5 hours ahead is 12,600,000 ms,
        // which gives 210 and falls inside 180 to 240.
        long minutes = (replay.triggerAtTime - System.currentTimeMillis()) / 60000L;
        assertTrue("" + minutes, minutes >= 3 * 60 && minutes <= 4 * 60);
        // The daily puzzle is still locked: no daily reminders.
        assertNull(alarm(main, 21003));

        // The alarm fires: the receiver posts the reminder; a tap opens the main menu.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(replay);
        // The receiver's work lands on the main looper, so it must be idled before the
        // notification can be posted.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(31001);
        assertNotNull(notification);
        String title = shadowOf(notification).getContentTitle().toString();
        assertTrue(title, title.contains(Game.packs.getPack(1).getName()));
        MainActivity opened = tap(notification);
        // The MainFragment tag is what shows that the tap opened the main menu.
        assertNotNull(opened.getSupportFragmentManager().findFragmentByTag("MainFragment"));
    }

    @Test
    public void dailyRemindersAreScheduledOnceUnlockedAndTheirTapOpensThePuzzle() {
        MainActivity main = playFirstPack(10);
        ShadowAlarmManager.ScheduledAlarm logo = alarm(main, 21003);
        ShadowAlarmManager.ScheduledAlarm hint = alarm(main, 21004);
        assertNotNull(logo);
        assertNotNull(hint);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(logo.triggerAtTime);
        // Calendar.getInstance uses the default time zone, so the hour is local time: the first
        // alarm falls between 11 and 14 inclusive, the second at exactly 19.
        assertTrue(at.toString(), at.get(Calendar.HOUR_OF_DAY) >= 11 && at.get(Calendar.HOUR_OF_DAY) <= 14);
        at.setTimeInMillis(hint.triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        // Today's puzzle (Dunder) is unsolved: it is tomorrow's too.
        Intent fired = shadowOf(hint.operation).getSavedIntent();
        assertEquals("Daily Puzzle hint: D _ _ D _ _", fired.getStringExtra("notification_content"));

        // The notification this alarm posts opens the app on today's daily puzzle.
        Notification notification = NotificationPublisher.buildNotification(main, fired, 21004,
                new NotificationCompat.Builder(main, "defailt_channel_id"));
        MainActivity opened = tap(notification);
        DailyPuzzleDialog dialog = DailyTest.dailyDialog(opened);
        assertNotNull(dialog);
        // Today's hint reminder (set before 19:00) goes with the solve; tomorrow brings the next puzzle (Bluth).
        ((NotificationsHelper.HasNotificationsHelper) opened).getNotificationsHelper().scheduleDailyHint(0, Game.daily_puzzle.getCurrentDaily());
        assertNotNull(alarm(opened, 21002));
        ((EditText) dialog.getView().findViewById(IdRes.daily_answer_input)).setText("Dunder");
        dialog.getView().findViewById(IdRes.dialog_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The solve has cancelled alarm 21002 and rescheduled 21004 with the next puzzle's hint
        // text.
        assertNull(alarm(opened, 21002));
        fired = shadowOf(alarm(opened, 21004).operation).getSavedIntent();
        assertEquals("Daily Puzzle hint: B _ _ T _", fired.getStringExtra("notification_content"));
    }

    @Test
    public void dailyRemindersAreCancelledOnceTheDailyPuzzleIsTurnedOff() {
        MainActivity main = openFirstPack(10);
        answer(main, "Arco");
        assertNotNull(alarm(main, 21003));
        assertNotNull(alarm(main, 21008));
        // Only the static flag changes. The test expects the next answer, and not the change
        // itself, to cancel both alarms.
        Config.daily_puzzle_enabled = false; // as a fetched remote config turns it off
        answer(main, "Globex");
        assertNull(alarm(main, 21003));
        assertNull(alarm(main, 21008));
    }
}
