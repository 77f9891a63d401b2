/*
 * Tests earning hints from the store rows. Tapping next hint with no hints opens the store, and
 * row finds a store row by its title. The periodic free hints pay once and then count down, so a
 * second tap pays nothing. A sign-in from its row makes the row claimable; claiming pays the
 * sign-in hints and removes both sign-in rows.
 */
package com.telvevel.logocore.helpers.hints;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.MainActivity;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.dialog;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.openLogo;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.page;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.store;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

/** Earning hints from the store's rows (helpers/hints). */
@RunWith(RobolectricTestRunner.class)
public class HintsTest {

    /**
     * Shared by startServer and stopServer so the one server is started and stopped once per
     * class.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("HintsTest", "");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    /** The store row whose title is this text. */
    static View row(MainActivity main, String title) {
        // Only rows the RecyclerView has laid out are searched. A missing title throws
        // AssertionError, which the sign-in test uses to prove a row is gone.
        RecyclerView list = store(main).getDialog().findViewById(app.R.id.store_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(app.R.id.store_item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no store row " + title);
    }

    @Test
    public void thePeriodicFreeHintsAreClaimedOnceAndPayTheirHints() {
        MainActivity main = openLogo(0);
        click(page(main, 0), app.R.id.next_hint_button); // no hints: the store opens
        View periodic = row(main, "Free hints");
        assertEquals("Get " + Config.periodic_hints_amount + " hints.", text(periodic, app.R.id.store_item_message));
        assertEquals("Claim", text(periodic, app.R.id.store_item_button));

        click(periodic, app.R.id.store_item_button);
        assertEquals("You received " + Config.periodic_hints_amount + " hints!", text(dialog().getWindow().getDecorView(), app.R.id.hints_text));
        assertEquals(Config.periodic_hints_amount, User.getInstance().getHints());
        // The store header updates while the dialog stays open, so it shows the new balance.
        assertEquals("Your hints: " + Config.periodic_hints_amount, text(store(main).getDialog().getWindow().getDecorView(), app.R.id.store_hints_text));

        // claimed: the row counts down to the next claim and a second tap pays nothing
        periodic = row(main, "Free hints");
        assertNotEquals("Claim", text(periodic, app.R.id.store_item_button));
        click(periodic, app.R.id.store_item_button);
        assertEquals(Config.periodic_hints_amount, User.getInstance().getHints());
        // The second tap leaves the hint count unchanged and leaves the store open.
        assertNotNull(store(main));
    }

    @Test
    public void aLogInFromItsStoreRowCompletesItAndBothLogInRowsGoOnceClaimed() {
        MainActivity main = openLogo(0);
        // Settling first lets the start-up requests to the server finish before the store is
        // opened.
        StandInServer.settle();
        click(page(main, 0), app.R.id.next_hint_button); // no hints: the store opens
        click(row(main, "Log in with Facebook"), app.R.id.store_item_button);
        // The sign-in talks to the server, so the test settles before reading the row again, which
        // now offers Claim.
        StandInServer.settle();
        View facebook = row(main, "Log in with Facebook");
        assertEquals("Claim", text(facebook, app.R.id.store_item_button));

        click(facebook, app.R.id.store_item_button);
        // The balance equals hints_for_login exactly, because the user started this test with no
        // hints.
        assertEquals(Config.hints_for_login, User.getInstance().getHints());
        assertThrows(AssertionError.class, () -> row(main, "Log in with Facebook"));
        assertThrows(AssertionError.class, () -> row(main, "Log in with Google"));
    }
}
