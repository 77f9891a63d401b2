/*
 * Wraps one billing catalog product as a hint whose title and message come from the product. Its
 * action logs an analytics event and starts a purchase through the host activity's billing
 * manager, so the host must implement BillingManager.BillingHost. The reward amount is passed
 * separately and replaces the 0 given to the base constructor.
 */
package com.telvevel.logocore.helpers.hints;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;

import app.resources.DrawableRes;
import core.common.app.billing.BillingManager;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;

public class StoreItemHint extends Hint
{
    private Product product;

    public StoreItemHint(HintManager manager, Product product, int hintsAmount)
    {
        super(manager, 100, 0, DrawableRes.storeItemHint, product.getTitle(), 0, product.getDescription());
        this.product = product;
        this.amount = hintsAmount;
    }

    @Override
    public boolean isVisible()
    {
        // Hidden only when this is the catalog's "remove_ads" product, compared by reference, and
        // remove-ads is already owned.
        return product != ProductCatalog.getProduct("remove_ads") || !Config.hasRemoveAds();
    }

    @Override
    public void performAction()
    {
        Analytics.logEvent(manager.getActivity(), "store_item_click", "item", product.getSku());
        ((BillingManager.BillingHost)manager.getActivity()).getBillingManager().purchase(product, "store");
    }

    public Product getProduct()
    {
        return product;
    }
}
