package com.telvevel.logocore.views.multiplayer;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.views.SplashActivity;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import app.resources.IdRes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** With multiplayer_standalone_mode set, the launcher opens the multiplayer app (MPMainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MPMainActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The second argument is a JSON member with a leading comma, so it can follow the other
        // members of the settings object; it switches on standalone mode for this class only.
        LobbyTest.serve("standalone", ",\"multiplayer_standalone_mode\":true");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(LobbyTest.server);
    }

    @Test
    public void launcherOpensTheMultiplayerAppOnTheMatchesList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Runs the splash's posted work so that it has started its next activity; without this
        // step, getNextStartedActivity could still be null.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MPMainActivity.class.getName(), next.getComponent().getClassName());

        // Building the activity from the splash's own intent keeps whatever extras the splash put
        // on it.
        MPMainActivity mp = Robolectric.buildActivity(MPMainActivity.class, next).setup().get();
        // on a first start the list is shown once the guest login has answered
        LobbyTest.await(() -> mp.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG) != null);
        MultiplayerLobbyFragment home = (MultiplayerLobbyFragment) mp.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
        // The matches list is a child of the lobby fragment, so it is looked up in the lobby's
        // child manager; it is not awaited, so it is expected to be present as soon as the lobby
        // is.
        MatchesFragment matches = (MatchesFragment) home.getChildFragmentManager().findFragmentByTag(MatchesFragment.TAG);
        assertNotNull(matches);
        // the first start signs in a guest, and the list's header shows the server's name for it
        TextView name = matches.getView().findViewById(IdRes.userNameText);
        // The name comes from the server's reply after the activity is set up, so the test polls
        // for it rather than asserting at once.
        LobbyTest.await(() -> name.getText().toString().startsWith("Guest "));
        // Request log entries have the form "METHOD path", so this checks that the guest auth call
        // reached the server.
        assertTrue(LobbyTest.server.getRequestLog().contains("POST /v1/auth"));
    }
}
