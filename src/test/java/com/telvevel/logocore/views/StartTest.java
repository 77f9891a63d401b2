/*
 * Robolectric tests of the app's start, plus the startFromLauncher helper that every other screen
 * test begins with. The helper builds SplashActivity from a launcher intent and runs the main
 * looper. It checks that the splash started MainActivity with the launch intent carried in
 * EXTRA_INTENT and is finishing. It then builds MainActivity from that same recorded intent and
 * idles again.
 */
package com.telvevel.logocore.views;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: launcher to main menu, and Back on the main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    public static MainActivity startFromLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The launch intent must come through nested as a parcelable extra; only its action is
        // compared.
        assertEquals(launch.getAction(), ((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertTrue(splash.isFinishing());
        // Robolectric records the started intent without launching it, so MainActivity is built by
        // hand from the recorded intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void launcherOpensTheMainMenuWithTheCountFromTheDatabase() {
        MainActivity main = startFromLauncher();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("MainFragment"));
        TextView count = main.findViewById(IdRes.count_text);
        // 126 logos in the content database: (126 - 1) / 100 * 100 = 100
        assertEquals("Over 100 Logos to guess!", count.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(IdRes.primary_play_btn).getVisibility());
    }

    @Test
    public void backOnTheMainMenuFinishesTheActivity() {
        MainActivity main = startFromLauncher();
        // No idle is needed, because Back on the main menu marks the activity finishing at once.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
