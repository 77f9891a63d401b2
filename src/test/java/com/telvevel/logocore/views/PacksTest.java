/*
 * Robolectric tests that start the app from the launcher, drive the play screen with real clicks
 * and Back presses, and read what its fragments show. Every test begins with
 * StartTest.startFromLauncher. Then play or openBrands reaches the pack types or the Brands pack
 * list inside PackTabsFragment, whose child fragment manager holds the current screen at
 * fragment_container. Tests change static Config fields and the shared Game models directly, then
 * run the main looper before reading views: idle for tasks already due, or idleMainLooper for a
 * stretch of clock. Rows are read through the list adapter's getView, so they reflect the
 * adapter's data rather than the rows laid out on screen.
 */
package com.telvevel.logocore.views;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.TutorialHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.adapters.SimplePackListAdapter;
import com.telvevel.logocore.views.dialogs.ConfirmDialog;
import com.telvevel.logocore.views.dialogs.PackRetryDialog;

import app.resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse pack types and packs from the main menu, open a pack, and walk back out. */
@RunWith(RobolectricTestRunner.class)
public class PacksTest {

    /**
     * Runs only the main-looper tasks already due; anything posted with a delay waits for the
     * timed ShadowLooper.idleMainLooper calls the tests make.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main menu's button opens the play screen; returns it. */
    static PackTabsFragment play(MainActivity main, int button) {
        main.findViewById(button).performClick();
        idle();
        // The tag lookup and the container lookup must give the same fragment, so a play screen
        // that was added but is not the one shown in the container fails here.
        Fragment play = main.getSupportFragmentManager().findFragmentByTag("PlayFragment");
        assertSame(play, main.getSupportFragmentManager().findFragmentById(IdRes.fragment_container));
        return (PackTabsFragment) play;
    }

    /**
     * The screen currently shown inside the play screen; it changes as tests move between types,
     * packs and logos, so callers fetch it again after each navigation.
     */
    private static Fragment child(PackTabsFragment play) {
        return play.getChildFragmentManager().findFragmentById(IdRes.fragment_container);
    }

    /**
     * A missing id or a view that is not a TextView throws here, which fails the test.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Play, then the pinned first type (Brands): the pack list of the type. */
    static PacksFragment openBrands(MainActivity main) {
        PackTabsFragment play = play(main, IdRes.primary_play_btn);
        // The pinned row is clicked directly, and the child is read again after idle because the
        // click replaces the types screen with PacksFragment.
        child(play).getView().findViewById(IdRes.lastPlayedType).performClick();
        idle();
        return (PacksFragment) child(play);
    }

    private static ListView packsList(PacksFragment packs) {
        return packs.getView().findViewById(IdRes.packs_list);
    }

    /** Row i of the pack list as the list's own adapter draws it. */
    private static View row(PacksFragment packs, int i) {
        ListView list = packsList(packs);
        // Passing no recycled view asks the adapter for a fresh row on each call, so assertions
        // see the adapter's current data at position i.
        return list.getAdapter().getView(i, null, list);
    }

    private static void clickRow(PacksFragment packs, int i) {
        ListView list = packsList(packs);
        // The fresh row, its position and the adapter's id go to performItemClick, which calls the
        // list's item click listener as a tap would; the idle lets any fragment transaction it
        // starts complete.
        list.performItemClick(row(packs, i), i, list.getAdapter().getItemId(i));
        idle();
    }

    /** Solves a logo the way the logo screen does. */
    private static void solve(int lid) {
        Logo logo = Game.logos.getLogo(lid);
        Pack pack = Game.packs.getPack(logo.getPid());
        // The answer is the logo's own name, and a false return from processAnswer fails the test
        // right here.
        assertTrue(Game.answers.processAnswer(logo, pack, null, logo.getName(), null));
    }

