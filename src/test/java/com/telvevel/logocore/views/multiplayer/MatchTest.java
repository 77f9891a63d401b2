/*
 * Plays multiplayer flows end to end against a real GameServer on a free port, with the app on one
 * side and scripted opponents on the other. A settings file points every app URL at that server.
 * Each test starts the app through the splash until it has a guest session, then creates opponents
 * as further guests speaking JSON events over their own WebSockets. Opponents send events, and the
 * test runs the paused main looper until the app's views or the opponents' recorded events reach
 * the expected state. It then asserts on both sides. Opponent events arrive on OkHttp threads, so
 * all reads lock the event list. After each test, the app's socket and every opponent socket are
 * closed.
 */
package com.telvevel.logocore.views.multiplayer;

import com.telvevel.logocore.TestSettings;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import com.telvevel.logocore.helpers.share.LifecycleHelper;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.MainFragment;
import com.telvevel.logocore.views.SplashActivity;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;

import gameserver.GameServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.resources.IdRes;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Multiplayer over the socket against the stand-in server: the app plays against a second client (the
 * opponent, a plain WebSocket client of the same server).
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {

    /**
     * Shared by all tests of the class: started once in startServer and stopped once in
     * stopServer.
     */
    private static GameServer server;
    /**
     * Ends with a slash, so paths such as "v1/auth" are appended to it without a leading slash.
     */
    private static String base;
    /**
     * An instance field, and JUnit makes a new instance per test, so closeSockets closes only the
     * opponents created by the current test.
     */
    private final List<Opponent> opponents = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports back for the URLs
        // below.
        server = GameServer.start(0, null, null);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        // API, CDN, multiplayer image and dynamic-link URLs all point at the same server, so image
        // preloads show up in its request log as "GET /mp_images/…" (counted by imageRequests).
        TestSettings.use("match-test-settings", ("{\"api_base_url\":\"" + base + "\",\"cdn_url\":\"" + base
                + "cdn/\",\"mp_images_cdn_url\":\"" + base + "mp_images/\",\"dynamic_link_base_uri\":\"" + base
                + "invite\",\"dynamic_link_uri_prefix\":\"" + base + "link\"}"));
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @After
    public void closeSockets() {
        // ActionQueue is reached through getInstance, so without this call its connection would
        // stay open into the next test.
        ActionQueue.getInstance().disconnect();
        for (Opponent o : opponents) {
            // Code 1000 is the WebSocket normal-closure status.
            o.ws.close(1000, null);
        }
    }

    /** The other player: a guest of the server on its own WebSocket, recording every event. */
    private static class Opponent {
        /**
         * Set from the user object of the guest auth reply in opponent().
         */
        String id;
        String name;
        WebSocket ws;
        /**
         * Filled on OkHttp's listener thread and read on the test thread; every access locks this
         * list.
         */
        final List<JsonObject> events = new ArrayList<>();
        /**
         * Written by the listener thread and polled by await on the test thread, hence volatile.
         */
        volatile boolean open;

        /**
         * Builds the envelope by string concatenation: data must already be JSON text such as "{}"
         * or an object, because it is inserted without quoting or escaping.
         */
        void send(String event, String data) {
            ws.send("{\"event\":\"" + event + "\",\"data\":" + data + "}");
        }

        /**
         * Scans from newest to oldest and returns the data of the latest event with that name, or
         * null if none has arrived; tests wait for non-null before reading fields.
         */
        JsonObject last(String event) {
            synchronized (events) {
                for (int i = events.size() - 1; i >= 0; i--) {
                    if (events.get(i).get("event").getAsString().equals(event)) {
                        return events.get(i).getAsJsonObject("data");
                    }
                }
            }
            return null;
        }

        /**
         * Lets tests wait for a repeat of an event, e.g. count("matchInvite") == 2 after a second
         * invite.
         */
        int count(String event) {
            int n = 0;
            synchronized (events) {
                for (JsonObject e : events) {
                    n += e.get("event").getAsString().equals(event) ? 1 : 0;
                }
            }
            return n;
        }

        /**
         * Builds an MPPlayer holding only id and name through Gson; both values are concatenated
         * in unescaped.
         */
        MPPlayer asPlayer() {
            return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}", MPPlayer.class);
        }
    }

    /**
     * Signs in a new guest over HTTP, then opens a WebSocket that authenticates with the returned
     * token in the query string, and returns only after the socket has opened.
     */
    private Opponent opponent() throws Exception {
        final Opponent o = new Opponent();
        OkHttpClient http = new OkHttpClient();
        // try-with-resources closes only the HTTP response; the WebSocket opened inside keeps
        // running until closeSockets.
        try (Response r = http.newCall(new Request.Builder().url(base + "v1/auth")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"via\":\"guest\"}")).build()).execute()) {
            JsonObject reply = new JsonParser().parse(r.body().string()).getAsJsonObject();
            o.id = reply.getAsJsonObject("user").get("id").getAsString();
            o.name = reply.getAsJsonObject("user").get("name").getAsString();
            String token = reply.get("authToken").getAsString();
            // The token travels as the authToken query parameter of the socket URL.
            o.ws = new OkHttpClient().newWebSocket(new Request.Builder().url(base + "v1/socket?authToken=" + token).build(),
                    new WebSocketListener() {
                        @Override
                        public void onOpen(WebSocket socket, Response response) {
                            o.open = true;
                        }

                        @Override
                        public void onMessage(WebSocket socket, String text) {
                            synchronized (o.events) {
                                // Each message is parsed as an object with "event" and "data"
                                // members, which last and count rely on.
                                o.events.add(new JsonParser().parse(text).getAsJsonObject());
                            }
                        }
                    });
        }
        // Registered before waiting, so closeSockets still closes this socket if the wait below
        // times out.
        opponents.add(o);
        await(() -> o.open);
        return o;
    }

    /** Runs the main looper's due tasks until the condition holds (network replies arrive on it). */
    private static void await(BooleanSupplier condition) {
        // The cast assumes Robolectric's paused looper mode; in any other mode it throws
        // ClassCastException.
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // A real-time deadline of 60 seconds; the looper's fake clock does not count toward it.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Runs every task due now, including callbacks that network code has posted to the
            // main thread.
            looper.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline has passed and the condition still
            // does not hold.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Waits up to 50 ms for tasks posted from other threads instead of spinning without
            // pause.
            looper.poll(50);
        }
    }

    /** A match of the opponent, reserved and opened for the given players. */
    private static String createMatch(Opponent creator, String... invited) {
        // Taking the count first ensures that a challengeRequest left over from an earlier call is
        // not taken as the reply to this one.
        int before = creator.count("challengeRequest");
        creator.send("requestInviteLink", "{}");
        await(() -> creator.count("challengeRequest") > before);
        // Gson turns the ids into a JSON array, so no ids give "[]"; the reply to createMatch
        // itself is not awaited.
        creator.send("createMatch", "{\"opponents\":" + new Gson().toJson(invited) + ",\"size\":2}");
        return creator.last("challengeRequest").get("matchId").getAsString();
    }

    /** The invite as a match notification carries it. */
    private static MatchInviteObject inviteTo(String matchId, Opponent creator) {
        // Builds only the match id and creator of an invite, which is enough for openMatchInvite;
        // ids and names are concatenated in unescaped.
        return new Gson().fromJson("{\"invitationType\":\"DEFAULT_MATCH_INVITE\",\"opponentMatch\":{\"id\":\"" + matchId
                + "\"},\"creator\":{\"id\":\"" + creator.id + "\",\"name\":\"" + creator.name + "\"}}", MatchInviteObject.class);
    }

    private static void idleFor(long ms) {
        // Advances the looper's fake clock by ms and runs the tasks due in that span, so timed
        // steps such as the 1.5 s search screen happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Launcher to main menu, with the guest session the app opens at start. */
    private static MainActivity startApp() {
        return startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    /** The app opened through the splash with the given intent, once its guest session is up. */
    private static ActivityController<MainActivity> startApp(Intent intent) {
        // A device with free storage (the image preload checks it).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Built from the intent the splash started, so a deep link given to the splash reaches
        // MainActivity.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        // The session counts as up once the auth token is stored and the User singleton exists
        // with an id.
        await(() -> !TextUtils.isEmpty(AppPreferences.getAuthToken()) && User.getInstance() != null
                && !TextUtils.isEmpty(User.getInstance().getId()));
        // Returns the controller rather than the activity, so a test can drive the lifecycle
        // (pause and stop in the background test).
        return app;
    }

    private static MainFragment mainFragment(MainActivity main) {
        return (MainFragment) main.getSupportFragmentManager().findFragmentByTag("MainFragment");
    }

    private static MultiplayerLobbyFragment lobby(MainActivity main) {
        return (MultiplayerLobbyFragment) main.getSupportFragmentManager().findFragmentByTag(MultiplayerLobbyFragment.TAG);
    }

    /**
     * Returns null until the panel's view exists and again after it is destroyed, so await(panel
     * != null) waits for layout and panel == null means closed.
     */
    private static MatchPanelFragment panel(MainActivity main) {
        MultiplayerLobbyFragment lobby = lobby(main);
        if (lobby == null) {
            return null;
        }
        Fragment f = lobby.getChildFragmentManager().findFragmentByTag(MatchPanelFragment.class.getSimpleName());
        if (f == null) {
            Fragment matches = lobby.getChildFragmentManager().findFragmentByTag(MatchesFragment.TAG);
            // Falls back to a lookup through the manager that holds the matches fragment.
            f = matches != null ? matches.getFragmentManager().findFragmentByTag(MatchPanelFragment.class.getSimpleName()) : null;
        }
        return f instanceof MatchPanelFragment && f.getView() != null ? (MatchPanelFragment) f : null;
    }

    private static MultiplayerFragment game(MainActivity main) {
        // Assumes the lobby is open; called without a lobby, this throws NullPointerException.
        Fragment f = lobby(main).getChildFragmentManager().findFragmentByTag(MultiplayerFragment.class.getSimpleName());
        return f instanceof MultiplayerFragment && f.getView() != null ? (MultiplayerFragment) f : null;
    }

    /**
     * Throws if the view is missing or is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth first for a visible TextView whose text contains the given text; a hidden or
     * gone view returns false before its children are checked, so it hides its whole subtree.
     */
    private static boolean shows(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static long imageRequests() {
        // Counts every image request logged since the server started, so tests compare against a
        // snapshot taken before the action.
        return server.getRequestLog().stream().filter(r -> r.startsWith("GET /mp_images/")).count();
    }

    @Test
    public void randomMatchIsPlayedToTheResultWhichShowsInTheMatchList() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        // The opponent enters the random queue first, so the app's search pairs with it.
        b.send("findRandomMatch", "{}");
        // Taken before the search starts, so the +5 check below counts only this match's preloads.
        long imagesBefore = imageRequests();

        // The lobby's random-opponent control starts the search.
        main.findViewById(IdRes.multiplayer_btn).performClick();
        await(() -> lobby(main) != null && lobby(main).getView() != null);
        lobby(main).getView().findViewById(IdRes.mp_random_button).performClick();
        await(() -> panel(main) != null);
        View panelView = panel(main).getView();
        assertEquals("Waiting for a random opponent…", text(panelView, IdRes.status_text));

        // Paired: both get the match; the app preloads the five logos' images from the server.
        await(() -> b.last("loading") != null && imageRequests() >= imagesBefore + 5);
        // The loading event lists the logos with their answers in round order, which the loop
        // below uses to find the correct option.
        JsonArray logos = b.last("loading").getAsJsonArray("logos");
        assertEquals(2, b.last("matchJoined").getAsJsonArray("players").size());
        // While the search screen is still showing, the opponent panel stays hidden.
        assertEquals(View.GONE, panelView.findViewById(IdRes.opponent_panel).getVisibility());

        // The search screen stays 1.5 s; then the versus screen shows both players.
        idleFor(1500);
        assertEquals(View.VISIBLE, panelView.findViewById(IdRes.opponent_panel).getVisibility());
        assertEquals(b.name, text(panelView, IdRes.opponent_name));
        assertEquals("Get ready!", text(panelView, IdRes.match_title));

        // After the versus screen the app reports 100 %; with the opponent ready the first round
        // starts the game.
        b.send("progress", "{\"progress\":100}");
        // Advances fake time past the versus screen so the app reports its progress and the first
        // round can start.
        idleFor(3500);
        await(() -> game(main) != null);
        View gameView = game(main).getView();
        assertEquals(b.name, text(gameView, IdRes.game_opponent_name));

        String matchId = b.last("matchJoined").getAsJsonObject("match").get("id").getAsString();
        // For each round, the test waits for the label, e.g. "Round 1/5", picks the option whose
        // text equals that round's answer and clicks it.
        for (int round = 1; round <= logos.size(); round++) {
            final int r = round;
            await(() -> text(gameView, IdRes.game_round_text).equals("Round " + r + "/" + logos.size()));
            String answer = logos.get(round - 1).getAsJsonObject().get("answer").getAsString();
            ViewGroup options = gameView.findViewById(IdRes.game_options);
            View right = null;
            for (int i = 0; i < options.getChildCount(); i++) {
                if (((TextView) options.getChildAt(i)).getText().toString().equals(answer)) {
                    right = options.getChildAt(i);
                }
            }
            assertNotNull(right);
            right.performClick();
            // Right after the click, the score still shows only the earlier rounds (0 after the
            // first click), so the assertion expects the point to be counted later than the click.
            assertEquals(String.valueOf(round - 1), text(gameView, IdRes.game_my_score));
            // The opponent always sends a wrong answer, which leads to the 5 - 0 result below.
            b.send("answer", "{\"matchId\":\"" + matchId + "\",\"round\":" + round + ",\"answer\":\"nothing\",\"time\":900}");
        }

        // Both see the result.
        await(() -> gameView.findViewById(IdRes.game_result_text).getVisibility() == View.VISIBLE);
        assertEquals("You won 5 - 0", text(gameView, IdRes.game_result_text));
        await(() -> b.last("matchFinished") != null);
        assertEquals("You lost 0 - 5", b.last("matchFinished").get("userGameResultMessage").getAsString());

        // Closing the result returns to the match list, which now holds the match.
        gameView.findViewById(IdRes.game_close_button).performClick();
        await(() -> {
            Fragment matches = lobby(main).getChildFragmentManager().findFragmentByTag(MatchesFragment.TAG);
            // The list counts as holding the match once the opponent's name shows in a visible
            // row.
            return matches != null && matches.getView() != null && shows(matches.getView().findViewById(app.R.id.match_list), b.name);
        });
    }

    @Test
    public void friendMatchOfTheOpponentIsJoinedThroughTheInvitation() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        main.findViewById(IdRes.multiplayer_btn).performClick();
        // Waits for the app's socket so the invite created below reaches the app.
        await(() -> lobby(main) != null && ActionQueue.getInstance().isConnected());

        // The opponent reserves a match and invites the app's user.
        b.send("requestInviteLink", "{}");
        await(() -> b.last("challengeRequest") != null);
        String matchId = b.last("challengeRequest").get("matchId").getAsString();
        // Inviting the app user's id is what makes the app open its join panel.
        b.send("createMatch", "{\"opponents\":[\"" + User.getInstance().getId() + "\"],\"size\":2}");

        // The invite opens the join panel, which joins: both are in the match.
        await(() -> panel(main) != null);
        View panelView = panel(main).getView();
        // The status line names the creator, e.g. "Waiting for Guest …".
        assertEquals("Waiting for " + b.name + "…", text(panelView, IdRes.status_text));
        await(() -> b.last("matchJoined") != null && b.last("loading") != null);
        assertEquals(matchId, b.last("matchJoined").getAsJsonObject("match").get("id").getAsString());
        // Index 1 expects the joiner after the creator in the players list.
        assertEquals(User.getInstance().getId(), b.last("matchJoined").getAsJsonArray("players").get(1).getAsJsonObject().get("id").getAsString());
        // Runs past the 1.5 s search screen so the versus screen can show the opponent's name.
        idleFor(1500);
        await(() -> b.name.equals(text(panelView, IdRes.opponent_name)));
    }

    @Test
    public void cancellingWhileWaitingTellsTheInvitedPlayer() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        // Opens a rematch with the opponent; the app creates the match and invites it, so the
        // app's user is the invite's creator.
        mainFragment(main).openMultiplayerLobbyForPlayer(MatchPanelFragment.MultiplayerLobby.OPPONENT_REMATCH, b.asPlayer());
        await(() -> panel(main) != null && b.last("matchInvite") != null);
        View panelView = panel(main).getView();
        assertEquals("Waiting for " + b.name + "…", text(panelView, IdRes.status_text));
        String matchId = b.last("matchInvite").getAsJsonObject("opponentMatch").get("id").getAsString();
        assertEquals(User.getInstance().getId(), b.last("matchInvite").getAsJsonObject("creator").get("id").getAsString());

        panelView.findViewById(IdRes.cancel_button).performClick();
        await(() -> b.last("matchCancelled") != null && panel(main) == null);
        JsonObject cancel = b.last("matchCancelled");
        assertEquals(matchId, cancel.getAsJsonObject("match").get("id").getAsString());
        assertEquals(User.getInstance().getId(), cancel.getAsJsonObject("player").get("id").getAsString());
        assertEquals("playerCancel", cancel.get("reason").getAsString());
        // Cancelling also returns the user's multiplayer state to IDLE.
        assertEquals(User.MPUserState.IDLE, User.getInstance().getMpUserState());

        // Back while waiting for the next rematch does the same.
        main.onBackPressed();
        await(() -> lobby(main) == null);
        mainFragment(main).openMultiplayerLobbyForPlayer(MatchPanelFragment.MultiplayerLobby.OPPONENT_REMATCH, b.asPlayer());
        // Two invites confirm that a new match was created for the second round.
        await(() -> panel(main) != null && b.count("matchInvite") == 2);
        panel(main).getDialog().onBackPressed();
        await(() -> b.count("matchCancelled") == 2 && panel(main) == null);
        // Compares the JSON id elements directly; the cancellation names the newest invited match.
        assertEquals(b.last("matchInvite").getAsJsonObject("opponentMatch").get("id"), b.last("matchCancelled").getAsJsonObject("match").get("id"));
    }

    @Test
    public void opponentCancellingARandomMatchRestartsTheSearchAfterTheCountdown() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        b.send("findRandomMatch", "{}");
        mainFragment(main).openMultiplayerLobby(MatchPanelFragment.MultiplayerLobby.FIND_RANDOM_MATCH);
        // Waits for the loading event, so both sides are paired before the cancel.
        await(() -> panel(main) != null && b.last("loading") != null);
        View panelView = panel(main).getView();

        b.send("cancelMatch", "{}");
        await(() -> text(panelView, IdRes.title_text).equals("Match cancelled"));
        assertEquals(View.VISIBLE, panelView.findViewById(IdRes.countdown_text).getVisibility());

        // The opponent searches again; the app joins the search only when its countdown ends.
        b.send("findRandomMatch", "{}");
        // Three seconds in, the countdown is still shown; after three more the search is running
        // again, so the countdown ends between 3 and 6 s of fake time.
        idleFor(3000);
        assertEquals(View.VISIBLE, panelView.findViewById(IdRes.countdown_text).getVisibility());
        idleFor(3000);
        assertEquals(View.VISIBLE, panelView.findViewById(IdRes.search_progress).getVisibility());
        // A second matchJoined shows the two were paired again after the restart.
        await(() -> b.count("matchJoined") == 2);
    }

    @Test
    public void joiningAnInviteThatCannotBeJoinedShowsWhy() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        // A third guest is the invitee, so the app opens matches that it was never invited to over
        // the socket.
        Opponent c = opponent();

        // The app's invites come as links (no socket event): one cancelled by its creator.
        String cancelled = createMatch(b, c.id);
        // Cancels the creator's current match, which the invitee learns through matchCancelled.
        b.send("cancelMatch", "{}");
        await(() -> c.last("matchCancelled") != null);
        // The invite is built locally, standing for an opened link rather than a socket event.
        mainFragment(main).openMatchInvite(inviteTo(cancelled, b));
        await(() -> panel(main) != null && text(panel(main).getView(), IdRes.title_text).equals("Match cancelled"));
        panel(main).getView().findViewById(IdRes.close_button).performClick();
        await(() -> panel(main) == null);
        // Back closes the lobby before the second case opens it again.
        main.onBackPressed();
        await(() -> lobby(main) == null);

        // Taken by another player first.
        String full = createMatch(b, c.id);
        // One invite per createMatch, so two means the second match is open.
        await(() -> c.count("matchInvite") == 2);
        // The invitee fills the match's two places before the app tries to join.
        c.send("joinMatch", "{\"matchId\":\"" + full + "\"}");
        await(() -> c.last("matchJoined") != null);
        mainFragment(main).openMatchInvite(inviteTo(full, b));
        await(() -> panel(main) != null && text(panel(main).getView(), IdRes.title_text).equals("Match full"));
    }

    @Test
    public void inviteArrivingDuringTheSearchShowsTheBanner() throws Exception {
        MainActivity main = startApp();
        Opponent b = opponent();
        mainFragment(main).openMultiplayerLobby(MatchPanelFragment.MultiplayerLobby.FIND_RANDOM_MATCH);
        await(() -> panel(main) != null && ActionQueue.getInstance().isConnected());
        View panelView = panel(main).getView();
        // The banner starts hidden, so its appearance below comes from the invite.
        assertEquals(View.GONE, panelView.findViewById(IdRes.invite_panel).getVisibility());

        // The invite to the app's user arrives while the app is searching.
        createMatch(b, User.getInstance().getId());
        await(() -> panelView.findViewById(IdRes.invite_panel).getVisibility() == View.VISIBLE);
        assertEquals(b.name, text(panelView, IdRes.invite_name));
        assertEquals("invited you to a match", text(panelView, IdRes.invite_message));
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        // Binding to a loopback port chosen by the system and closing it at once gives a port
        // known to have no listener, so connections to it are refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        closed.close();
        MainActivity main = startApp();
        // The server goes away: the connection drops and the address answers no more.
        ActionQueue.getInstance().disconnect();
        Config.api_base_url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        mainFragment(main).openMultiplayerLobby(MatchPanelFragment.MultiplayerLobby.FIND_RANDOM_MATCH);
        await(() -> {
            MatchPanelFragment panel = panel(main);
            // The error shows as a message dialog held in the panel's child fragment manager.
            Fragment dialog = panel != null ? panel.getChildFragmentManager().findFragmentByTag("MessageDialogFragment") : null;
            return dialog != null && dialog.getView() != null
                    && shows(dialog.getView(), "Could not reach the game server. Check your connection and try again.");
        });
    }

    @Test
    public void inviteLinkOpensTheJoinPanelAndJoinsTheMatch() throws Exception {
        // The other player reserves a match and opens it; its app builds the link from the reply.
        Opponent b = opponent();
        b.send("requestInviteLink", "{}");
        await(() -> b.last("challengeRequest") != null);
        // No invitees: the match is open to anyone who uses the link.
        b.send("createMatch", "{\"opponents\":[],\"size\":2}");
        // Converts the reply into the app's model, which builds the link through a callback that
        // may run later, hence the wait below.
        ChallengeRequestObject challenge = new Gson().fromJson(b.last("challengeRequest"), ChallengeRequestObject.class);
        // A one-element array so the lambda can store the link.
        String[] link = new String[1];
        challenge.getInviteLink(l -> link[0] = l);
        await(() -> link[0] != null);

        // The user opens the link: the app starts on the join panel, which joins that match.
        MainActivity main = startApp(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0]))).get();
        await(() -> panel(main) != null && b.last("loading") != null);
        assertEquals(challenge.getMatchId(), b.last("matchJoined").getAsJsonObject("match").get("id").getAsString());
        assertEquals(User.getInstance().getId(), b.last("matchJoined").getAsJsonArray("players").get(1).getAsJsonObject().get("id").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        await(() -> b.name.equals(((TextView) panel(main).getView().findViewById(IdRes.opponent_name)).getText().toString()));
    }

    @Test
    public void matchEventsInTheBackgroundPostTheMatchNotifications() throws Exception {
        // Activities of earlier tests in this JVM were never stopped: none of them is on screen.
        ReflectionHelpers.setStaticField(LifecycleHelper.class, "visibleCount", 0);
        // Keeps the controller so the activity can be moved to the background below.
        ActivityController<MainActivity> app = startApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity main = app.get();
        Opponent b = opponent();
        main.findViewById(IdRes.multiplayer_btn).performClick();
        await(() -> ActionQueue.getInstance().isConnected());

        // Home: the app goes to the background; the other player invites the user, then cancels.
        app.pause().stop();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        b.send("requestInviteLink", "{}");
        await(() -> b.last("challengeRequest") != null);
        b.send("createMatch", "{\"opponents\":[\"" + User.getInstance().getId() + "\"],\"size\":2}");
        await(() -> shadowOf(manager).getNotification(41001) != null);
        Notification invite = shadowOf(manager).getNotification(41001);
        assertEquals(b.name + " invited you to a match", invite.extras.getString(Notification.EXTRA_TITLE));
        // While the app is in the background, no join panel opens.
        assertNull(panel(main));

        b.send("cancelMatch", "{}");
        // The cancellation is posted under its own notification id, with text naming the opponent.
        await(() -> shadowOf(manager).getNotification(71001) != null);
        assertEquals(b.name + " cancelled the match.",
                shadowOf(manager).getNotification(71001).extras.getString(Notification.EXTRA_TEXT));
    }
}
