/*
 * Tests rewarded videos and interstitials in multiple choice mode, reusing HintButtonsTest's
 * helpers to start the app, find pages, click and read dialogs. openCars goes from the main menu
 * to the first logo page of the first pack type. answer picks an option by its text and lets the
 * app react. The tests check that a video adds hints, that a second interstitial is held back by
 * the pacing, and that a paid ad removal stops interstitials both at once and after a fresh start.
 */
package com.telvevel.logocore.helpers.ads;

import com.telvevel.logocore.TestSettings;
import com.android.billingclient.api.BillingClient;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.views.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.start;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.dialog;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.idle;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.page;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rewarded videos and interstitials through the ad stand-in, in multiple choice mode. The pacing
 * runs on the wall clock, so the settings make it decidable: no interval since the session start,
 * an hour between two interstitials.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @BeforeClass
    public static void settings() throws Exception {
        // An interval of -1 and a minimum delay of 3600 are what make the pacing predictable
        // against the wall clock. restore puts the earlier settings back after the class.
        TestSettings.use("settings-ads", ("{\"multiple_choice_mode\":true,\"interstitial_ad_interval\":-1,"
                + "\"interstitial_ad_min_delay\":3600}"));
    }

    @AfterClass
    public static void clearSettings() {
        TestSettings.restore();
    }

    /** The first logo page of the Cars category (solving two of its logos unlocks nothing). */
    static MainActivity openCars() {
        // start() launches a new app instance. The overload navigates an instance that is already
        // running, which the purchase test needs so it can play after buying.
        return openCars(start());
    }

    static MainActivity openCars(MainActivity main) {
        main.findViewById(app.R.id.primary_play_btn).performClick();
        idle();
        ListView types = main.findViewById(app.R.id.pack_types_list);
        // The item id comes from the adapter, so any listener that checks the id sees the real
        // first row.
        types.performItemClick(types.getChildAt(0), 0, types.getItemIdAtPosition(0));
        idle();
        ListView packs = main.findViewById(app.R.id.packs_list);
        packs.performItemClick(packs.getChildAt(0), 0, packs.getItemIdAtPosition(0));
        idle();
        return main;
    }

    static void answer(MainActivity main, int index, String name) {
        // Only options the RecyclerView has laid out are children, so an option scrolled out of
        // view would not be found.
        ViewGroup options = page(main, index).findViewById(app.R.id.answers_recycler);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = options.getChildAt(i).findViewById(app.R.id.answer_option_text);
            if (option.getText().toString().equals(name)) {
                option.performClick();
                // Three seconds of looper time let the result and any interstitial that follows
                // run before the caller checks counters. A name with no matching option ends in an
                // AssertionError that names it.
                shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
                return;
            }
        }
        throw new AssertionError("no option " + name);
    }

    @Test
    public void aRewardedVideoOnALogoPageAddsHintsPerVideo() {
        MainActivity main = openCars();
        View page = page(main, 0);
        assertEquals(View.VISIBLE, page.findViewById(app.R.id.watch_video_button).getVisibility());
        click(page, app.R.id.watch_video_button);
        assertEquals("Watch a short video and get " + Config.hints_per_video + " hints?",
                text(dialog().getWindow().getDecorView(), app.R.id.dialog_message));
        click(dialog().getWindow().getDecorView(), app.R.id.dialog_ok_button);
        assertEquals("You received " + Config.hints_per_video + " hints!", text(dialog().getWindow().getDecorView(), app.R.id.hints_text));
        // The test expects the balance to equal the reward exactly, so the user has no hints
        // before the video.
        assertEquals(Config.hints_per_video, User.getInstance().getHints());
    }

    @Test
    public void anInterstitialFollowsASolvedLogoOnlyAsOftenAsThePacingAllows() {
        MainActivity main = openCars();
        answer(main, 0, "Roadster");
        // The first solved logo shows an interstitial at once, since the settings set no interval
        // since the session start.
        assertEquals(1, AppPreferences.getInterstitialAdsShown());

        // the next one is ready, but an hour must pass between two
        assertTrue(main.getAdManager().isInterstitialAvailable());
        answer(main, 1, "Speedo");
        assertEquals(1, AppPreferences.getInterstitialAdsShown());
        // A loaded interstitial is not enough: with an hour's minimum gap, canShowAds is false and
        // the count stays at 1.
        assertFalse(AdManager.canShowAds());
    }

    @Test
    public void oncePaidRemoveAdsStopsTheInterstitialsNowAndAtTheNextStart() {
        MainActivity main = start();
        main.findViewById(app.R.id.remove_ads_btn).performClick();
        // The test expects completePurchase to return true, completing the purchase the remove-ads
        // button started. Idling afterwards lets the app record it.
        assertTrue(BillingClient.completePurchase());
        idle();
        answer(openCars(main), 0, "Roadster");
        assertEquals(0, AppPreferences.getInterstitialAdsShown());

        main = openCars(); // Cars has been played: the first pack is now the Brands one
        // This is a second app instance, so the purchase must have been kept from the first one
        // for no interstitial to be loaded here.
        answer(main, 0, "Acme");
        assertEquals(0, AppPreferences.getInterstitialAdsShown());
        assertFalse(main.getAdManager().isInterstitialAvailable());
    }
}
