package com.telvevel.logocore.views.adapters;

import com.telvevel.logocore.TestSettings;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;

import app.resources.IdRes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a logo from its page: the Facebook share carries ShareBundleBuilder's link and text. */
@RunWith(RobolectricTestRunner.class)
public class LogoShareTest {

    /** The share link comes from the settings; in multiple choice mode the share buttons show at once. */
    @BeforeClass
    public static void shareLink() throws Exception {
        TestSettings.use("share-settings", "{\"fb_url\": \"https://example.com/logoquiz\", \"multiple_choice_mode\": true}");
    }

    @AfterClass
    public static void clearSettings() {
        TestSettings.restore();
    }

    static View visible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void facebookShareSendsTheLogosLinkAndText() {
        MainActivity main = StartTest.startFromLauncher();
        // The Facebook app is installed.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);

        main.findViewById(IdRes.primary_play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(IdRes.lastPlayedType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView packs = main.findViewById(IdRes.packs_list);
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        View share = visible(main.findViewById(IdRes.fragment_container), IdRes.facebook_share_button);
        assertNotNull(share);
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        assertEquals("https://example.com/logoquiz", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Logo 101 (Acme, Technology) is number 1 of pack 1.
        assertEquals("Do you know this logo? Technology - Guess the logo from " + Game.packs.getPack(1).getName()
                + ", number 1 - Play the logo quiz and test your brand knowledge.", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
