package com.telvevel.logocore.helpers.network;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.dialogs.SessionExpiredDialog;

import app.R;
import app.resources.IdRes;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Server errors at sign-in: their message or their recovery is shown, and the main menu stays. */
@RunWith(RobolectricTestRunner.class)
public class NetworkErrorTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start("NetworkErrorTest", "");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @Test
    public void signInErrorsShowTheServersMessageTheLoginDialogOrNoConnection() {
        MainActivity main = StandInServer.launch();
        StandInServer.settle();
        // Looked up once, so that each step can check the panel is still visible after its
        // failure.
        View loginPanel = main.findViewById(IdRes.login_panel);

        // A Google account whose token the server cannot verify: its error message is shown.
        main.getSharedPreferences("google_sign_in_stand_in", Context.MODE_PRIVATE).edit().putString("id_token", "").commit();
        main.findViewById(IdRes.right_action_btn).performClick();
        StandInServer.settle();
        assertEquals("The google login could not be verified. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loginPanel.getVisibility());
        assertFalse(spinnerShown());

        // A Facebook login the server rejects (code 204, action reauth): the login dialog opens again.
        main.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE).edit().putString("token", "").commit();
        main.findViewById(IdRes.left_action_btn).performClick();
        StandInServer.settle();
        // The |= keeps the flag true if any fragment in the manager, not only the last one, is a
        // SessionExpiredDialog.
        boolean loginDialog = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            loginDialog |= f instanceof SessionExpiredDialog;
        }
        assertTrue(loginDialog);
        assertFalse(spinnerShown());

        // The server is down: the no-connection message.
        server.stop();
        // With the field null, stopServer passes null to StandInServer.stop, which skips the
        // second stop and still resets RxJava and the settings.
        server = null;
        main.findViewById(IdRes.right_action_btn).performClick();
        StandInServer.settle();
        assertEquals(main.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loginPanel.getVisibility());
        // The failed connection must not close the activity.
        assertTrue(!main.isFinishing());
        assertFalse(spinnerShown());
    }

    /** The sign-in's progress spinner is still up. */
    private static boolean spinnerShown() {
        // The shown-dialogs list also keeps dialogs that were dismissed, so isShowing is what
        // tells a spinner that is still up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
