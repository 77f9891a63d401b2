/*
 * Checks with Robolectric that the new-match dialog's friends panel follows what the server holds.
 * One server is started for the whole class under "friends" and stopped after it, so every test
 * shares whatever has been posted to it. The test opens the matches screen and the dialog through
 * openNewMatch, and sees the log-in offer and the invite button while there are no friends. It
 * then posts three players with tokens, closes and reopens the dialog, and expects the list filled
 * and then narrowed by the search query. Steps wait either by idling the main looper or by await
 * polling a condition.
 */
package com.telvevel.logocore.views.multiplayer;

import android.os.Looper;
import android.view.View;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.multiplayer.dialogs.InviteShareDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.resources.IdRes;

import static com.telvevel.logocore.views.multiplayer.LobbyTest.await;
import static com.telvevel.logocore.views.multiplayer.LobbyTest.player;
import static com.telvevel.logocore.views.multiplayer.LobbyTest.post;
import static com.telvevel.logocore.views.multiplayer.LobbyTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new-match screen's friends (its own server: everyone there with a linked Facebook account is
 * a friend of everyone else).
 */
@RunWith(RobolectricTestRunner.class)
public class NewMatchScreenTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class, so state posted by one test is still there for the next.
        LobbyTest.serve("friends", "");
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server kept in LobbyTest.server once all tests have run.
        StandInServer.stop(LobbyTest.server);
    }

    /**
     * Clicks the new-match button, idles the main looper so the dialog fragment is committed and
     * its view created, then finds it by the tag InviteShareDialog's simple class name; if no
     * fragment has that tag, getView throws a NullPointerException.
     */
    private static View openNewMatch(MatchesFragment matches) {
        matches.getView().findViewById(IdRes.new_match_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) matches.getFragmentManager().findFragmentByTag(InviteShareDialog.class.getSimpleName())).getView();
    }

    @Test
    public void logInThenTheFriendsFromTheServerAreListedAndFilteredBySearch() throws Exception {
        MatchesFragment matches = LobbyTest.openMatches(LobbyTest.signedIn());
        View dialog = openNewMatch(matches);
        // signed out, the friends panel offers the Facebook login
        dialog.findViewById(IdRes.you).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(IdRes.stuff).getVisibility());
        dialog.findViewById(IdRes.my_avatars).performClick();
        // no friend has the game yet: the invite button instead of the search box
        await(() -> dialog.findViewById(IdRes.text2).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(IdRes.invite_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(IdRes.seri).getVisibility());

        for (String name : new String[]{"Ann", "Bob", "Joanna"}) {
            // Each name is posted with a token made from it, e.g. Ann as {"token":"fb-Ann"}, to
            // the path in the second element of player(name); the dialog is then closed and opened
            // again before the list is checked.
            post("friends", player(name)[1], "{\"token\":\"fb-" + name + "\"}");
        }
        dialog.findViewById(IdRes.close).performClick();
        // Idles so the close has taken effect before the fragment's view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // closed after the log-in, the new-match screen gives way to the lobby's match list
        assertTrue(matches.getView().isShown());
        View again = openNewMatch(matches);
        RecyclerView friends = again.findViewById(IdRes.my_logos);
        // Polls until the list is both shown and holds exactly three rows, so a partly filled list
        // keeps the wait going.
        await(() -> friends.getVisibility() == View.VISIBLE && friends.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Ann", "Bob", "Joanna"), rows(friends));
        assertEquals(View.VISIBLE, again.findViewById(IdRes.seri).getVisibility());

        ((SearchView) again.findViewById(IdRes.seri)).setQuery("ann", false);
        await(() -> friends.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Ann", "Joanna"), rows(friends));
    }
}
