package com.telvevel.logocore.helpers.services;

import android.app.Application;
import android.app.QueuedWork;
import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;

import app.resources.IdRes;

import gameserver.GameServer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sync of the game data: a solved logo goes to the server and comes back on a fresh install; a sync
 * of a session the server ended leads to a new session.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The class name gives this class its own settings file.
        server = StandInServer.start("CloudSyncTest", "");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @Test
    public void solvedLogoSyncedFromTheMenuComesBackSolvedOnAFreshInstallOfTheSameUser() {
        MainActivity main = StandInServer.launch();
        StandInServer.settle();
        // Signs in, so that the later sync has a session.
        main.findViewById(IdRes.left_action_btn).performClick();
        StandInServer.settle();

        // Answering the first logo of pack 1 with its own name is expected to solve it, which the
        // assertTrue checks.
        Logo logo = Game.logos.getPackLogosArray(1).get(0);
        assertTrue(Game.answers.processAnswer(logo, Game.packs.getPack(1), null, logo.getName(), null));
        int uploads = count("POST /v1/gameData/kb");
        syncFromTheMenu(main);
        assertTrue(count("POST /v1/gameData/kb") > uploads);

        // After the wipe the logo is not solved locally, so the solve seen after the next sign-in
        // can only have come from the server.
        reinstall();
        main = StandInServer.launch();
        StandInServer.settle();
        assertFalse(Game.answers.isLogoSolved(logo.getLid()));
        main.findViewById(IdRes.left_action_btn).performClick();
        StandInServer.settle();
        assertTrue(Game.answers.isLogoSolved(logo.getLid()));
    }

    @Test
    public void syncOfASessionTheServerEndedLeadsToANewSession() throws Exception {
        MainActivity main = StandInServer.launch();
        StandInServer.settle();
        main.findViewById(IdRes.left_action_btn).performClick();
        StandInServer.settle();
        // The server ends the session (it expired there); the app still holds its token.
        String expired = AppPreferences.getAuthToken();
        // A separate client posts straight to the server, so the app's state and token stay
        // untouched; close() releases the response.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + server.getPort() + "/v1/deauth")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"authToken\":\"" + expired + "\"}")).build()).execute().close();

        int logins = count("POST /v1/auth");
        syncFromTheMenu(main);
        assertTrue(count("POST /v1/auth") > logins);
        assertFalse(AppPreferences.getAuthToken().isEmpty());
        assertNotEquals(expired, AppPreferences.getAuthToken());
    }

    /**
     * Counts entries that match the whole "METHOD path" string exactly.
     */
    private static int count(String request) {
        int n = 0;
        for (String r : server.getRequestLog()) {
            if (r.equals(request)) n++;
        }
        return n;
    }

    /** The menu's sync button, and OK in the dialog it opens. */
    private static void syncFromTheMenu(MainActivity main) {
        main.findViewById(IdRes.sync_btn).performClick();
        // Idling only shows the confirmation dialog; the sync itself is awaited by settle after
        // OK.
        StandInServer.idle();
        // Clicks OK in every dialog fragment that currently has a dialog.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                ((DialogFragment) f).getDialog().findViewById(IdRes.dialog_ok_button).performClick();
            }
        }
        StandInServer.settle();
    }

    /**
     * A fresh install on the same device: the app's data is gone and the application starts again.
     * The device's Facebook account (the sign-in stand-in's) stays.
     */
    private static void reinstall() {
        Application app = RuntimeEnvironment.getApplication();
        // Read before the wipe so that it can be written back afterwards.
        String facebookToken = app.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE).getString("token", null);
        // Lets pending asynchronous preference writes finish, so none of them writes a file again
        // after it has been deleted.
        QueuedWork.waitToFinish();
        // The directory holds files named like name.xml, while deleteSharedPreferences takes the
        // bare name; list() returns null when the directory is missing.
        String[] prefs = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : prefs != null ? prefs : new String[0]) {
            app.deleteSharedPreferences(name.replace(".xml", ""));
        }
        for (String db : app.databaseList()) {
            app.deleteDatabase(db);
        }
        deleteTree(app.getFilesDir());
        deleteTree(app.getCacheDir());
        app.getSharedPreferences("facebook_stand_in", Context.MODE_PRIVATE).edit().putString("token", facebookToken).commit();
        // Runs the same Application object's onCreate again on the emptied storage.
        app.onCreate();
    }

    /**
     * Deletes a directory's contents depth-first and leaves the directory itself, so each
     * subdirectory is already empty when f.delete() runs.
     */
    private static void deleteTree(File dir) {
        File[] files = dir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            deleteTree(f);
            f.delete();
        }
    }
}
