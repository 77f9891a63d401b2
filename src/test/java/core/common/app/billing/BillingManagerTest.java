/*
 * Drives purchases through the app with Robolectric, using HintButtonsTest's helpers to start the
 * activity, open dialogs and idle the main looper. Each test first buys without paying and checks
 * that nothing is granted, then taps the same button again and pays with
 * BillingClient.completePurchase, which returns true only while a purchase flow is open. The first
 * test checks the remove-ads flag and how the menu looks after a restart; the second checks hint
 * counts, the store's counter text and the special offer. storeRow finds a row in a recycler list
 * by its title.
 */
package core.common.app.billing;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.telvevel.logocore.views.adapters.HintButtonsTest.click;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.dialog;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.start;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.idle;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.openLogo;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.page;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.store;
import static com.telvevel.logocore.views.adapters.HintButtonsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Purchases through the billing stand-in, which answers unpaid unless the test pays. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test
    public void removeAdsFromTheMainMenuIsOnlyGrantedWhenPaid() {
        MainActivity main = start();
        View removeAds = main.findViewById(app.R.id.remove_ads_btn);
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        removeAds.performClick();
        // Lets the USER_CANCELED answer that launchBillingFlow posts reach the app before the flag
        // is read.
        idle();
        assertFalse(Config.hasRemoveAds());

        removeAds.performClick();
        // Paid right after the click and before any idle; once the looper runs the posted
        // cancellation, the flow is closed and this would return false.
        assertTrue(BillingClient.completePurchase());
        idle();
        assertTrue(Config.hasRemoveAds());
        // kept: on the next start the menu offers it no more, nor the upgrade slot
        main = start();
        assertEquals(View.GONE, main.findViewById(app.R.id.remove_ads_btn).getVisibility());
        assertEquals(View.GONE, main.findViewById(app.R.id.ad_slot).getVisibility());
    }

    @Test
    public void hintsBoughtThroughTheStoresSpecialOfferAreOnlyGrantedWhenPaidAndCompleteTheOffer() {
        MainActivity main = openLogo(0);
        click(page(main, 0), app.R.id.next_hint_button); // no hints: the store opens
        View store = store(main).getDialog().getWindow().getDecorView();
        click(storeRow(store, app.R.id.store_list, "Special offer"), app.R.id.store_item_button); // the products open over it
        View row = storeRow(dialog().getWindow().getDecorView(), app.R.id.main_view, "100 hints");
        click(row, app.R.id.store_item_button);
        assertEquals(0, User.getInstance().getHints());
        assertEquals("Your hints: 0", text(store, app.R.id.store_hints_text));

        // Clicked with performClick and paid at once, before the main looper runs the cancellation
        // launchBillingFlow posts.
        row.findViewById(app.R.id.store_item_button).performClick();
        assertTrue(BillingClient.completePurchase());
        idle();
        // The idle delivers nothing more for this purchase, since completePurchase cleared the
        // open flow and the posted cancellation then finds it gone.
        assertEquals(100, User.getInstance().getHints());
        assertEquals("Your hints: 100", text(store, app.R.id.store_hints_text));
        // the paid purchase completed the offer: its 5 extra hints are claimed in the store
        click(dialog().getWindow().getDecorView(), app.R.id.close_button); // closes the products
        click(storeRow(store, app.R.id.store_list, "Special offer"), app.R.id.store_item_button);
        // The 100 bought plus the offer's 5 make 105.
        assertEquals(105, User.getInstance().getHints());
    }

    /**
     * Scrolls to each position and idles so that the row is laid out, since findViewByPosition
     * gives null for rows that are not. Returns the first row whose title text equals title
     * exactly, and fails the test with an AssertionError when none does. Used on both the store's
     * list and the products dialog's main_view list.
     */
    static View storeRow(View dialog, int listId, String title) {
        RecyclerView list = dialog.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i); // as far down as the row is
            idle();
            View row = list.getLayoutManager().findViewByPosition(i);
            if (title.equals(((TextView) row.findViewById(app.R.id.store_item_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no store row " + title);
    }
}
