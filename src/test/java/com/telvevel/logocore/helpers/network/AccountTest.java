/*
 * Checks the account flow against the game server across one MainActivity. At start the app opens
 * a guest session (POST /v1/auth) and shows the login panel. The left action button signs in with
 * Facebook, which shows the user's name, hides the panel and also posts to /v1/friends. Sign-out
 * is reached through the multiplayer lobby's settings dialog. It sends /v1/deauth and returns the
 * app to a guest session with the login panel showing.
 */
package com.telvevel.logocore.helpers.network;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.multiplayer.MultiplayerLobbyFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.SettingsDialogFragment;

import app.resources.IdRes;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Accounts against the stand-in game server: the guest session at start, signing in and out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("AccountTest", "");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @Test
    public void guestAtStartThenFacebookSignInShowsTheNameAndSignOutReturnsTheLoginPanel() {
        MainActivity main = StandInServer.launch();
        StandInServer.settle();
        assertEquals("guest", AppPreferences.getAuthVia());
        // A non-empty token shows that the guest sign-in got a reply, not just that it was sent.
        assertFalse(AppPreferences.getAuthToken().isEmpty());
        assertTrue(server.getRequestLog().contains("POST /v1/auth"));
        View loginPanel = main.findViewById(IdRes.login_panel);
        assertEquals(View.VISIBLE, loginPanel.getVisibility());

        // left_action_btn starts the Facebook sign-in; settling lets the server round trip and the
        // UI update finish.
        main.findViewById(IdRes.left_action_btn).performClick();
        StandInServer.settle();
        assertEquals("facebook", AppPreferences.getAuthVia());
        assertEquals(View.GONE, loginPanel.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(IdRes.session_view).getVisibility());
        String name = ((TextView) main.findViewById(IdRes.user_name_text)).getText().toString();
        assertTrue(name, name.startsWith("Player "));
        // The name on screen must be the one held by the User singleton, not just any text
        // starting with "Player ".
        assertEquals(User.getInstance().getName(), name);
        // The Facebook sign-in also sends the account for the friends list.
        assertTrue(server.getRequestLog().contains("POST /v1/friends"));

        // Signed in, the main menu offers the multiplayer lobby, whose settings sign out.
        main.findViewById(IdRes.more_btn).performClick();
        StandInServer.settle();
        Fragment lobby = main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
        lobby.getView().findViewById(IdRes.mp_settings_button).performClick();
        StandInServer.settle();
        // The settings dialog belongs to the lobby's child fragment manager and is tagged with its
        // class's simple name.
        DialogFragment settings = (DialogFragment) lobby.getChildFragmentManager()
                .findFragmentByTag(SettingsDialogFragment.class.getSimpleName());
        settings.getDialog().findViewById(IdRes.logout_button).performClick();
        StandInServer.settle();
        assertTrue(server.getRequestLog().contains("POST /v1/deauth"));
        // After the deauth call the app falls back to a guest session rather than having no
        // session at all.
        assertEquals("guest", AppPreferences.getAuthVia());
        assertEquals(View.VISIBLE, loginPanel.getVisibility());
        assertEquals(View.GONE, main.findViewById(IdRes.session_view).getVisibility());
    }
}
