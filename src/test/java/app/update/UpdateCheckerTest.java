/*
 * Checks the forced update prompt: before the tests a settings file sets a minimum version, the
 * main activity is started, and the latest alert dialog's title, message and buttons are checked,
 * ending with the store link it opens.
 */
package app.update;

import com.telvevel.logocore.TestSettings;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check on the main menu, with Config's minimum version from the settings file. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @BeforeClass
    public static void minimumAboveThisVersion() throws Exception {
        // Installs settings with update_min_version 5 for every test in the class; the test
        // expects the app's own version to be below it.
        TestSettings.use("update-settings", "{\"update_min_version\": 5}");
    }

    @AfterClass
    public static void clearSettings() {
        // Restores the normal settings after the class, so other test classes do not get this
        // minimum version.
        TestSettings.restore();
    }

    @Test
    public void versionBelowTheMinimumShowsTheRequiredUpdateDialog() {
        MainActivity main = StartTest.startFromLauncher();
        // The check must have shown its dialog by the time startFromLauncher returns, since the
        // test reads it right away.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Update required", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("This version of "));
        // An empty negative button means the user cannot postpone the update, which fits a
        // required update.
        assertEquals(0, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().length());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pressing the positive button opens the app's store page for this package.
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
