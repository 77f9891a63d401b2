/*
 * Test support that starts a local GameServer, writes a settings file pointing the app's URLs at
 * it, and routes RxJava io work onto the calling thread. Tests call start in class setup and stop
 * in teardown, and in between use launch, then settle or waitFor after each action. Settle depends
 * on start's scheduler hook: because io work runs in place, the only places where work can still
 * be pending are OkHttp's running calls and the main looper.
 */
package com.telvevel.logocore.helpers.network;

import com.telvevel.logocore.TestSettings;
import android.content.Intent;
import android.os.Looper;

import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.SplashActivity;

import gameserver.GameServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the stand-in game server behind the app's settings, the start, and waiting for replies. */
public final class StandInServer {

    /**
     * Holds only static helpers, so no instances are made.
     */
    private StandInServer() {
    }

    /** Starts the server on 127.0.0.1 and points the settings file (api_base_url, cdn_url) at it. */
    public static GameServer start(String name, String extraSettings) throws Exception {
        // Port 0 lets the server take a free port, which getPort reads back.
        GameServer server = GameServer.start(0, null, null);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        // extraSettings is pasted just before the closing brace, so it must begin with a comma and
        // hold complete JSON members.
        TestSettings.use("settings-" + name, ("{\"api_base_url\":\"" + base + "\",\"cdn_url\":\"" + base + "cdn/\",\"mp_images_cdn_url\":\""
                + base + "mp_images/\"" + extraSettings + "}"));
        // Trampoline runs io work on the thread that subscribes, so the request code runs where
        // settle can wait on it.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        return server;
    }

    /**
     * Stops the server (null: already stopped by the test), gives RxJava its own schedulers back and
     * the settings the test class found, so that the next class does not read this server's.
     */
    public static void stop(GameServer server) {
        if (server != null) {
            server.stop();
        }
        // Clears every RxJava hook, the io handler from start among them.
        RxJavaPlugins.reset();
        TestSettings.restore();
    }

    /** The launcher start: SplashActivity, then the MainActivity it opens, on the main menu. */
    public static MainActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() creates, starts and resumes the splash screen; the idle that follows lets it
        // post its start of MainActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        idle();
        // Using the intent the splash screen actually started keeps any extras it added for
        // MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * Runs only the tasks that are already due on the main looper; it does not move the clock
     * forward.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done is true (60 s at most): for work on the app's own threads. */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is wall-clock time, since the work being waited on runs on real threads.
        long end = System.currentTimeMillis() + 60_000;
        idle();
        while (!done.getAsBoolean()) {
            assertTrue("the app did not finish in time", System.currentTimeMillis() < end);
            // Yields to the other threads, such as OkHttp's, between polls instead of spinning.
            Thread.yield();
            idle();
        }
    }

    /**
     * Runs the main looper until the app has no request to the server running and nothing left to
     * do on the main thread (60 s at most). RxJava's io work runs in place (see start), so every
     * request is either a running OkHttp call or a task on the main looper.
     */
    public static void settle() {
        // Reads the dispatcher of the app's own client, so only the app's calls are counted.
        Dispatcher calls = ((OkHttpClient) NetworkServiceFactory.getClient().callFactory()).dispatcher();
        long end = System.currentTimeMillis() + 60_000;
        idle();
        // Both conditions must hold at the same moment: a finished call posts to the main looper,
        // and a main-thread task can start a new call.
        while (calls.runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("the app did not settle in time", System.currentTimeMillis() < end);
            Thread.yield();
            idle();
        }
    }
}
