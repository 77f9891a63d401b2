// Stand-in for Google Play Billing (com.android.billingclient.api.SkuDetails, 2.x-4.x): product
// details read from the same JSON the real class is built from.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }

    public String getIntroductoryPrice() {
        return json.optString("introductoryPrice");
    }

    public String getOriginalPrice() {
        return json.optString("original_price", getPrice());
    }
}
