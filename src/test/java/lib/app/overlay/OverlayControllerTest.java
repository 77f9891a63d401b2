package lib.app.overlay;

import android.view.View;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.views.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.noDialogQueued;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.start;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The main menu's ad slot and the upgrade offer it opens. */
@RunWith(RobolectricTestRunner.class)
public class OverlayControllerTest {

    @After
    public void noDialogLeft() {
        noDialogQueued();
    }

    @Test
    public void theAdSlotOpensTheUpgradeOfferWhoseBuyButtonGoesToBilling() {
        MainActivity main = start();
        View slot = main.findViewById(app.R.id.ad_slot);
        assertEquals(View.VISIBLE, slot.getVisibility());
        click(main.getWindow().getDecorView(), app.R.id.ad_slot);
        View content = main.findViewById(android.R.id.content);
        String offer = text(content, app.R.id.upgrade_message);
        assertEquals(main.getString(app.R.string.upgrade_message).replace("[price]", main.getString(app.R.string.product_remove_ads_price)), offer);

        // the billing stand-in answers unpaid: nothing is granted and the offer closes
        click(content, app.R.id.upgrade_buy_button);
        assertFalse(Config.hasRemoveAds());
        assertNull(content.findViewById(app.R.id.upgrade_message));
    }
}
