/*
 * Robolectric tests of the main menu's secondary button when the settings name a promo pack. The
 * settings are swapped in once before the class's tests and put back after all of them, so other
 * test classes do not run with a promo pack. One test follows the promo from the menu into the
 * pack's logos and backs out through its type and the pack types. The other points Config at a
 * pack id the pack list lacks and checks that the tap leaves the menu up.
 */
package com.telvevel.logocore.views;

import com.telvevel.logocore.TestSettings;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvevel.logocore.models.Config;

import app.resources.IdRes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promo pack on the main menu (settings: promo_pid 11, the first Cars pack). */
@RunWith(RobolectricTestRunner.class)
public class PromoPackTest {

    @BeforeClass
    public static void settings() throws Exception {
        TestSettings.use("settings-promo", "{\"promo_pid\":11}");
    }

    @AfterClass
    public static void restore() {
        TestSettings.restore();
    }

    @Test
    public void promoPackOpensReadyToPlayOverItsTypeAndThePackTypes() {
        MainActivity main = StartTest.startFromLauncher();
        TextView promo = main.findViewById(IdRes.secondary_play_btn);
        // With a promo pack set, the secondary button shows the pack's name instead of a type.
        assertEquals("Pack 1", promo.getText().toString());
        promo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PackTabsFragment play = (PackTabsFragment) main.getSupportFragmentManager().findFragmentByTag("PlayFragment");
        Fragment logos = play.getChildFragmentManager().findFragmentById(IdRes.fragment_container);
        assertTrue(logos instanceof LogosFragment);
        assertEquals(3, ((GridView) logos.getView().findViewById(IdRes.logos_grid)).getAdapter().getCount());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back from the logos lands on the promo pack's type, Cars, even though its pack list was
        // never opened.
        Fragment packs = play.getChildFragmentManager().findFragmentById(IdRes.fragment_container);
        assertEquals("Cars", ((TextView) packs.getView().findViewById(IdRes.type_title)).getText().toString());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.getChildFragmentManager().findFragmentById(IdRes.fragment_container) instanceof PackTypesFragment);
    }

    @Test
    public void aPromoPackMissingFromThePackListLeavesTheMenuUp() {
        shadowOf(Looper.getMainLooper()).idle(); // the settings have landed
        // Set after the idle, so it follows the settings just loaded.
        Config.promo_pid = 999; // a promo pack the pack list does not hold
        MainActivity main = StartTest.startFromLauncher();
        TextView promo = main.findViewById(IdRes.secondary_play_btn);
        assertEquals(View.VISIBLE, promo.getVisibility());
        // the tap finds no pack to open and the menu stays
        promo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("PlayFragment"));
    }
}