    @Test
    public void primaryPlayShowsThePackTypesWithTheFirstTypePinned() {
        MainActivity main = StartTest.startFromLauncher();
        PackTabsFragment play = play(main, IdRes.primary_play_btn);
        Fragment types = child(play);
        assertTrue(types instanceof PackTypesFragment);
        View v = types.getView();
        assertEquals("Choose a category", text(v, IdRes.packTypesTitle));
        View pinned = v.findViewById(IdRes.lastPlayedType);
        assertEquals("Brand logos", text(pinned, IdRes.packTypeName));
        assertEquals("0/114", text(pinned, IdRes.packTypeProgress));
        // the pinned type is left out of the list; Puzzles waits for 6 solved logos
        ListAdapter list = ((ListView) v.findViewById(IdRes.packTypesList)).getAdapter();
        assertEquals(2, list.getCount());
        View cars = list.getView(0, null, null);
        assertEquals("Car logos", text(cars, IdRes.packTypeName));
        assertEquals("0/5", text(cars, IdRes.packTypeProgress));
        assertEquals("Locked", text(list.getView(1, null, null), IdRes.packTypeProgress));
        // first play: after its delay the tutorial overlay (its pointer built from the tutorial
        // resources) is up
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        View decor = main.getWindow().getDecorView();
        // The overlay is taken as the decor view's last child, the one drawn on top; its class
        // name doubles as the failure message.
        View top = ((ViewGroup) decor).getChildAt(((ViewGroup) decor).getChildCount() - 1);
        assertTrue(top.getClass().getName(), top.getClass().getName().startsWith("tourguide."));
    }

    @Test
    public void secondaryPlayIsLabelledWithItsTypeAndLeavesOutThePrimaryType() {
        MainActivity main = StartTest.startFromLauncher();
        TextView secondary = main.findViewById(IdRes.secondary_play_btn);
        // Before any flag change, the secondary button already names its type, Cars.
        assertEquals("Play Cars", secondary.getText().toString());
        Config.secondary_play_flags |= 64; // secondary play without the primary type
        PackTabsFragment play = play(main, IdRes.secondary_play_btn);
        View v = child(play).getView();
        assertEquals("Car logos", text(v.findViewById(IdRes.lastPlayedType), IdRes.packTypeName));
        ListAdapter list = ((ListView) v.findViewById(IdRes.packTypesList)).getAdapter();
        // With Cars pinned and Brands left out, only one type row remains.
        assertEquals(1, list.getCount());
        assertEquals("Scrambled logos", text(list.getView(0, null, null), IdRes.packTypeName));
    }

    @Test
    public void aTypeTapOpensItsPacksAndIsRemembered() {
        MainActivity main = StartTest.startFromLauncher();
        PackTabsFragment play = play(main, IdRes.primary_play_btn);
        ListView list = child(play).getView().findViewById(IdRes.packTypesList);
        // Row 0 of the types list is Cars, because Brands is pinned and not repeated; position and
        // id 0 are passed with it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        PacksFragment packs = (PacksFragment) child(play);
        assertEquals("Cars", text(packs.getView(), IdRes.type_title));
        assertEquals("0/5", text(packs.getView(), IdRes.type_progress));
        assertEquals("Pack 1", text(row(packs, 0), IdRes.itemName));
        // back at the types, the last played type is the pinned one
        main.onBackPressed();
        idle();
        assertEquals("Car logos", text(child(play).getView().findViewById(IdRes.lastPlayedType), IdRes.packTypeName));
    }

    @Test
    public void typesReloadWhenAnswersChange() {
        MainActivity main = StartTest.startFromLauncher();
        PackTabsFragment play = play(main, IdRes.primary_play_btn);
        solve(101);
        // Solving 101 should move Brands from 0/114 to 1/114; the clock is advanced 2500 ms so
        // delayed work after the answer can run before the pinned row is read.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("1/114", text(child(play).getView().findViewById(IdRes.lastPlayedType), IdRes.packTypeProgress));
    }

