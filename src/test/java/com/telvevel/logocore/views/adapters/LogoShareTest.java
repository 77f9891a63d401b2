package com.telvevel.logocore.views.adapters;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;

import app.resources.IdRes;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a logo from its page: the Facebook share carries ShareBundleBuilder's link and text, the Twitter one the image. */
@RunWith(RobolectricTestRunner.class)
public class LogoShareTest {

    private static GameServer server;

    /** The share link comes from the settings; in multiple choice mode the share buttons show at once; logo images come from the CDN stand-in. */
    @BeforeClass
    public static void shareLink() throws Exception {
        // The second argument is a fragment of JSON members that starts with a comma, so it can
        // follow other members of the settings object.
        server = StandInServer.start("share", ",\"fb_url\": \"https://example.com/logoquiz\", \"multiple_choice_mode\": true");
    }

    @AfterClass
    public static void clearSettings() {
        StandInServer.stop(server);
    }

    /**
     * Depth-first search for the first view with this id that is visible together with all its
     * ancestors; a subtree that is INVISIBLE or GONE is skipped whole, so a matching button on a
     * hidden page is never returned. Returns null when nothing matches.
     */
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

    /** Starts the app with the given share app installed (it takes intents of the type) and opens pack 1's first logo. */
    static MainActivity openFirstLogo(String app, String activity, String type) {
        MainActivity main = StartTest.startFromLauncher();
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = app;
        installed.activityInfo.name = activity;
        // Registers the app as a handler of ACTION_SEND with this MIME type, so the package
        // manager reports it as installed. This must happen before the share button is tapped.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType(type), installed);

        // Each click is followed by idling the main looper so that fragment transactions and
        // posted work finish before the next view is looked up; without it the next findViewById
        // could return null.
        main.findViewById(IdRes.primary_play_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(IdRes.lastPlayedType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView packs = main.findViewById(IdRes.packs_list);
        // Item 0 of the packs list is pack 1, whose first logo is the page the tests expect.
        packs.performItemClick(packs.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void facebookShareSendsTheLogosLinkAndText() {
        MainActivity main = openFirstLogo("com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", "text/plain");
        // The search starts at the fragment container and skips hidden pages, so the button found
        // belongs to the logo actually on screen.
        View share = visible(main.findViewById(IdRes.fragment_container), IdRes.facebook_share_button);
        assertNotNull(share);
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities rather than launching them, so the share intent
        // is read back here.
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getComponent().getPackageName());
        // EXTRA_TEXT carries the fb_url from the settings unchanged.
        assertEquals("https://example.com/logoquiz", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Logo 101 (Acme, Technology) is number 1 of pack 1.
        assertEquals("Do you know this logo? Technology - Guess the logo from " + Game.packs.getPack(1).getName()
                + ", number 1 - Play the logo quiz and test your brand knowledge.", sent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void twitterShareCarriesTheLogoImageForTheTwitterAppToRead() {
        MainActivity main = openFirstLogo("com.twitter.android", "com.twitter.composer.ComposerActivity", "image/jpeg");
        ImageView logo = (ImageView) visible(main.findViewById(IdRes.fragment_container), IdRes.logo_image);
        StandInServer.waitFor(() -> logo.getDrawable() != null);
        visible(main.findViewById(IdRes.fragment_container), IdRes.twitter_share_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.twitter.android", sent.getComponent().getPackageName());
        // The image travels as a content URI in EXTRA_STREAM rather than as inline bytes.
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        // The app's FileProvider serves it (the stream itself cannot be closed under this JDK's Robolectric).
        try (Cursor file = main.getContentResolver().query(image, null, null, null, null)) {
            // Exactly one row is expected; a SIZE above 0 shows that the served file is not empty.
            assertTrue(file.moveToFirst());
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }
}
