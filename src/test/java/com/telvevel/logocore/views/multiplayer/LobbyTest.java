package com.telvevel.logocore.views.multiplayer;

import com.telvevel.logocore.TestSettings;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;
import com.telvevel.logocore.views.multiplayer.dialogs.InviteShareDialog;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchDetailDialogFragment;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.resources.IdRes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The multiplayer lobby: the matches list, pull to refresh, offline, the new-match screen and a match's detail. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    /**
     * Shared by the static helpers; base is the server's root URL ending in "/", and every app URL
     * in the settings is built on it.
     */
    static GameServer server;
    static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // The empty extra adds no settings members beyond the server URLs.
        serve("lobby", "");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    /**
     * Each case restarts the server on its port with a --data state file: Ann (user 1, signed in as
     * "ann"), Bob (2) and Cid (3); the app's guest will be user 4, with a request from Cid, a match in
     * progress with Ann and three finished ones with Bob (won, lost, won).
     */
    @Before
    public void seedMatches() throws Exception {
        // The state file describes three users, one session token "ann" for Ann, and five matches
        // for the app's guest, user 4. nextUserId of 4 makes the guest created by the app's
        // sign-in receive id 4.
        File data = new File("target/lobby-state.json");
        String matches = String.join(",", match(1, "Requests", 3, 0), match(2, "Progress", 1, 0),
                match(3, "Finished", 2, 4), match(4, "Finished", 2, 2), match(5, "Finished", 2, 4));
        Files.write(data.toPath(), ("{'nextUserId':4,'users':{'1':{'id':'1','name':'Ann'},'2':{'id':'2','name':'Bob'},'3':{'id':'3','name':'Cid'}},"
                + "'sessions':{'ann':{'userId':'1'}},'matches':[" + matches + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        // The running server is stopped and a new one is started on the same port, because the
        // app's settings already point at that port.
        server.stop();
        server = GameServer.start(new URL(base).getPort(), data, null);
    }

    /** Match n of the app's guest (user 4) and the opponent, as the state file holds it; winner 0: none. */
    private static String match(int n, String status, int opponent, int winner) {
        // The players are always the guest "4" and the opponent. When winner is 0 the
        // concatenation of null produces the JSON literal null. For example, match(4, "Finished",
        // 2, 2) gives id "m4" with winnerId 2, a finished match that the guest lost to Bob.
        return "{'id':'m" + n + "','size':2,'status':'" + status + "','players':['4','" + opponent + "'],'winnerId':"
                + (winner > 0 ? winner : null) + ",'createdAt':" + n + "}";
    }

    /** Starts the stand-in game server and points the app's settings (plus extra JSON members) at it. */
    static void serve(String name, String extra) throws Exception {
        // The server is started with port 0 and no state file, and the port it actually bound is
        // read back with getPort to build base.
        server = GameServer.start(0, null, null);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // All the app's endpoints share the base URL: CDN files under cdn/, multiplayer images
        // under mp_images/, and dynamic links under link and applinks. A non-empty extra must
        // start with a comma because it is inserted just before the closing brace.
        TestSettings.use(name + "-settings", ("{\"api_base_url\":\"" + base + "\",\"cdn_url\":\"" + base
                + "cdn/\",\"mp_images_cdn_url\":\"" + base + "mp_images/\",\"dynamic_link_uri_prefix\":\"" + base
                + "link\",\"dynamic_link_base_uri\":\"" + base + "applinks\"" + extra + "}"));
    }

    /** Runs the main looper until the condition holds, waiting for the server's replies (at most 60 s). */
    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (true) {
            // idleFor advances the paused looper's clock by 50 ms and runs the main-thread tasks
            // that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a state reached just as time runs
            // out still passes; on timeout the failure message includes the server's request log.
            assertTrue("timed out; the server received " + server.getRequestLog(), System.nanoTime() < end);
            ((ShadowPausedLooper) Shadow.extract(Looper.getMainLooper())).poll(100);
        }
    }

    /**
     * Sends a request the way another player's app would. The auth token goes into the JSON body
     * as authToken, not into a header. Any status other than 200 fails the test. The whole reply
     * is read in one token by using "\A" as the delimiter.
     */
    static JsonObject post(String path, String authToken, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "v1/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        JsonObject body = new JsonParser().parse(json).getAsJsonObject();
        if (authToken != null) {
            body.addProperty("authToken", authToken);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JsonParser().parse(s.next()).getAsJsonObject();
        }
    }

    /** A player on the server (a guest with this name on its own device); returns [id, authToken]. */
    static String[] player(String name) throws Exception {
        // The device id equals the name, so each name signs in as a separate guest on its own
        // device.
        JsonObject r = post("auth", null, "{\"via\":\"guest\",\"user\":{\"name\":\"" + name + "\"},\"device\":{\"deviceId\":\"" + name + "\"}}");
        return new String[]{r.getAsJsonObject("user").get("id").getAsString(), r.get("authToken").getAsString()};
    }

    /** The main menu, once the app's guest session has started. */
    static MainActivity signedIn() {
        MainActivity main = StartTest.startFromLauncher();
        // Both conditions are needed: a stored token alone may come while the sign-in is still in
        // progress.
        await(() -> !AppPreferences.getAuthToken().isEmpty() && !AuthManager.getInstance().isAuthInProgress());
        return main;
    }

    /** Texts of the visible rows of a list, top to bottom. */
    static List<String> rows(RecyclerView list) {
        // The list is measured and laid out at a fixed 1080 by 4000 pixels so that RecyclerView
        // creates and binds its rows; only rows that fit in that height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(firstText(list.getChildAt(i)));
        }
        return texts;
    }

    /**
     * Returns the text of the first TextView with non-empty text in depth-first order, or null
     * when there is none. For a header row this is the header's title, and for a match row the
     * opponent's name.
     */
    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = firstText(((ViewGroup) view).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static MatchesFragment openMatches(MainActivity main) {
        main.findViewById(IdRes.multiplayer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The matches list is a child fragment of the lobby fragment, so it is found through the
        // lobby's child fragment manager.
        Fragment mp = main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
        return (MatchesFragment) mp.getChildFragmentManager().findFragmentByTag(MatchesFragment.TAG);
    }

    @Test
    public void multiplayerButtonOpensTheMatchesGroupedRequestsProgressFinished() {
        MatchesFragment matches = openMatches(signedIn());
        RecyclerView list = matches.getView().findViewById(IdRes.matchList);
        await(() -> list.getVisibility() == View.VISIBLE);
        // Each group header is followed by its opponents; the three finished matches against Bob
        // appear as a single "Bob" row.
        assertEquals(Arrays.asList("Requests", "Cid", "In progress", "Ann", "Finished", "Bob"), rows(list));
        assertTrue(server.getRequestLog().contains("GET /v1/matches"));
        // The guest's display name follows from its id, 4, which the seeded nextUserId fixed.
        assertEquals("Guest 4", ((TextView) matches.getView().findViewById(IdRes.userNameText)).getText().toString());
    }

    @Test
    public void theExitButtonLeavesMultiplayerForTheMainMenu() {
        MainActivity main = signedIn();
        openMatches(main);
        main.findViewById(IdRes.mp_exit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG));
        assertEquals(View.VISIBLE, main.findViewById(IdRes.primary_play_btn).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        MainActivity main = signedIn();
        MatchesFragment matches = openMatches(main);
        RecyclerView list = matches.getView().findViewById(IdRes.matchList);
        await(() -> list.getVisibility() == View.VISIBLE);
        // Row 3 is the first opponent under "In progress".
        assertEquals("Ann", rows(list).get(3));

        // Ann's app syncs her new name
        post("gameData/kb", "ann", "{\"user\":{\"name\":\"Anna\"}}");
        SwipeRefreshLayout swipe = matches.getView().findViewById(IdRes.swipeRefreshLayout);
        pull(swipe);
        // The await repeats the layout each pass until the refreshed data shows the new name.
        await(() -> list.getVisibility() == View.VISIBLE && rows(list).contains("Anna"));
        assertEquals(Arrays.asList("Requests", "Cid", "In progress", "Anna", "Finished", "Bob"), rows(list));

        // offline, a pull shows the no-connection message in place of the list
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pull(swipe);
        TextView message = matches.getView().findViewById(IdRes.messageText);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No internet connection", message.getText().toString());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Drags the list down past the spinner's trigger distance and lets go. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        // All events use the same timestamp and x = 100; the touch goes down at y = 10, moves
        // through 60 to 1200 and is released there, a drag of 1190 px.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 1200}, {MotionEvent.ACTION_UP, 1200}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
        // The spinner must already be refreshing once the finger is lifted, before the listener is
        // called by hand.
        assertTrue(swipe.isRefreshing());
        // the spinner calls the refresh listener when its animation ends as the screen is drawn;
        // Robolectric draws no frames, so the test makes that call
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineTheMultiplayerButtonToastsInstead() {
        // No sign-in is awaited: going offline is set before the tap, and the tap must not open
        // the lobby.
        MainActivity main = StartTest.startFromLauncher();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        main.findViewById(IdRes.multiplayer_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG));
    }

    @Test
    public void multiplayerSettingsLogInWithFacebookAndTheListHeaderFollows() {
        MainActivity main = signedIn();
        MatchesFragment matches = openMatches(main);
        Fragment mp = main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
        View settings = openSettings(mp);
        assertEquals(View.VISIBLE, settings.findViewById(IdRes.logged_out_layout).getVisibility());
        settings.findViewById(IdRes.facebook_login_button).performClick();
        await(() -> settings.findViewById(IdRes.logged_in_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, settings.findViewById(IdRes.logged_out_layout).getVisibility());
        assertEquals("Logged in with Facebook", ((TextView) settings.findViewById(IdRes.login_service_text)).getText().toString());
        // the device's guest account, upgraded by the Facebook login, under the name the server gives it
        assertEquals("Player " + userId(), ((TextView) settings.findViewById(IdRes.user_name)).getText().toString());
        assertEquals("Player " + userId(), ((TextView) matches.getView().findViewById(IdRes.userNameText)).getText().toString());
    }

    @Test
    public void multiplayerSettingsSoundAndNotificationSwitchesAreStored() {
        // This test does not wait for sign-in; these switches are checked only for being saved
        // across reopening the dialog.
        MainActivity main = StartTest.startFromLauncher();
        openMatches(main);
        Fragment mp = main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
        View settings = openSettings(mp);
        assertEquals("Sound: on", ((TextView) settings.findViewById(IdRes.sound_text)).getText().toString());
        settings.findViewById(IdRes.sound_row).performClick();
        settings.findViewById(IdRes.notifications_row).performClick();
        settings.findViewById(IdRes.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View again = openSettings(mp);
        assertEquals("Sound: off", ((TextView) again.findViewById(IdRes.sound_text)).getText().toString());
        assertEquals("Notifications: off", ((TextView) again.findViewById(IdRes.notifications_text)).getText().toString());
    }

    private static View openSettings(Fragment mp) {
        mp.getView().findViewById(IdRes.mp_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found in the lobby fragment's child fragment manager under the tag
        // "SettingsDialogFragment".
        return ((DialogFragment) mp.getChildFragmentManager().findFragmentByTag("SettingsDialogFragment")).getView();
    }

    @Test
    public void copyingTheInviteLinkPutsItOnTheClipboard() throws Exception {
        MainActivity main = signedIn();
        MatchesFragment matches = openMatches(main);
        matches.getView().findViewById(IdRes.new_match_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The invite dialog is registered under its class's simple name in the same fragment
        // manager as the matches fragment.
        DialogFragment invite = (DialogFragment) matches.getFragmentManager().findFragmentByTag(InviteShareDialog.class.getSimpleName());
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The view with id clear_canvas is the copy control tapped below.
        View copy = invite.getView().findViewById(IdRes.clear_canvas);
        // until the socket server's link has arrived, a tap only asks for one: the user taps again
        await(() -> {
            // The click happens inside the condition, so every pass taps again until a clip
            // appears.
            copy.performClick();
            return clipboard.hasPrimaryClip();
        });
        // the link to the match the socket server reserved for this player's invite
        Uri link = Uri.parse(Uri.parse(clipboard.getPrimaryClip().getItemAt(0).getText().toString()).getQueryParameter("link"));
        // With its query removed, the inner link equals the dynamic_link_base_uri from the
        // settings.
        assertEquals(base + "applinks", link.buildUpon().clearQuery().build().toString());
        // creator_id is the id of the signed-in user on this device.
        assertEquals(userId(), link.getQueryParameter("creator_id"));
        assertFalse(link.getQueryParameter("match_id").isEmpty());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutTheServerTheNewMatchFriendsSpinnerGivesWayToTheError() throws Exception {
        MainActivity main = signedIn();
        MatchesFragment matches = openMatches(main);
        View settings = openSettings(main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG));
        // The Facebook login comes first, before the server is stopped.
        settings.findViewById(IdRes.facebook_login_button).performClick();
        await(() -> settings.findViewById(IdRes.logged_in_layout).getVisibility() == View.VISIBLE);
        settings.findViewById(IdRes.close_button).performClick();
        // the server is gone: the friends cannot be fetched
        server.stop();
        try {
            matches.getView().findViewById(IdRes.new_match_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View invite = ((DialogFragment) matches.getFragmentManager().findFragmentByTag(InviteShareDialog.class.getSimpleName())).getView();
            await(() -> invite.findViewById(IdRes.errorText_res).getVisibility() == View.VISIBLE);
            // With the error shown, the view with id buy_hint is GONE and the view with id
            // my_logos stays visible.
            assertEquals(View.GONE, invite.findViewById(IdRes.buy_hint).getVisibility());
            assertEquals(View.VISIBLE, invite.findViewById(IdRes.my_logos).getVisibility());
        } finally {
            // The server is restarted on the same port whatever happens, so the next seedMatches
            // has a running server to stop and the app's URLs stay valid.
            server = GameServer.start(new URL(base).getPort(), null, null);
        }
    }

    @Test
    public void aMatchRowOpensTheRecordAgainstThatOpponent() {
        MatchesFragment matches = openMatches(signedIn());
        RecyclerView list = matches.getView().findViewById(IdRes.matchList);
        await(() -> list.getVisibility() == View.VISIBLE);
        // Called only to lay the list out, so that child 5 exists before it is clicked.
        rows(list);
        // Child 5 is the "Bob" row under "Finished": Requests, Cid, In progress, Ann, Finished,
        // Bob.
        list.getChildAt(5).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MatchDetailDialogFragment detail = (MatchDetailDialogFragment) matches.getFragmentManager()
                .findFragmentByTag(MatchDetailDialogFragment.class.getSimpleName());
        View view = detail.getView();
        assertEquals("Bob", ((TextView) view.findViewById(IdRes.opponent_name)).getText().toString());
        // Against Bob the guest won m3 and m5 (winnerId 4) and lost m4 (winnerId 2), so the record
        // is 2 - 1.
        assertEquals("2 - 1", ((TextView) view.findViewById(IdRes.record_text)).getText().toString());
        RecyclerView shared = view.findViewById(IdRes.matches_list);
        await(() -> shared.getVisibility() == View.VISIBLE);
        // The shared matches are shown only after the server's reply, which the request log
        // assertion below confirms.
        assertEquals(Arrays.asList("Won", "Lost", "Won"), rows(shared));
        assertTrue(server.getRequestLog().contains("GET /v1/matches/withOpponent/2"));
    }

    static String userId() {
        // The id of the app's current user, the device's account, used to build the expected names
        // and link parameters.
        return com.telvevel.logocore.models.user.User.getInstance().getId();
    }
}