    @Test
    public void packRowsShowTheirKindAndUnlockMethod() {
        MainActivity main = StartTest.startFromLauncher();
        PacksFragment packs = openBrands(main);
        assertEquals("Brands", text(packs.getView(), IdRes.type_title));
        // Six packs in Brands, none complete; row 6, after them, is the "more soon" footer.
        assertEquals("0/6", text(packs.getView(), IdRes.completed_packs_count));
        assertEquals("0/3", text(row(packs, 0), IdRes.itemStats));
        assertEquals(View.VISIBLE, row(packs, 1).findViewById(IdRes.newFlag).getVisibility());
        assertEquals("Solve 2 more logos in Brands to unlock this pack.", text(row(packs, 2), IdRes.unlockMessage));
        assertEquals("Reach level Amateur to unlock this pack.", text(row(packs, 3), IdRes.unlockMessage));
        // Row 4 has two ways in, a logo count and a level, joined by "or".
        assertEquals("Solve 8 more logos in Brands or reach level Skilled to unlock this pack.", text(row(packs, 4), IdRes.unlockMessage));
        assertEquals(View.GONE, row(packs, 0).findViewById(IdRes.newFlag).getVisibility());
        assertEquals("Solve 12 more logos in Brands to unlock this pack.", text(row(packs, 5), IdRes.unlockMessage));
        assertEquals("More Packs coming soon!", text(row(packs, 6), IdRes.moreSoonText));

        // solving pack 1 completes it, opens pack 2 and brings the others closer
        solve(101);
        solve(102);
        solve(103);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("3/114", text(packs.getView(), IdRes.type_progress));
        assertEquals("1/6", text(packs.getView(), IdRes.completed_packs_count));
        // View type 4 marks a completed pack row, which shows a percentage instead of a count.
        assertEquals(4, packsList(packs).getAdapter().getItemViewType(0));
        assertEquals("100%", text(row(packs, 0), IdRes.percentText));
        // Row 2 needed 2 more solved logos, so three solves unlock it and it becomes view type 0,
        // an open row.
        assertEquals(0, packsList(packs).getAdapter().getItemViewType(2));
        // Row 4's count drops by the three solves, from 8 to 5, while its level part stays the
        // same.
        assertEquals("Solve 5 more logos in Brands or reach level Skilled to unlock this pack.", text(row(packs, 4), IdRes.unlockMessage));
    }

    @Test
    public void subheaderAndSecondListAdapterFollowTheConfig() {
        MainActivity main = StartTest.startFromLauncher();
        Config.scrollable_subheader = true;
        PacksFragment packs = openBrands(main);
        // With the scrollable subheader, the type header becomes row 0 (view type 1) and pushes
        // every pack down one row, so Pack 1 is now row 1.
        assertEquals(1, packsList(packs).getAdapter().getItemViewType(0));
        assertEquals("Brands", text(row(packs, 0), IdRes.typeName));
        assertEquals("0/114", text(row(packs, 0), IdRes.typeProgress));
        assertEquals("Pack 1", text(row(packs, 1), IdRes.itemName));
        // Back returns to the types so that openBrands builds a new PacksFragment that reads the
        // changed Config.
        main.onBackPressed();
        idle();

        Config.scrollable_subheader = false;
        Config.pack_list_adapter = 101;
        packs = openBrands(main);
        // Adapter setting 101 gives an AnimationAdapter wrapping SimplePackListAdapter, whose lock
        // texts are worded differently from the default rows above.
        assertTrue(packsList(packs).getAdapter() instanceof com.nhaarman.listviewanimations.appearance.AnimationAdapter);
        assertTrue(((com.nhaarman.listviewanimations.appearance.AnimationAdapter) packsList(packs).getAdapter()).getDecoratedBaseAdapter() instanceof SimplePackListAdapter);
        assertEquals("Solve 2 more logos of Brands to unlock", text(row(packs, 2), IdRes.pack_lock_message));
        assertEquals("Reach level Amateur to unlock", text(row(packs, 3), IdRes.pack_lock_message));
        // Here the count and the level are joined by "and" rather than "or".
        assertEquals("Solve 8 more logos of Brands and reach level Skilled to unlock", text(row(packs, 4), IdRes.pack_lock_message));
        assertEquals("More Packs coming soon!", text(row(packs, 6), IdRes.pack_more_soon_text));
        // a tap on an open pack's row opens it; a locked row does nothing
        assertFalse(row(packs, 2).findViewById(IdRes.pack_item_container).performClick());
        idle();
        assertTrue(row(packs, 0).findViewById(IdRes.pack_item_container).performClick());
        idle();
        assertTrue(child((PackTabsFragment) packs.getParentFragment()) instanceof LogosFragment);
    }

