/*
 * Tests the rating dialog through the real main activity: a shared helper opens it from the menu,
 * then each test picks a star, presses the action button and checks the intent that was started
 * and the state of the menu afterwards.
 */
package app.rate;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.StartTest;

import app.R;
import app.resources.IdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rate dialog from the main menu's rate-us button: high stars lead to the store, low ones to feedback. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /**
     * Static and package-visible so other tests in app.rate can open the dialog the same way. It
     * returns null when no fragment with that tag was added.
     */
    static RateDialogFragment openRateDialog(MainActivity main) {
        View rateButton = main.findViewById(IdRes.rate_us_btn);
        assertEquals(View.VISIBLE, rateButton.getVisibility());
        rateButton.performClick();
        // Running the main looper lets the fragment transaction started by the click finish, so
        // the tag lookup can find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (RateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("RateDialogFragment");
    }

    @Test
    public void fiveStarsAndConfirmOpenTheStoreAndHideTheButton() {
        MainActivity main = StartTest.startFromLauncher();
        RateDialogFragment dialog = openRateDialog(main);
        // Choosing five stars must switch the action button to its store wording, which the next
        // asserts check.
        dialog.getView().findViewById(R.id.star5).performClick();
        TextView action = dialog.getView().findViewById(R.id.action_button);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Rate now", action.getText().toString());
        action.performClick();
        // Moves the main looper's clock forward by one second, so work the click queued with a
        // delay has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
        // After a confirmed rating the menu button is hidden and the dialog is gone from the
        // fragment manager.
        assertEquals(View.GONE, main.findViewById(IdRes.rate_us_btn).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("RateDialogFragment"));
    }

    @Test
    public void twoStarsLeadToTheFeedbackEmail() {
        MainActivity main = StartTest.startFromLauncher();
        RateDialogFragment dialog = openRateDialog(main);
        // Two stars must choose the feedback path, which the button text and the mail intent
        // confirm.
        dialog.getView().findViewById(R.id.star2).performClick();
        TextView action = dialog.getView().findViewById(R.id.action_button);
        assertEquals("Send feedback", action.getText().toString());
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // The feedback goes out as a SENDTO intent with a mailto address.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        // A low rating is remembered: the menu no longer offers rating after a restart.
        main = StartTest.startFromLauncher();
        assertEquals(View.GONE, main.findViewById(IdRes.rate_us_btn).getVisibility());
    }
}
