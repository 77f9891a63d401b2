/*
 * Builds the store's product list lazily on first use, from the string resources, and returns the
 * same list and instances on every later call. getProduct searches that list by SKU, and the
 * billing and overlay code look products up through it.
 */
package core.common.app.billing;

import android.app.Activity;

import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;

import java.util.ArrayList;

/**
 * The store's products, built once from the string resources. The same instances are handed out
 * by getAll and getProduct, so they can be compared by identity.
 */
public class ProductCatalog {
    /**
     * Shared for the whole process and filled only while empty, so the Product objects, and any
     * price set on them, live as long as the class does.
     */
    private static final ArrayList<Product> products = new ArrayList<>();

    /**
     * Only forces the catalog to be built now by calling getAll.
     */
    public static void init(Activity activity) {
        getAll();
    }

    /**
     * Synchronized so two first calls cannot both see an empty list and add every product twice.
     * It returns the live list itself, not a copy.
     */
    public static synchronized ArrayList<Product> getAll() {
        if (products.isEmpty()) {
            products.add(new Product("remove_ads", ResourceUtils.getString(ResourceIds.product_remove_ads_title),
                    ResourceUtils.getString(ResourceIds.product_remove_ads_description), 0,
                    ResourceUtils.getString(ResourceIds.product_remove_ads_price)));
            // Each pack's SKU and hint count are fixed here; only the price text comes from the
            // resources.
            products.add(hints("hints_small", 100, ResourceUtils.getString(ResourceIds.product_hints_small_price)));
            products.add(hints("hints_medium", 300, ResourceUtils.getString(ResourceIds.product_hints_medium_price)));
            products.add(hints("hints_large", 1000, ResourceUtils.getString(ResourceIds.product_hints_large_price)));
        }
        return products;
    }

    private static Product hints(String sku, int amount, String price) {
        // Fills "[amount]" in the shared title and description with the count, so the 300 pack's
        // texts say 300.
        return new Product(sku, ResourceUtils.getString(ResourceIds.product_hints_title).replace("[amount]", "" + amount),
                ResourceUtils.getString(ResourceIds.product_hints_description).replace("[amount]", "" + amount), amount, price);
    }

    /** Null when no product has this SKU. */
    public static Product getProduct(String sku) {
        // A null SKU never matches, because equals(null) is false, so it returns null.
        for (Product product : getAll()) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }
}
