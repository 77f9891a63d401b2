package com.telvevel.logocore.views;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.IdRes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promo pack on the main menu (settings: promo_pid 11, the first Cars pack). */
@RunWith(RobolectricTestRunner.class)
public class PromoPackTest {

    private static String previous;

    @BeforeClass
    public static void settings() throws Exception {
        File file = new File("target/settings-promo.json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "{\"promo_pid\":11}".getBytes("UTF-8"));
        previous = System.setProperty("logocore.settings", file.getAbsolutePath());
    }

    @AfterClass
    public static void restore() {
        if (previous == null) System.clearProperty("logocore.settings");
        else System.setProperty("logocore.settings", previous);
    }

    @Test
    public void promoPackOpensItsTypeOverThePackTypes() {
        MainActivity main = StartTest.startFromLauncher();
        TextView promo = main.findViewById(IdRes.secondary_play_btn);
        assertEquals("Pack 1", promo.getText().toString());
        promo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PackTabsFragment play = (PackTabsFragment) main.getSupportFragmentManager().findFragmentByTag("PlayFragment");
        Fragment packs = play.getChildFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(packs instanceof PacksFragment);
        assertEquals("Cars", ((TextView) packs.getView().findViewById(IdRes.type_title)).getText().toString());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.getChildFragmentManager().findFragmentById(IdRes.fragment_container) instanceof PackTypesFragment);
    }
}
