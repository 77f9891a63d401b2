/*
 * Checks pack downloads from the CDN into the local image cache. The first test taps the promo
 * pack's play button and waits for the play screen. It then checks that the pack is marked
 * downloaded and that its first logo was requested and stored, stops the server, and loads every
 * logo and answer image from the cache alone. The second test counts download threads against a
 * snapshot taken before launch. It checks that the background download at start ends, and that a
 * manual download in offline mode also ends its threads.
 */
package com.telvevel.logocore.helpers;

import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevel.logocore.helpers.network.StandInServer;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.dialogs.SettingsDialog;

import app.resources.IdRes;

import gameserver.GameServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Pack downloads from the CDN stand-in into the image cache, then shown without the server. */
@RunWith(RobolectricTestRunner.class)
public class PackDownloadTest {

    /**
     * Both class hooks share this server. The first test stops it partway through, and stopServer
     * still passes it to StandInServer.stop.
     */
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Pack 1 is the promo pack: the main menu's secondary play button downloads it, then plays it.
        // Large logo images are not bundled with the app, so they come from the CDN.
        server = StandInServer.start("PackDownloadTest", ",\"promo_pid\":1,\"logo_image_size_name\":\"large\"");
    }

    @AfterClass
    public static void stopServer() {
        StandInServer.stop(server);
    }

    @Test
    public void promoPackDownloadsItsImagesAndTheyShowWithTheServerStopped() {
        // Registers the data directory with StatFs as 1,000,000 blocks, 500,000 of them free and
        // available, so free-space queries there report room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        MainActivity main = StandInServer.launch();
        StandInServer.settle();

        main.findViewById(IdRes.secondary_play_btn).performClick();
        // The play screen appears only after the download, so once PlayFragment exists,
        // isPackDownloaded should already be true.
        StandInServer.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("PlayFragment") != null);
        assertTrue(PackDownloadHelper.isPackDownloaded(1));
        List<String> requests = server.getRequestLog();
        Logo acme = Game.logos.getPackLogosArray(1).get(0);
        String path = acme.getImageUrl().substring(acme.getImageUrl().indexOf("/cdn/"));
        assertTrue(requests.toString(), requests.contains("GET " + path));
        assertTrue(new File(FileUtils.getLocalImagePath(acme.getImageUrl())).length() >= 500);

        // With the server stopped, every image that still loads can only have come from the local
        // cache written by the download.
        server.stop();
        for (Logo logo : Game.logos.getPackLogosArray(1)) {
            assertNotNull(logo.getImageUrl(), ImageLoader.getInstance().loadImageSync(logo.getImageUrl()));
            assertNotNull(logo.getAnswerImageUrl(), ImageLoader.getInstance().loadImageSync(logo.getAnswerImageUrl()));
        }
    }

    /** Live threads that a pack download started, less those of earlier tests in this JVM. */
    private static int downloadThreads(Set<Thread> before) {
        // A thread counts when it is not in the before snapshot and its stack holds a frame of a
        // lambda body in PackDownloadHelper, that is, a method name starting with lambda$. The
        // break makes sure a thread with several such frames is counted once.
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : thread.getValue())
                if (!before.contains(thread.getKey()) && e.getClassName().equals(PackDownloadHelper.class.getName()) && e.getMethodName().startsWith("lambda$")) {
                    count++;
                    break;
                }
        return count;
    }

    @Test
    public void backgroundAndOfflineModeDownloadsEndTheirThreads() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // Thread.getAllStackTraces returns a new map, so this key set is a fixed list of the
        // threads alive before launch, including those left over from earlier tests.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        MainActivity main = StandInServer.launch();
        StandInServer.settle();
        // the download that the start began in the background (not on WiFi here) is over
        StandInServer.waitFor(() -> downloadThreads(before) == 0);

        // offline mode on in the settings, then a pack row's download button
        main.findViewById(IdRes.settings_btn).performClick();
        StandInServer.idle();
        SettingsDialog settings = (SettingsDialog) main.getSupportFragmentManager().findFragmentByTag(SettingsDialog.TAG);
        // Turning offline mode on opens a confirmation dialog as a child of SettingsDialog, and
        // the first child fragment's OK button confirms it.
        settings.getView().findViewById(IdRes.offline_mode_button).performClick();
        StandInServer.idle();
        settings.getChildFragmentManager().getFragments().get(0).getView().findViewById(IdRes.dialog_ok_button).performClick();
        settings.dismiss();
        main.findViewById(IdRes.primary_play_btn).performClick();
        StandInServer.idle();
        Fragment play = main.getSupportFragmentManager().findFragmentByTag("PlayFragment");
        // The pack type list lives in a fragment_container inside PlayFragment's child fragments,
        // not in the activity's own container.
        play.getChildFragmentManager().findFragmentById(IdRes.fragment_container).getView().findViewById(IdRes.lastPlayedType).performClick();
        StandInServer.idle();
        ListView packs = play.getChildFragmentManager().findFragmentById(IdRes.fragment_container).getView().findViewById(IdRes.packs_list);
        packs.getChildAt(0).findViewById(IdRes.downloadButton).performClick();
        StandInServer.waitFor(() -> PackDownloadHelper.isPackDownloaded(1));
        // Both waits matter: the first shows the pack finished downloading, the second that its
        // threads have ended as well.
        StandInServer.waitFor(() -> downloadThreads(before) == 0);
    }
}
