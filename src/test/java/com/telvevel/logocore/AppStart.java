/*
 * Starts the app the way a device launcher would and records every screen it reaches, for manual
 * inspection rather than assertions. startServer runs once before the test: it starts a GameServer
 * and writes settings whose three URLs all point at it. start then builds SplashActivity from a
 * MAIN/LAUNCHER intent. For each activity it idles the main looper, hands the activity to show for
 * a screenshot and a text dump, and builds the next activity the current one started. It stops
 * when no activity was started or after five screens, whichever comes first.
 */
package com.telvevel.logocore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvevel.logocore.views.SplashActivity;

import gameserver.GameServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (left out of the normal test run): does the host's part of starting the
 * app. It launches the launcher activity as Android would, follows each activity the app starts, idles
 * the main looper so the app's own callbacks run, and for each screen writes target/screens/N-Name.png
 * and prints the texts visible on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {

    /** Starts the stand-in game server on 127.0.0.1 and points the app's settings at it. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The base URL is built from getPort() rather than from the 0 passed in, so whatever port
        // the server reports is the one the app is given.
        GameServer server = GameServer.start(0, null, null);
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        TestSettings.use("settings", ("{\"api_base_url\":\"" + base + "\",\"cdn_url\":\"" + base
                + "cdn/\",\"mp_images_cdn_url\":\"" + base + "mp_images/\"}"));
    }

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The limit of five screens ends the walk even if the app keeps starting activities; a
        // null activity also ends it.
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            // Idling first lets callbacks the app posted during setup() run before the screen is
            // captured and before its next started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) break;
            // The next activity's class is taken from the intent's component name, so the intent
            // must name an explicit component.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the new activity through create, start and resume, just as the
            // launcher activity was.
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = activity.getClass().getSimpleName();
        System.out.println("== screen " + screen + ": " + name + (activity.isFinishing() ? " (finished)" : ""));
        // A decor view that has not been laid out has zero width or height, and
        // Bitmap.createBitmap rejects zero sizes. Such a screen still gets its header line and its
        // texts, but no image.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + screen + "-" + name + ".png");
            // Creates target/screens on first use; an existing file with the same screen number
            // and name is overwritten.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: " + file);
        }
        printTexts(root);
    }

    /**
     * Walks the view tree depth first and prints every non-empty TextView, which includes
     * subclasses such as buttons and edit fields. Both INVISIBLE and GONE views are skipped
     * together with their whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
