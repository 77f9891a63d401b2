/*
 * Wraps the Play billing client for one activity. The constructor connects; when the connection is
 * OK, querySkuDetails caches the store's details for every catalog SKU and passes them on to the
 * activity's HintManager. purchase launches the store flow, and its outcome comes back through
 * onPurchasesUpdated, which grants hints or ad removal for each paid SKU. destroy ends the
 * connection and drops the activity, and the activity checks in purchase and onPurchasesUpdated
 * depend on that.
 */
package core.common.app.billing;

import android.app.Activity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * In-app purchases through Google Play billing. On connection it asks the store for the catalog's
 * product details and hands them to the HintManager (prices). A paid purchase gives the product's
 * hints (and is consumed so it can be bought again) or removes ads.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Implemented by activities that own a BillingManager, so other code, such as
     * OverlayController's buy button, can start a purchase through it.
     */
    public interface BillingHost {
        BillingManager getBillingManager();
    }

    /**
     * Not final because destroy sets it to null; purchase and the remove-ads branch check for
     * that.
     */
    private Activity activity;
    private final BillingClient billingClient;
    /**
     * Keyed by SKU and filled only after a successful details query; until then purchase builds
     * its details from the catalog instead.
     */
    private final HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    public BillingManager(Activity activity) {
        this.activity = activity;
        // setListener(this) sends every purchase result, from any flow, to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup queries details; on any other code the cache stays
                // empty.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged: nothing here reconnects, so later calls use the client as it is.
                Logger.log(TAG, "Billing service disconnected");
            }
        });
    }

    private void querySkuDetails() {
        ArrayList<String> skus = new ArrayList<>();
        // Asks for every SKU in the catalog, which here means remove_ads and the three hint packs.
        for (Product product : ProductCatalog.getAll()) {
            skus.add(product.getSku());
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skus).setType(BillingClient.SkuType.INAPP).build();
        billingClient.querySkuDetailsAsync(params, (result, list) -> {
            // On an error or a null list nothing is cached and the HintManager receives nothing.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                return;
            }
            for (SkuDetails details : list) {
                skuDetails.put(details.getSku(), details);
            }
            // Only an activity that holds a HintManager gets the store's list, and only once that
            // HintManager exists.
            if (activity instanceof HintManager.HintManagerHolder && ((HintManager.HintManagerHolder) activity).getHintManager() != null) {
                ((HintManager.HintManagerHolder) activity).getHintManager().updatePurchases(list);
            }
        });
    }

    /** Opens the store's purchase flow for the product; source names the screen for the log. */
    public void purchase(Product product, String source) {
        // After destroy the activity is null, so purchase silently does nothing.
        if (activity == null || product == null) {
            return;
        }
        Logger.log(TAG, "Purchase " + product.getSku() + " from " + source);
        SkuDetails details = skuDetails.get(product.getSku());
        // JSONObject.put can throw a JSONException, and in that case the purchase is dropped with
        // no message to the user.
        try {
            if (details == null) {
                // The store did not describe it (yet): the catalog's own details are used.
                details = new SkuDetails(new JSONObject().put("productId", product.getSku())
                        .put("type", BillingClient.SkuType.INAPP).put("price", product.getPrice()).toString());
            }
        } catch (JSONException e) {
            return;
        }
        BillingResult result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        // This code only reports whether the flow could be launched; the outcome of the purchase
        // itself comes later through onPurchasesUpdated.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Toast.makeText(activity, ResourceUtils.getString(ResourceIds.purchase_failed_message), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled or failed purchase arrives here with a code other than OK and grants
        // nothing.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            Logger.log(TAG, "Purchase not completed: " + billingResult.getResponseCode());
            return;
        }
        for (Purchase purchase : purchases) {
            // Only purchases in the PURCHASED state grant anything; pending ones are skipped in
            // this call.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            for (String sku : purchase.getSkus()) {
                Product product = ProductCatalog.getProduct(sku);
                // A SKU that is not in the catalog is ignored.
                if (product == null) {
                    continue;
                }
                // A positive hint count marks a hint pack, and zero marks remove ads. Math.round
                // rounds halves up, so 101 hints at 1.5 give 151.5 and then 152.
                if (product.getHintsAmount() > 0) {
                    // A running sale adds its share (multiplier 1.5: 100 hints give 150).
                    int amount = Config.salesEnabled() ? (int) Math.round(product.getHintsAmount() * Config.sales_multiplier) : product.getHintsAmount();
                    User.getInstance().awardHints(amount);
                    // Consuming happens after the award, and its result is only logged, so the
                    // hints stay granted even if the consume fails.
                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                            (result, token) -> Logger.log(TAG, "Consumed " + sku + ": " + result.getResponseCode()));
                } else if (activity != null) {
                    // Needs the activity to save the flag, so after destroy this branch is
                    // skipped.
                    Config.setRemoveAds(activity, true);
                    // the ads stop now; BaseActivity starts none at the next start
                    if (activity instanceof AdManager.AdManagerProvider) {
                        ((AdManager.AdManagerProvider) activity).getAdManager().destroy();
                    }
                }
            }
            // "Special offer" (hint 80): any paid item completes it.
            if (activity instanceof HintManager.HintManagerHolder && ((HintManager.HintManagerHolder) activity).getHintManager() != null) {
                ((HintManager.HintManagerHolder) activity).getHintManager().completeHint(80);
            }
        }
    }

    /**
     * Ends the store connection and drops the activity, after which purchase returns at once.
     */
    public void destroy() {
        billingClient.endConnection();
        activity = null;
    }
}
