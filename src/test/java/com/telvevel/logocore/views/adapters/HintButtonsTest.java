/*
 * Robolectric tests of paid hints, clues and the reveal on a logo page, and of the store shown
 * when the balance is too low. Each test gets a fresh process state through start and walks the
 * menu to the first logo of the first pack with openLogo. It then awards hints through User,
 * clicks buttons on the page and on the confirm dialog, and checks the answer slots and the
 * balance. Views here are found by app.R.id.
 */
package com.telvevel.logocore.views.adapters;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;
import com.telvevel.logocore.views.dialogs.StoreDialog;

import app.core.resources.TestAppContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hints, the reveal and clues on a logo page, paid from the hint balance; the store when it is too low. */
@RunWith(RobolectricTestRunner.class)
public class HintButtonsTest {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The launcher as in a new process: a test that starts again has its earlier activity still
     * open, so what the app keeps for the whole process (the queued dialog showing there) is dropped.
     */
    public static MainActivity start() {
        TestAppContextHolder.dropProcessState();
        return StartTest.startFromLauncher();
    }

    /** From the launcher to the logo page at index in the first pack of the first category. */
    public static MainActivity openLogo(int index) {
        MainActivity main = start();
        main.findViewById(app.R.id.primary_play_btn).performClick();
        idle();
        // Each click is followed by an idle before the next lookup, because the next screen's
        // views exist only once its fragment transaction has run.
        main.findViewById(app.R.id.last_played_type).performClick();
        idle();
        ListView packs = main.findViewById(app.R.id.packs_list);
        // getChildAt(0) is the first laid-out row, so this relies on the list being at its top.
        packs.performItemClick(packs.getChildAt(0), 0, packs.getItemIdAtPosition(0));
        idle();
        GridView logos = main.findViewById(app.R.id.logos_grid);
        // When the pack did not open onto a grid, no logo is clicked and the activity is returned
        // as the pack left it.
        if (logos != null) {
            logos.performItemClick(logos.getChildAt(index), index, logos.getItemIdAtPosition(index));
            idle();
        }
        return main;
    }

    /** The page of the logo at this index in the pager. */
    public static View page(MainActivity main, int index) {
        RecyclerView pager = main.findViewById(app.R.id.logo_pager);
        // findViewByPosition gives null for a page that is not laid out, so the index must be on
        // screen.
        return pager.getLayoutManager().findViewByPosition(index);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The dialog shown last, while it is showing. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was shown and then closed fails here, because the latest dialog must still
        // be showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The answer slots of a keyboard page ("_" for an empty one). */
    static String slots(View page) {
        ViewGroup row = (ViewGroup) ((ViewGroup) page.findViewById(app.R.id.keyboard_container)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            CharSequence letter = ((TextView) row.getChildAt(i)).getText();
            // An empty slot reads as an underscore, so a four-letter answer with only its first
            // letter shown reads A___.
            shown.append(letter.length() == 0 ? "_" : letter);
        }
        return shown.toString();
    }

    /** The open store dialog, which shows the balance; null when no store is open. */
    public static DialogFragment store(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(StoreDialog.TAG);
    }

    static void closeStore(MainActivity main) {
        // The store's views live in its dialog window, so the close button is found under that
        // decor view; afterwards the fragment must be gone from the manager.
        click(store(main).getDialog().getWindow().getDecorView(), app.R.id.close_button);
        assertNull(store(main));
    }

    @Test
    public void hintsShowLettersAndTheRevealSolvesThePagePaidFromTheBalance() {
        MainActivity main = openLogo(0); // "Acme"
        // The award covers exactly both hints and the reveal, so each step's balance can be
        // checked and it ends at 0.
        User.getInstance().awardHints(Config.first_hint_cost + Config.second_hint_cost + Config.reveal_cost);
        View page = page(main, 0);
        assertEquals("____", slots(page));

        click(page, app.R.id.next_hint_button);
        assertEquals("Show the first hint for 1 hints?", text(dialog().getWindow().getDecorView(), app.R.id.dialog_message));
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        assertEquals("A___", slots(page));
        // The first hint's cost is gone, which leaves the second hint's and the reveal's.
        assertEquals(Config.second_hint_cost + Config.reveal_cost, User.getInstance().getHints());

        click(page, app.R.id.next_hint_button);
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        // The second hint shows the last letter.
        assertEquals("A__E", slots(page));
        assertEquals(Config.reveal_cost, User.getInstance().getHints());

        // no hint left: the reveal button takes the hint button's place
        assertEquals(View.GONE, page.findViewById(app.R.id.next_hint_button).getVisibility());
        click(page, app.R.id.reveal_button);
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        assertEquals(0, User.getInstance().getHints());
        // The reveal solves the logo, so the latest dialog is the "Correct!" one.
        assertEquals("Correct!", text(dialog().getWindow().getDecorView(), app.R.id.dialog_title));
    }

    @Test
    public void aClueShowsItsTextOnceItIsPaidAndAgainForFree() {
        MainActivity main = openLogo(0);
        User.getInstance().awardHints(Config.clue_cost);
        View page = page(main, 0);
        assertEquals(View.VISIBLE, page.findViewById(app.R.id.clue1_button).getVisibility());
        click(page, app.R.id.clue1_button);
        // The clue is paid only after the confirm, and then the clue itself is the latest dialog.
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        assertEquals("Clue 1", text(dialog().getWindow().getDecorView(), app.R.id.dialog_title));
        assertEquals("It makes everything a cartoon coyote ever ordered.",
                text(dialog().getWindow().getDecorView(), app.R.id.dialog_message));
        // The clue's cost was awarded and spent, which leaves a balance of 0.
        assertEquals(0, User.getInstance().getHints());
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);

        // a used clue is shown again without paying and without the store
        click(page, app.R.id.clue1_button);
        assertEquals("It makes everything a cartoon coyote ever ordered.",
                text(dialog().getWindow().getDecorView(), app.R.id.dialog_message));
        // With a balance of 0 and no store, a used clue clearly costs nothing.
        assertNull(store(main));
    }

    @Test
    public void withTooFewHintsTheHintTheClueAndTheRevealOpenTheStore() {
        MainActivity main = openLogo(0);
        View page = page(main, 0);
        // With 0 hints, the hint click opens the store directly with no confirm dialog, and the
        // slots stay empty.
        click(page, app.R.id.next_hint_button);
        assertEquals("Your hints: 0", text(store(main).getDialog().getWindow().getDecorView(), app.R.id.store_hints_text));
        closeStore(main);
        assertEquals("____", slots(page));

        click(page, app.R.id.clue1_button);
        assertNotNull(store(main));
        closeStore(main);

        User.getInstance().awardHints(Config.first_hint_cost + Config.second_hint_cost);
        click(page, app.R.id.next_hint_button);
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        click(page, app.R.id.next_hint_button);
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        // After both hints the balance is 0, so the reveal opens the store and the page keeps
        // A__E.
        click(page, app.R.id.reveal_button);
        assertNotNull(store(main));
        assertEquals("A__E", slots(page));
    }
}
