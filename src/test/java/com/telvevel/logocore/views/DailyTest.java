/*
 * Walks the daily button on the main menu through its states in one run: locked by solve count,
 * available with its reward, and locked by time after a solve. It reuses GuessTest's package-level
 * helpers to open pack 1 and type an answer, and it returns to the menu with backToMenu so that
 * the status text is read after the menu has refreshed it. User.getInstance() supplies the solve
 * count and the hint total that the assertions compare.
 */
package com.telvevel.logocore.views;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.dialogs.DailyPuzzleDialog;

import app.resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily puzzle on the main menu: locked by solve count, available, solved and locked by time. */
@RunWith(RobolectricTestRunner.class)
public class DailyTest {

    /**
     * Returns the first DailyPuzzleDialog in the activity's manager, or null when none is there.
     */
    public static DailyPuzzleDialog dailyDialog(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof DailyPuzzleDialog) return (DailyPuzzleDialog) f;
        return null;
    }

    private static void backToMenu(MainActivity main) {
        // Presses back at most five times while PlayFragment is still present; the limit ends the
        // loop if back never leaves Play, and the 500 ms of idling lets each transition finish.
        for (int i = 0; i < 5 && main.getSupportFragmentManager().findFragmentByTag("PlayFragment") != null; i++) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void dailyButtonShowsItsThreeStatesAndOpensThePuzzle() {
        MainActivity main = StartTest.startFromLauncher();
        TextView status = main.findViewById(IdRes.daily_status_text);
        // Nothing solved: locked until 10 logos are solved; a tap toasts the reason.
        assertEquals("Solve 10 more logos to unlock", status.getText().toString());
        main.findViewById(IdRes.daily_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Solve 10 more logos to unlock the Daily Puzzle!", ShadowToast.getTextOfLatestToast());
        assertNull(dailyDialog(main));

        // One logo solved on the keyboard: back on the menu the status counts down.
        GuessTest.type(GuessTest.page(GuessTest.openPackOne(main), 0), "ACME");
        backToMenu(main);
        assertEquals("Solve 9 more logos to unlock", status.getText().toString());

        // Nine more solved: back on the menu it is available with its reward; a tap opens today's puzzle.
        for (int i = 0; i < 9; i++) User.getInstance().addSolvedLogo();
        // Opening a pack and coming back again is what makes the menu show the new state.
        GuessTest.openPackOne(main);
        backToMenu(main);
        assertEquals("Win 3 hints!", status.getText().toString());
        main.findViewById(IdRes.daily_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DailyPuzzleDialog dialog = dailyDialog(main);
        assertNotNull(dialog);
        assertEquals("D _ _ D _ _", ((TextView) dialog.getView().findViewById(IdRes.daily_letters_text)).getText().toString());

        // Solving it pays the reward and locks the button by time, with a live countdown.
        int hints = User.getInstance().getHints();
        ((EditText) dialog.getView().findViewById(IdRes.daily_answer_input)).setText("dunder");
        dialog.getView().findViewById(IdRes.dialog_ok_button).performClick();
        // Advancing the clock 300 ms lets the work that runs after the solve finish before the
        // hints are read.
        shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.MILLISECONDS);
        assertEquals(hints + 3, User.getInstance().getHints());
        String countdown = status.getText().toString();
        // hh:mm:ss until midnight; the hours (and minutes) drop off in the last hour (minute) of the day
        assertTrue(countdown, countdown.matches("(\\d\\d:){0,2}\\d\\d"));
        main.findViewById(IdRes.daily_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The next Daily Puzzle unlocks in "));
    }
}
