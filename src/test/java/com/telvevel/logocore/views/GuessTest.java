/*
 * Plays pack 1 through the UI, in keyboard mode or multiple choice mode, and checks the solved and
 * wrong states, paging, pack results, achievement dialogs, the tutorial overlay, the wiki screen,
 * likes and image credits. openPackOne starts the app and navigates to the logo pager, and the
 * other helpers read the pager's pages, keys, options and dialogs from there. Config flags are
 * static and are set after the app starts. The tests drive time with idle, which runs only tasks
 * that are already due, and idleFor, which moves the looper clock forward so that delayed page
 * turns and dialogs run. The package-level helpers are also used by DailyTest.
 */
package com.telvevel.logocore.views;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.adapters.LogoViewHolder;
import com.telvevel.logocore.views.dialogs.AchievementDialog;

import app.resources.DrawableRes;
import app.resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Guessing a logo: keyboard and multiple choice, solving a pack, achievements, tutorial, wiki. */
@RunWith(RobolectricTestRunner.class)
public class GuessTest {

    /**
     * Set by openPackOne(boolean) and replaced by tests that restart the app, so it always holds
     * the activity currently under test.
     */
    private MainActivity main;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Unlike idle, moves the main looper clock forward by ms and runs the delayed tasks that fall
     * due.
     */
    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Starts the app (in multiple choice mode or not) and opens Play, the Brands type and Pack 1. */
    private LogoPagerFragment openPackOne(boolean multipleChoice) {
        main = StartTest.startFromLauncher();
        // The mode is set after the start but before the pack opens, which is when it decides the
        // pack's layout.
        Config.multiple_choice_mode = multipleChoice;
        return openPackOne(main);
    }

    static LogoPagerFragment openPackOne(MainActivity main) {
        Fragment play = openPackList(main);
        ListView packs = play.getView().findViewById(IdRes.packs_list);
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        idle();
        FragmentManager child = play.getChildFragmentManager();
        // Only keyboard mode shows the logo grid first; without it the pack opens straight on the
        // pager.
        if (child.findFragmentByTag("LogosFragment") != null) {
            // keyboard mode: the logo grid, then the first logo
            GridView grid = play.getView().findViewById(IdRes.logos_grid);
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            idle();
        }
        // Null if the pager has not been added.
        return (LogoPagerFragment) child.findFragmentByTag("LogoPagerFragment");
    }

    /** Play, then the Brands type (pinned at the top): the pack list. */
    private static Fragment openPackList(MainActivity main) {
        main.findViewById(IdRes.primary_play_btn).performClick();
        idle();
        Fragment play = main.getSupportFragmentManager().findFragmentByTag("PlayFragment");
        play.getView().findViewById(IdRes.lastPlayedType).performClick();
        idle();
        return play;
    }