    @Test
    public void anOpenPackOpensItsLogosALockedOneSaysWhyAndBackWalksOut() {
        MainActivity main = StartTest.startFromLauncher();
        PacksFragment packs = openBrands(main);
        PackTabsFragment play = (PackTabsFragment) packs.getParentFragment();

        // Row 2 is locked by a count, and its toast is worded unlike the row's own unlock text;
        // row 3's level lock repeats its row text.
        clickRow(packs, 2);
        assertEquals("Answer 2 more Logos to unlock this pack", ShadowToast.getTextOfLatestToast());
        // a pack locked by level says what its row says
        clickRow(packs, 3);
        assertEquals("Reach level Amateur to unlock this pack.", ShadowToast.getTextOfLatestToast());
        // Locked rows leave the pack list in place.
        assertSame(packs, child(play));

        clickRow(packs, 1);
        Fragment logos = child(play);
        assertTrue(logos instanceof LogosFragment);
        // Row 1 is Pack 2, which has two logos in its grid.
        assertEquals(2, ((android.widget.GridView) logos.getView().findViewById(IdRes.logos_grid)).getAdapter().getCount());

        main.onBackPressed();
        idle();
        // back on the list, scrolled to the pack opened last
        packs = (PacksFragment) child(play);
        assertEquals(1, packsList(packs).getFirstVisiblePosition());
        main.onBackPressed();
        idle();
        assertTrue(child(play) instanceof PackTypesFragment);
        main.onBackPressed();
        idle();
        // Three Backs walk from logos to packs to types to the main menu: the play screen is
        // removed while the activity stays open.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PlayFragment"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MainFragment"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void multipleChoicePackOpensAtItsFirstUnansweredLogo() {
        MainActivity main = StartTest.startFromLauncher();
        // Multiple-choice mode is set before openBrands so the new screens read it; it changes the
        // header and opens a pack into LogoPagerFragment instead of the grid.
        Config.multiple_choice_mode = true;
        PacksFragment packs = openBrands(main);
        PackTabsFragment play = (PackTabsFragment) packs.getParentFragment();
        assertEquals("Brands Logos", text(play.getView(), IdRes.header_text));
        clickRow(packs, 0);
        LogoPagerFragment pager = (LogoPagerFragment) child(play);
        // the player answers the first two logos, then leaves
        for (int lid : new int[]{101, 102}) {
            Logo logo = Game.logos.getLogo(lid);
            // Both answers are right and go in with the pager's current attempt; pack 1 holds
            // three logos.
            Game.answers.processAnswer(logo, Game.packs.getPack(1), null, logo.getName(), pager.getCurrentAttempt());
        }
        main.onBackPressed();
        idle();
        packs = (PacksFragment) child(play);
        clickRow(packs, 0);
        RecyclerView logos = child(play).getView().findViewById(IdRes.logo_pager);
        idle();
        // The idle after finding the pager lets its scroll settle before the layout manager is
        // asked. Position 2 is the third logo, the first unanswered one.
        assertEquals(2, ((androidx.recyclerview.widget.LinearLayoutManager) logos.getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals("3/3", text(play.getView(), IdRes.progress_text));
    }
    @Test
    public void theTypeDrawerSwitchesTypeAfterItsTooltip() {
        MainActivity main = StartTest.startFromLauncher();
        TutorialHelper.setTutorialSeen(main, "tutorial"); // past the tutorial, which holds the list's touches
        PacksFragment packs = openBrands(main);
        PackTabsFragment play = (PackTabsFragment) packs.getParentFragment();
        // 2000 ms of clock brings up the delayed tooltip over the pack list.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        ViewGroup tips = play.getView().findViewById(IdRes.tooltip_layout);
        // Exactly one tip sits in tooltip_layout; texts joins every TextView under it, so the
        // wording is found at any depth.
        assertEquals(1, tips.getChildCount());
        assertTrue(texts(tips).contains("Tap here to switch between the categories of Logos"));
        // the tip stays in its own layer: a finger on the first locked row (at its top left, where
        // a tip drawn inside the row would sit) still gets the row's toast
        tapRow(packsList(packs), 2);
        // The toast shows the touch reached row 2 and was not taken by the tip.
        assertEquals("Answer 2 more Logos to unlock this pack", ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = packs.getView().findViewById(IdRes.drawer_layout);
        packs.getView().findViewById(IdRes.drawer_button).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Opening the drawer clears the pending tooltip flag.
        assertFalse(AppPreferences.isPackTypesTooltipPending());
        // Back closes the drawer and stays on the packs
        main.onBackPressed();
        // settle follows every open or close because the drawer's slide only advances when
        // computeScroll is called.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertSame(packs, child(play));

        packs.getView().findViewById(IdRes.drawer_button).performClick();
        settle(drawer);
        ListView types = packs.getView().findViewById(IdRes.pack_types_list);
        // Drawer entry 1 is Cars; picking it closes the drawer and reloads the same PacksFragment
        // with Cars's packs, so packs still points to the shown screen.
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Cars", text(packs.getView(), IdRes.type_title));
        assertEquals("0/5", text(packs.getView(), IdRes.type_progress));
        // Cars's row 1 is locked by a count of 3.
        assertEquals("Solve 3 more logos in Cars to unlock this pack.", text(row(packs, 1), IdRes.unlockMessage));
    }

    /** A finger's tap on the list, just inside the top left corner of row i where it is drawn. */
    private static void tapRow(ListView list, int i) {
        // getChildAt counts only rows on screen, so position i is offset by the first visible
        // position. For example, row 2 with row 0 first is child 2; a row off screen gives null.
        View row = list.getChildAt(i - list.getFirstVisiblePosition());
        // getX and getY are relative to the list, so the point lies 24 by 16 pixels inside the
        // row, in the list coordinates that dispatchTouchEvent expects.
        float x = row.getX() + 24, y = row.getY() + 16;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share one point and are 50 ms apart, a short tap; the 500 ms idle lets the
        // list's posted click handling run.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theSearchNarrowsThePacksAndBackClosesOnlyIt() {
        MainActivity main = StartTest.startFromLauncher();
        PacksFragment packs = openBrands(main);
        PackTabsFragment play = (PackTabsFragment) packs.getParentFragment();
        play.getView().findViewById(IdRes.search_button).performClick();
        TextView search = play.getView().findViewById(IdRes.search_text);
        // Matching ignores case, so CLASS finds Classics, and the "more soon" row stays in every
        // result.
        search.setText("CLASS");
        assertEquals(2, packsList(packs).getCount()); // Classics and the "more soon" row
        assertEquals("Classics", text(row(packs, 0), IdRes.itemName));
        search.setText("nothing like it");
        // No pack matches, which leaves only the "more soon" row.
        assertEquals(1, packsList(packs).getCount());
        search.setText("pack");
        // "pack" matches three packs, plus the "more soon" row, for 4 rows in all.
        assertEquals(4, packsList(packs).getCount());
        // Back closes the search, lists all packs again and stays on them
        main.onBackPressed();
        idle();
        assertEquals(View.GONE, search.getVisibility());
        assertSame(packs, child(play));
        // Seven rows again: six packs and the "more soon" row.
        assertEquals(7, packsList(packs).getCount());
    }

    /** Runs the drawer's slide frame by frame (the host draws frames; Robolectric does not). */
    private static void settle(DrawerLayout drawer) {
        // 40 frames of 16 ms move the clock 640 ms; calling computeScroll each frame lets the
        // drawer step its slide, which no drawing pass does here.
        for (int frame = 0; frame < 40; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Walks depth first: a TextView adds its text and a newline, a ViewGroup adds its
        // children's texts in order, and any other view adds nothing.
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    private static void answer(int pid, int lid, boolean right, LogoPagerFragment pager) {
        Logo logo = Game.logos.getLogo(lid);
        // A wrong answer is sent as the fixed text "nope", which is not the logo's name.
        Game.answers.processAnswer(logo, Game.packs.getPack(pid), null, right ? logo.getName() : "nope", pager.getCurrentAttempt());
    }

    @Test
    public void completedMultipleChoicePacksOfferARetake() {
        MainActivity main = StartTest.startFromLauncher();
        Config.multiple_choice_mode = true;
        // Both settings are made before openBrands so the pack screens use them.
        Config.pack_retry_interval = 60;
        PacksFragment packs = openBrands(main);
        PackTabsFragment play = (PackTabsFragment) packs.getParentFragment();
        // pack 1 played through with one wrong answer, the new pack 5 without a mistake
        clickRow(packs, 0);
        LogoPagerFragment pager = (LogoPagerFragment) child(play);
        answer(1, 101, true, pager);
        answer(1, 102, false, pager);
        answer(1, 103, true, pager);
        // processPackComplete is called directly after the last answer to mark pack 1 finished.
        Game.answers.processPackComplete(Game.packs.getPack(1));
        main.onBackPressed();
        idle();
        packs = (PacksFragment) child(play);
        clickRow(packs, 1);
        pager = (LogoPagerFragment) child(play);
        // Row 1 is pack 5, the pack flagged new; both of its answers are right.
        answer(5, 501, true, pager);
        answer(5, 502, true, pager);
        Game.answers.processPackComplete(Game.packs.getPack(5));
        main.onBackPressed();
        idle();
        packs = (PacksFragment) child(play);
        // Pack 1 is now a completed row (view type 4).
        assertEquals(4, packsList(packs).getAdapter().getItemViewType(0));

        // before the retry interval: the countdown dialog
        clickRow(packs, 0);
        // A completed pack with a mistake, tapped within the retry interval, shows PackRetryDialog
        // as the pack list's first child fragment; it is dismissed so the next tap starts clean.
        assertTrue(packs.getChildFragmentManager().getFragments().get(0) instanceof PackRetryDialog);
        ((PackRetryDialog) packs.getChildFragmentManager().getFragments().get(0)).dismiss();
        idle();
        // perfect score: the confirm dialog, whose confirm starts the pack again
        clickRow(packs, 1);
        // Pack 5 had no mistakes, so its tap asks for confirmation instead of counting down.
        ConfirmDialog confirm = (ConfirmDialog) packs.getChildFragmentManager().getFragments().get(0);
        confirm.getView().findViewById(IdRes.confirmButton).performClick();
        idle();
        assertTrue(child(play) instanceof LogoPagerFragment);
        main.onBackPressed();
        idle();
        // with the retry interval over, pack 1 opens again at its first logo
        Config.pack_retry_interval = 0;
        packs = (PacksFragment) child(play);
        clickRow(packs, 0);
        pager = (LogoPagerFragment) child(play);
        assertEquals(0, pager.getCurrentAttempt().getProgress());
        assertEquals("1/3", text(play.getView(), IdRes.progress_text));
    }

    @Test
    public void aRetakeButtonScrolledToAnotherRowCountsDownThatRowsPack() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // the list is scrolled by a finger
        MainActivity main = StartTest.startFromLauncher();
        Config.multiple_choice_mode = true;
        Config.pack_retry_interval = 3600;
        // Unlocking all packs lets Classics on row 4 open with nothing solved.
        Config.unlock_all_packs = true;
        PackTabsFragment play = (PackTabsFragment) openBrands(main).getParentFragment();
        // Classics (the fifth row), then pack 1 (the first row), each with one wrong answer
        for (int[] pack : new int[][]{{4, 4, 401}, {0, 1, 101}}) {
            clickRow((PacksFragment) child(play), pack[0]);
            LogoPagerFragment pager = (LogoPagerFragment) child(play);
            for (int i = 0; i < 3; i++) answer(pack[1], pack[2] + i, i != 1, pager);
            Game.answers.processPackComplete(Game.packs.getPack(pack[1]));
            main.onBackPressed();
            idle();
        }
        // a watched video took half an hour off Classics's wait (as the retry dialog's penalty does)
        MCGameData.setCompletedAt(4, MCGameData.getCompletedAt(4) - 30 * 60 * 1000);
        // back on the list at pack 1, down to the bottom and back up: the two rows take turns with one view
        ListView list = packsList((PacksFragment) child(play));
        // The scrolls add up to 300 up from where the list started, enough to end at the top; each
        // idle lets the list rebind the reused view.
        for (int dy : new int[]{300, 300, -300, -300, -300}) {
            list.scrollListBy(dy);
            idle();
        }
        TextView retake = list.getChildAt(0).findViewById(IdRes.retakeButton);
        // Waits in one-second steps, at most seven, until the retake button shows a countdown with
        // a colon.
        for (int s = 0; s < 7 && !retake.getText().toString().contains(":"); s++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // pack 1's countdown (an hour, or just under), not Classics's (half an hour)
        assertTrue(retake.getText().toString(), retake.getText().toString().matches("01:00:00|59:\\d\\d"));
    }

    @Test
    public void typesInGridModeOpenTheirPacks() {
        MainActivity main = StartTest.startFromLauncher();
        Config.types_flags = 16; // grid, nothing pinned
        Config.multiple_choice_mode = true;
        PackTabsFragment play = play(main, IdRes.primary_play_btn);
        // With multiple choice on, the play screen shows its info text.
        assertEquals(View.VISIBLE, play.getView().findViewById(IdRes.info_text).getVisibility());
        assertEquals("Pick the right name for each of the logos", text(play.getView(), IdRes.info_text));
        ViewGroup grid = child(play).getView().findViewById(IdRes.packTypesLayout);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // With nothing pinned, Brands is in the grid too: three cells, Brands at 0 and Cars at 1.
        assertEquals(3, grid.getChildCount());
        assertEquals("Brand logos", text(grid.getChildAt(0), IdRes.packTypeName));
        grid.getChildAt(1).performClick();
        idle();
        assertEquals("Cars", text(child(play).getView(), IdRes.type_title));
    }
}
