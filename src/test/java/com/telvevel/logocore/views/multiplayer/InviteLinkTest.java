package com.telvevel.logocore.views.multiplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvevel.logocore.helpers.share.LifecycleHelper;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An invite link opening the join path, and match events posting notifications while the app is in
 * the background; the other player is a plain WebSocket client of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteLinkTest {

    private static GameServer server;
    private static String base;
    private final List<WebSocket> sockets = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start(0, null, null);
        base = "http://127.0.0.1:" + server.getPort() + "/";
        File settings = new File("target/invite-link-test-settings.json");
        settings.getParentFile().mkdirs();
        java.nio.file.Files.write(settings.toPath(), ("{\"api_base_url\":\"" + base + "\",\"cdn_url\":\"" + base
                + "cdn/\",\"mp_images_cdn_url\":\"" + base + "mp_images/\",\"dynamic_link_base_uri\":\"" + base
                + "invite\",\"dynamic_link_uri_prefix\":\"" + base + "link\"}").getBytes("UTF-8"));
        System.setProperty("logocore.settings", settings.getAbsolutePath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeSockets() {
        ActionQueue.getInstance().disconnect();
        for (WebSocket ws : sockets) {
            ws.close(1000, null);
        }
    }

    /** The other player, a guest of the server: its id, name and the events it received. */
    private static class Opponent {
        String id;
        String name;
        WebSocket ws;
        final List<JsonObject> events = new ArrayList<>();

        void send(String event, String data) {
            ws.send("{\"event\":\"" + event + "\",\"data\":" + data + "}");
        }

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
    }

    private Opponent opponent() throws Exception {
        final Opponent o = new Opponent();
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(base + "v1/auth")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"via\":\"guest\"}")).build()).execute()) {
            JsonObject reply = new JsonParser().parse(r.body().string()).getAsJsonObject();
            o.id = reply.getAsJsonObject("user").get("id").getAsString();
            o.name = reply.getAsJsonObject("user").get("name").getAsString();
            o.ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(base + "v1/socket?authToken=" + reply.get("authToken").getAsString()).build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket socket, String text) {
                    synchronized (o.events) {
                        o.events.add(new JsonParser().parse(text).getAsJsonObject());
                    }
                }
            });
        }
        sockets.add(o.ws);
        return o;
    }

    /** Runs the main looper's due tasks until the condition holds (network replies arrive on it). */
    private static void await(BooleanSupplier condition) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            looper.poll(50);
        }
    }

    /** The app opened through the splash with the given intent, once its guest session is up. */
    private static ActivityController<MainActivity> startApp(Intent intent) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 1_000_000, 1_000_000);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        await(() -> !TextUtils.isEmpty(AppPreferences.getAuthToken()) && User.getInstance() != null
                && !TextUtils.isEmpty(User.getInstance().getId()));
        return app;
    }

    private static MatchPanelFragment panel(MainActivity main) {
        Fragment lobby = main.getSupportFragmentManager().findFragmentByTag(MultiplayerFragment2.TAG);
        Fragment f = lobby != null ? lobby.getChildFragmentManager().findFragmentByTag(MatchPanelFragment.class.getSimpleName()) : null;
        return f instanceof MatchPanelFragment && f.getView() != null ? (MatchPanelFragment) f : null;
    }

    @Test
    public void inviteLinkOpensTheJoinPanelAndJoinsTheMatch() throws Exception {
        // The other player reserves a match and opens it; its app builds the link from the reply.
        Opponent b = opponent();
        b.send("requestInviteLink", "{}");
        await(() -> b.last("challengeRequest") != null);
        b.send("createMatch", "{\"opponents\":[],\"size\":2}");
        ChallengeRequestObject challenge = new Gson().fromJson(b.last("challengeRequest"), ChallengeRequestObject.class);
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
        assertNull(panel(main));

        b.send("cancelMatch", "{}");
        await(() -> shadowOf(manager).getNotification(71001) != null);
        assertEquals(b.name + " cancelled the match.",
                shadowOf(manager).getNotification(71001).extras.getString(Notification.EXTRA_TEXT));
    }
}
