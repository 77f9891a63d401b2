/*
 * Checks the main menu's upgrade slot with Robolectric: it shows "Upgrade", a tap opens the offer
 * in a dialog with the price filled into its message, Back closes only that dialog, and after a
 * one-second wait a second tap opens it again. Buying there without BillingClient.completePurchase
 * gets the unpaid answer, so remove-ads stays off and the offer closes.
 */
package lib.app.overlay;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.dialog;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.idle;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.start;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The main menu's ad slot and the upgrade offer it opens. */
@RunWith(RobolectricTestRunner.class)
public class OverlayControllerTest {

    @Test
    public void theUpgradeSlotOpensTheOfferInItsOwnWindowWhichBackClosesAndWhoseBuyButtonGoesToBilling() {
        MainActivity main = start();
        View slot = main.findViewById(app.R.id.ad_slot);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("Upgrade", ((TextView) slot).getText().toString());
        click(main.getWindow().getDecorView(), app.R.id.ad_slot);
        Dialog offer = dialog();
        View content = offer.getWindow().getDecorView();
        String text = text(content, app.R.id.upgrade_message);
        // The expected text is the upgrade_message string with its [price] placeholder replaced by
        // product_remove_ads_price, so the check follows the resources and not fixed wording.
        assertEquals(main.getString(app.R.string.upgrade_message).replace("[price]", main.getString(app.R.string.product_remove_ads_price)), text);
        // Back closes the offer, not the app
        offer.onBackPressed();
        idle();
        assertFalse(offer.isShowing());
        // The activity is not finishing, so Back was handled by the dialog and never reached it.
        assertFalse(main.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS); // the slot takes one tap a second
        click(main.getWindow().getDecorView(), app.R.id.ad_slot);
        offer = dialog();
        content = offer.getWindow().getDecorView();

        // the billing stand-in answers unpaid: nothing is granted and the offer closes
        click(content, app.R.id.upgrade_buy_button);
        assertFalse(Config.hasRemoveAds());
        assertFalse(offer.isShowing());
    }
}
