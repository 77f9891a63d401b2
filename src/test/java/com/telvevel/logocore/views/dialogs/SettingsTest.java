/*
 * Exercises the settings dialog opened from the main menu. It checks that the sound, notification
 * and language rows are saved and survive reopening and a new start. It checks that the link rows
 * start their intents or dialogs. It also checks that the two-step game reset wipes solved
 * progress and relaunches the app through SplashActivity. The small static helpers open the
 * dialog, read row texts and find shown fragments. A @Before hook clears QueuedDialog's static
 * state and an @After hook undoes RxJava scheduler overrides, because both would otherwise leak
 * between tests in the same JVM.
 */
package com.telvevel.logocore.views.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.SplashActivity;
import com.telvevel.logocore.views.StartTest;

import app.rate.RateDialogFragment;
import app.resources.IdRes;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings dialog from the main menu's settings button: its rows, and the game reset. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * QueuedDialog keeps the dialog it shows in a static field until that dialog is dismissed; the
     * activities of earlier tests in this JVM are never destroyed, so one of their dialogs may still
     * hold the slot.
     */
    @Before
    public void freeTheDialogQueue() throws Exception {
        // The fields are private and static, so reflection reads and writes them with a null
        // receiver: current is set to null and the pending list is emptied.
        Field current = QueuedDialog.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(null, null);
        Field pending = QueuedDialog.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
    }

    @After
    public void resetRx() {
        // Removes the trampoline IO scheduler installed by the reset test, so later tests run
        // their IO work on the normal scheduler again.
        RxJavaPlugins.reset();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsDialog openSettings(FragmentActivity main) {
        // The menu's buttons ignore a second tap within a second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        main.findViewById(IdRes.settings_btn).performClick();
        idle();
        // The dialog is found by its fragment tag; the assertion fails the test at once if the tap
        // did not show it.
        SettingsDialog settings = (SettingsDialog) main.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        assertNotNull(settings);
        return settings;
    }

    static String text(SettingsDialog settings, int id) {
        return ((TextView) settings.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the first fragment of the type in the fragment manager's list, or null when none is
     * attached.
     */
    static <T> T shown(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test
    public void rowsChangeTheirSettingAndKeepItAfterReopening() {
        MainActivity main = StartTest.startFromLauncher();
        SettingsDialog settings = openSettings(main);
        assertEquals("Sound: on", text(settings, IdRes.sound_fx_text));
        assertEquals("Notifications: on", text(settings, IdRes.notifications_text));
        settings.getView().findViewById(IdRes.sound_fx_button).performClick();
        settings.getView().findViewById(IdRes.notifications_button).performClick();
        assertEquals("Sound: off", text(settings, IdRes.sound_fx_text));
        assertEquals("Notifications: off", text(settings, IdRes.notifications_text));
        // Stored: the alarm receiver now drops reminders.
        assertFalse(Config.hasNotifications(main));
        // Closing and reopening the dialog makes the next assertions read the saved values rather
        // than the labels just updated.
        settings.getView().findViewById(IdRes.close_button).performClick();
        idle();

        settings = openSettings(main);
        assertEquals("Sound: off", text(settings, IdRes.sound_fx_text));
        assertEquals("Notifications: off", text(settings, IdRes.notifications_text));

        // Language: picking Deutsch switches the app to it; in a new start the spinner still shows it.
        Spinner languages = settings.getView().findViewById(IdRes.languages_spinner);
        assertEquals(View.VISIBLE, languages.getVisibility());
        assertEquals("English", ((LanguageHelper.Language) languages.getSelectedItem()).getName());
        // Index 0 is English, the selection shown at first; index 1 is the entry that sets the
        // language to "de".
        languages.setSelection(1);
        idle();
        assertEquals("de", LanguageHelper.getLanguage());
        // A fresh launch shows that the choice was saved: both the language and the earlier sound
        // setting are read back.
        main = StartTest.startFromLauncher();
        settings = openSettings(main);
        assertEquals("Sound: off", text(settings, IdRes.sound_fx_text));
        languages = settings.getView().findViewById(IdRes.languages_spinner);
        assertEquals("Deutsch", ((LanguageHelper.Language) languages.getSelectedItem()).getName());
    }

    @Test
    public void rowsOpenTheirScreens() {
        MainActivity main = StartTest.startFromLauncher();
        SettingsDialog settings = openSettings(main);
        View root = settings.getView();

        root.findViewById(IdRes.problem_report_button).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the fixed prefix of the subject is checked, since the rest of it varies.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Problem Report - "));

        root.findViewById(IdRes.twitter_button).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString()
                .startsWith("https://twitter.com/intent/follow?screen_name="));

        root.findViewById(IdRes.facebook_page_button).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("fb://page/"));

        root.findViewById(IdRes.contact_support_button).performClick();
        idle();
        AchievementDialog support = shown(main, AchievementDialog.class);
        assertEquals("Questions or problems? Write to us at support@example.com.",
                ((TextView) support.getView().findViewById(IdRes.dialog_message)).getText().toString());
        // The support dialog is dismissed before the privacy row is tapped, so that shown() then
        // finds the privacy dialog rather than the support one.
        support.getView().findViewById(IdRes.dialog_ok_button).performClick();
        idle();
        root.findViewById(IdRes.privacy_policy_button).performClick();
        idle();
        assertEquals("Privacy policy", ((TextView) shown(main, AchievementDialog.class).getView()
                .findViewById(IdRes.dialog_title)).getText().toString());

        root.findViewById(IdRes.rate_us_button).performClick();
        idle();
        assertNotNull(shown(main, RateDialogFragment.class));
    }

    /**
     * Collects, in depth-first order, the text of every view with the packTypeProgress id, whether
     * or not it is visible, and appends it to out.
     */
    static List<String> typeProgress(View view, List<String> out) {
        if (view.getId() == IdRes.packTypeProgress) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) typeProgress(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static List<String> packTypesShown(MainActivity main) {
        // Opens the play screen from the main menu; the caller has to go back to the menu before
        // the next settings tap.
        main.findViewById(IdRes.primary_play_btn).performClick();
        idle();
        return typeProgress(main.findViewById(IdRes.fragment_container), new ArrayList<>());
    }

    @Test
    public void resetAfterTwoConfirmationsWipesTheProgress() {
        // With the trampoline scheduler, work scheduled on the IO scheduler runs on the calling
        // thread, so the reset's storage work is done before idle() returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        MainActivity main = StartTest.startFromLauncher();
        Logo logo = Game.logos.getLogo(101);
        // Records a correct answer for logo 101 in its own pack, so the first pack type starts at
        // "1/".
        Game.answers.processAnswer(logo, Game.packs.getPack(logo.getPid()), null, logo.getName(), null);
        List<String> before = packTypesShown(main);
        assertTrue(before.toString(), before.get(0).startsWith("1/"));
        // Returns to the main menu, where the settings button lives.
        main.onBackPressed();
        idle();

        SettingsDialog settings = openSettings(main);
        settings.getView().findViewById(IdRes.reset_game_button).performClick();
        idle();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reset game", shadowOf(first).getTitle().toString());
        // The reset asks twice; each positive button leads to the next step, and only the second
        // one wipes the progress.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you really sure?", shadowOf(second).getTitle().toString());
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The app restarts from its launcher intent; the pack list shows nothing solved.
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Robolectric does not launch started activities, so the relaunch is rebuilt by hand:
        // SplashActivity from the restart intent, then MainActivity from the intent the splash
        // started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        idle();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        idle();
        List<String> after = packTypesShown(main);
        // The same number of pack types must appear after the reset.
        assertEquals(before.size(), after.size());
        // The pattern matches a count that starts with a nonzero digit: "1/50" or "12/50" fail the
        // test, while "0/50" passes.
        for (String progress : after) assertTrue(after.toString(), !progress.matches("[1-9]\\d*/.*"));
    }
}
