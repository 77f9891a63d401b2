/*
 * Decides whether the remove-ads offer applies and shows it two ways: a banner placed by attachTo
 * and a translucent dialog opened by show. The state is read again by refresh, which both
 * isAvailable and attachTo call, and the banner's visibility follows it. The buy button goes
 * through the activity's BillingManager when the activity is a BillingHost. The overlay field
 * marks an open dialog, and the dialog's dismiss listener clears it however the dialog closes.
 */
package lib.app.overlay;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import core.common.app.billing.BillingManager;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;

/**
 * The upgrade offer (buy "remove_ads"). It puts a banner into a host container while the offer is
 * available, and show() opens the full offer in its own window above what is open (Back closes it),
 * with a buy and a close button.
 */
public class OverlayController {

    /**
     * Implemented by activities that own an OverlayController, so other screens can reach it.
     */
    public interface OverlayHost {
        OverlayController getOverlayController();
    }

    /** Called once the controller is initialized and whenever its state may have changed. */
    public interface Listener {
        void onOverlayChanged();
    }

    /**
     * The banner, overlay and dialog are all built with this activity.
     */
    private final FragmentActivity activity;
    private Listener listener;
    private boolean initialized;
    private boolean available;
    /**
     * Created on the first attachTo and reused afterwards, so at most one banner exists per
     * controller.
     */
    private View banner;
    /**
     * Non-null exactly while the offer dialog is open; show uses it to refuse a second dialog.
     */
    private View overlay;
    private Dialog dialog;

    /**
     * Work posted to the main looper runs after the constructor returns, so a listener set right
     * after construction is still told once the controller is initialized.
     */
    public OverlayController(FragmentActivity activity) {
        this.activity = activity;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            refresh();
            if (listener != null) {
                listener.onOverlayChanged();
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Re-reads whether the offer applies: in-app purchases on, ads not yet removed, product known. */
    public void refresh() {
        // Every condition is read fresh, so a purchase of remove_ads hides the banner on the next
        // refresh.
        available = Config.iap_enabled && !Config.hasRemoveAds() && ProductCatalog.getProduct("remove_ads") != null;
        if (banner != null) {
            banner.setVisibility(available ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Refreshes first, so the answer never rests on an old value of available.
     */
    public boolean isAvailable() {
        refresh();
        return available;
    }

    /** Puts the offer's banner into the container (moving it from an earlier one). */
    public void attachTo(ViewGroup container) {
        if (banner == null) {
            ImageView image = new ImageView(activity);
            image.setImageResource(DrawableRes.promo_banner);
            image.setAdjustViewBounds(true);
            image.setOnClickListener(v -> show());
            banner = image;
        }
        // A banner already in this container is left alone; one in another container is removed
        // there first, since a view can have only one parent.
        if (banner.getParent() != container) {
            if (banner.getParent() != null) {
                ((ViewGroup) banner.getParent()).removeView(banner);
            }
            container.addView(banner);
        }
        refresh();
    }

    /** True while the banner is in a container and the offer is available. */
    public boolean isShown() {
        // Uses the stored value of available without refreshing it.
        return banner != null && banner.getParent() != null && available;
    }

    /** Opens the full offer above what is open. */
    public void show() {
        // Returns if the dialog is already open or the offer no longer applies, which also keeps a
        // second click on the banner from stacking dialogs.
        if (overlay != null || !isAvailable()) {
            return;
        }
        overlay = LayoutInflater.from(activity).inflate(LayoutRes.upgrade_overlay, null);
        // Never null here, because isAvailable just checked that getProduct finds "remove_ads".
        Product product = ProductCatalog.getProduct("remove_ads");
        ((TextView) overlay.findViewById(IdRes.upgrade_message)).setText(
                ResourceUtils.getString(ResourceIds.upgrade_message).replace("[price]", product.getPrice()));
        // Without a BillingHost activity the button only closes the offer. Otherwise the store
        // flow is launched and then the offer closes.
        overlay.findViewById(IdRes.upgrade_buy_button).setOnClickListener(v -> {
            if (activity instanceof BillingManager.BillingHost) {
                ((BillingManager.BillingHost) activity).getBillingManager().purchase(product, "overlay");
            }
            hide();
        });
        overlay.findViewById(IdRes.upgrade_close_button).setOnClickListener(v -> hide());
        // A translucent theme with no title bar lets the overlay layout cover the screen over what
        // is open.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(overlay);
        // Clears overlay however the dialog closes, Back included, so show can open it again.
        dialog.setOnDismissListener(d -> overlay = null);
        dialog.show();
    }

    /** Removes the full offer if it is showing. */
    public void hide() {
        // The dismiss also runs the dismiss listener; overlay is then set to null either way.
        if (overlay != null) {
            dialog.dismiss();
        }
        overlay = null;
    }
}