    static LogoViewHolder page(LogoPagerFragment pager, int position) {
        RecyclerView rv = pager.getView().findViewById(IdRes.logo_pager);
        // Returns null for a position that is not laid out, so only pages at or next to the shown
        // one can be read.
        return (LogoViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    private static int shownPage(LogoPagerFragment pager) {
        RecyclerView rv = pager.getView().findViewById(IdRes.logo_pager);
        // The page index the pager shows; -1 while no page is fully on screen.
        return ((androidx.recyclerview.widget.LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Taps the keys of the word on the page's keyboard (the looper is not idled). */
    static void type(LogoViewHolder page, String word) {
        // For each letter, clicks the first unused key with that letter; a letter with no free key
        // is skipped silently, so "ACME" needs free keys for A, C, M and E.
        for (char c : word.toCharArray()) {
            for (int i = 0; i < page.keyboardHelper.getKeyCount(); i++) {
                if (page.keyboardHelper.getKey(i).getLetter() == c && !page.keyboardHelper.getKey(i).isUsed()) {
                    page.keyboardHelper.getKey(i).getView().performClick();
                    break;
                }
            }
        }
    }

    private static AchievementDialog dialog(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            // isAdded skips dialogs that have already been dismissed.
            if (f instanceof AchievementDialog && f.isAdded()) return (AchievementDialog) f;
        }
        return null;
    }

    /**
     * Joins title and message as "title: message", which is the form the assertions compare
     * against.
     */
    private static String text(AchievementDialog d) {
        return ((TextView) d.getDialog().findViewById(IdRes.dialog_title)).getText() + ": "
                + ((TextView) d.getDialog().findViewById(IdRes.dialog_message)).getText();
    }

    private static void ok(AchievementDialog d) {
        d.getDialog().findViewById(IdRes.dialog_ok_button).performClick();
        idle();
    }

    private static boolean hasTutorialOverlay(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            // The tutorial overlay is recognised by its class being in the tourguide package.
            if (decor.getChildAt(i).getClass().getName().startsWith("tourguide.")) return true;
        }
        return false;
    }

    /** Pack 1 in keyboard mode: types ACME on the first logo and closes the solved dialog. */
    private LogoPagerFragment solveFirstLogoOnTheKeyboard() {
        LogoPagerFragment pager = openPackOne(false);
        type(page(pager, 0), "ACME");
        idle();
        AchievementDialog solved = dialog(pager.getChildFragmentManager());
        assertEquals("Correct!: Well done, you guessed it.", text(solved));
        ok(solved);
        // 500 ms lets the pager turn to the next page after the dialog closes.
        idleFor(500);
        return pager;
    }

    @Test
    public void rightAnswerOnTheKeyboardSolvesTheLogo() {
        LogoPagerFragment pager = solveFirstLogoOnTheKeyboard();
        assertEquals(1, shownPage(pager));
        // Back to the solved logo with the page's previous button.
        page(pager, 1).itemView.findViewById(IdRes.prev_button).performClick();
        idleFor(500);
        assertEquals(0, shownPage(pager));
        View solvedPage = page(pager, 0).itemView;
        assertEquals(View.VISIBLE, solvedPage.findViewById(IdRes.solved_layout).getVisibility());
        assertEquals(View.GONE, solvedPage.findViewById(IdRes.unsolved_layout).getVisibility());
        assertEquals("Acme", ((TextView) solvedPage.findViewById(IdRes.answer_view)).getText().toString());
        // Back on the logo grid the logo shows as solved.
        main.onBackPressed();
        idle();
        GridView grid = main.findViewById(IdRes.logos_grid);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(IdRes.logo_solved_mark).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(IdRes.logo_solved_mark).getVisibility());
    }

    @Test
    public void wrongAnswerOnTheKeyboardShakesTheLogoAndDoesNotSolveIt() {
        LogoPagerFragment pager = openPackOne(false);
        LogoViewHolder first = page(pager, 0);
        type(first, "YCLY");
        // Checked before idling, while the shake is still set on the image.
        assertNotNull(first.itemView.findViewById(IdRes.logo_image).getAnimation());
        idle();
        assertNull(dialog(pager.getChildFragmentManager()));
        assertEquals(View.VISIBLE, first.itemView.findViewById(IdRes.unsolved_layout).getVisibility());
        assertEquals(0, shownPage(pager));
    }

    private static TextView option(LogoViewHolder page, String answer) {
        // Only option rows that are laid out are searched; a missing answer fails the test.
        RecyclerView options = page.itemView.findViewById(IdRes.answers_recycler);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView o = options.getChildAt(i).findViewById(IdRes.answer_option_text);
            if (o.getText().toString().equals(answer)) return o;
        }
        throw new AssertionError("no option " + answer);
    }

    private static int background(TextView option) {
        // The drawable resource the option's background was created from, which tells the right
        // and wrong markings apart.
        return shadowOf(option.getBackground()).getCreatedFromResId();
    }

    private String progress(LogoPagerFragment pager) {
        // The progress text sits in the pager's parent fragment, not in the pager itself.
        return ((TextView) pager.getParentFragment().getView().findViewById(IdRes.progress_text)).getText().toString();
    }

    @Test
    public void multipleChoiceMarksRightAndWrongOptionsAndMovesOn() {
        LogoPagerFragment pager = openPackOne(true);
        assertEquals("1/3", progress(pager));
        option(page(pager, 0), "Acme").performClick();
        idle();
        assertEquals(DrawableRes.answer_option_correct, background(option(page(pager, 0), "Acme")));
        idleFor(1000);
        assertEquals(1, shownPage(pager));
        assertEquals("2/3", progress(pager));

        option(page(pager, 1), "Globus").performClick();
        idle();
        assertEquals(DrawableRes.answer_option_wrong, background(option(page(pager, 1), "Globus")));
        assertEquals(DrawableRes.answer_option_correct, background(option(page(pager, 1), "Globex")));
        idleFor(1000);
        // The wrong answer is still showing after 1000 ms and has moved on by 2000 ms.
        assertEquals(1, shownPage(pager)); // a wrong answer waits longer
        idleFor(1000);
        assertEquals(2, shownPage(pager));
        assertEquals("3/3", progress(pager));
    }

    @Test
    public void lastLogoOfAPackShowsThePackResultAndTheListShowsThePackCompleted() {
        LogoPagerFragment pager = openPackOne(true);
        option(page(pager, 0), "Acme").performClick();
        idleFor(1000);
        option(page(pager, 1), "Globus").performClick();
        // 2000 ms covers the longer wait after the wrong answer.
        idleFor(2000);
        option(page(pager, 2), "Initech").performClick();
        idleFor(1000);
        AchievementDialog result = dialog(main.getSupportFragmentManager());
        // Two of three right gives 66%, so the score is cut rather than rounded up.
        assertEquals("Pack 1: Your score: 66%", text(result));
        ok(result);
        // Not a perfect score: a replay reminder for pack 1 is set (request code 31001 + pid).
        boolean reminder = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Pack 1: 31001 + 1 = 31002.
            reminder |= alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == 31002;
        }
        assertTrue(reminder);

        // A restart shows that the result was stored, not just held on screen.
        main = StartTest.startFromLauncher();
        Fragment play = openPackList(main);
        View row = ((ListView) play.getView().findViewById(IdRes.packs_list)).getChildAt(0);
        assertEquals("66%", ((TextView) row.findViewById(IdRes.progress_text)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(IdRes.retakeButton).getVisibility());
        // The completion is announced once, not again after a later right answer.
        ok(dialog(main.getSupportFragmentManager())); // Pack 2 unlocked
        assertEquals("Pack completed: You completed Pack 1!", text(dialog(main.getSupportFragmentManager())));
        ok(dialog(main.getSupportFragmentManager()));
        ListView rows = play.getView().findViewById(IdRes.packs_list);
        rows.performItemClick(rows.getChildAt(2), 2, 2);
        idle();
        option(page((LogoPagerFragment) play.getChildFragmentManager().findFragmentByTag("LogoPagerFragment"), 0), "Hooli").performClick();
        idleFor(1000);
        main.onBackPressed();
        idle();
        // The later right answer and leaving the pack bring no second completion dialog.
        assertNull(dialog(main.getSupportFragmentManager()));
    }

    @Test
    public void anAchievementEarnedBySolvingIsShown() {
        LogoPagerFragment pager = solveFirstLogoOnTheKeyboard();
        // The first solve brings no dialog on the activity's manager.
        assertNull(dialog(main.getSupportFragmentManager()));
        type(page(pager, 1), "GLOBEX");
        idle();
        ok(dialog(pager.getChildFragmentManager()));
        idleFor(500);
        // Two answers in Brands unlock Pack 2.
        assertEquals("New pack unlocked: Pack 2 is now unlocked.", text(dialog(main.getSupportFragmentManager())));
    }

    @Test
    public void theTutorialShowsForANewPlayerOnly() {
        LogoPagerFragment pager = openPackOne(false);
        assertTrue(hasTutorialOverlay(main));
        type(page(pager, 0), "ACME");
        idle();
        ok(dialog(pager.getChildFragmentManager()));
        idleFor(500);
        assertEquals(1, shownPage(pager));
        assertFalse(hasTutorialOverlay(main));
    }

    @Test
    public void theWikiLinkOpensTheWikiWithTheLogoName() {
        LogoPagerFragment pager = solveFirstLogoOnTheKeyboard();
        page(pager, 1).itemView.findViewById(IdRes.prev_button).performClick();
        idleFor(500);
        page(pager, 0).itemView.findViewById(IdRes.wiki_link_text).performClick();
        // The click starts the wiki activity; the test then builds it from the intent the click
        // sent.
        Intent wiki = shadowOf(main).getNextStartedActivity();
        assertEquals(WikiActivity.class.getName(), wiki.getComponent().getClassName());
        WikiActivity activity = Robolectric.buildActivity(WikiActivity.class, wiki).setup().get();
        assertEquals("Acme", ((TextView) activity.findViewById(IdRes.TextViewTitle)).getText().toString());
        assertEquals("https://example.com/acme", shadowOf((WebView) activity.findViewById(IdRes.WebViewWiki)).getLastLoadedUrl());
    }

    @Test
    public void likeOrDislikeAfterAMultipleChoiceAnswerIsStoredAndMovesOn() {
        LogoPagerFragment pager = openPackOne(true);
        // Set after the pack opens but before the answer, which is when it takes effect.
        Config.like_and_dislike_enabled = true;
        option(page(pager, 0), "Apex").performClick();
        // 3000 ms is longer than both automatic delays above, so the page staying put shows that
        // the pager waits for the like buttons.
        idleFor(3000);
        View first = page(pager, 0).itemView;
        assertEquals(0, shownPage(pager)); // no advance by itself
        assertEquals(View.VISIBLE, first.findViewById(IdRes.like_buttons_layout).getVisibility());
        first.findViewById(IdRes.like_button).performClick();
        idleFor(1000);
        // The liked-logos preference holds the value the like stored.
        assertEquals("101", AppPreferences.getLikedLogos());
        assertEquals(1, shownPage(pager));
    }

    private static String texts(View v) {
        // Joins the text of every TextView in the tree, depth-first and with no separator.
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void theImageCreditShowsInATooltipAndTheLogoOpensFullScreen() {
        LogoPagerFragment pager = openPackOne(false);
        View first = page(pager, 0).itemView;
        first.findViewById(IdRes.image_credits_button).performClick();
        idle();
        assertEquals("Image: Studio One (CC BY 4.0)", texts(main.findViewById(IdRes.tooltip_layout)));
        first.findViewById(IdRes.logo_image).performClick();
        idle();
        // The full-screen image is a dialog in the pager's parent fragment manager.
        assertNotNull(pager.getParentFragmentManager().findFragmentByTag("LogoImageDialog"));
    }
}
