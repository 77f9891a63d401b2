// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient). There is no Play
// Store here: the connection succeeds, product queries answer with no details, and every purchase
// flow ends unpaid (USER_CANCELED). Only a test's own call to completePurchase delivers a paid
// purchase of the flow in progress. Answers arrive on the main thread, like the library's.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static BillingClient flowClient;

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private String flowSku;
    private int tokens;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no listener and without enablePendingPurchases; the library's build throws
         * IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        if (flowClient == this) {
            flowClient = null;
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<>()));
    }

    /** Opens the purchase flow; without a test's completePurchase it ends unpaid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // When not connected this gives DEVELOPER_ERROR; the library answers SERVICE_DISCONNECTED,
        // a code this stub does not define.
        if (!ready || params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        }
        flowSku = params.skuDetails.getSku();
        flowClient = this;
        handler.post(() -> {
            if (flowClient == this && flowSku != null) {
                flowSku = null;
                flowClient = null;
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Test hook: the purchase flow in progress is paid. Returns false when no flow is open. */
    public static boolean completePurchase() {
        BillingClient client = flowClient;
        if (client == null || client.flowSku == null) {
            return false;
        }
        String sku = client.flowSku;
        client.flowSku = null;
        flowClient = null;
        Purchase purchase = new Purchase(sku, "token-" + sku + "-" + (++client.tokens), Purchase.PurchaseState.PURCHASED);
        client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        return true;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // Answers OK for any token, even when not connected, where the library reports
        // SERVICE_DISCONNECTED.
        handler.post(() -> consumeListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
    }
}
