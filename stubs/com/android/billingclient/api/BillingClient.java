/*
 * Stand-in for Google Play Billing Library 3.x (com.android.billingclient.api.BillingClient),
 * written from the app's callers (LPApplication, AccountService). There is no Play Store here,
 * so the client answers unpaid: it connects, holds no purchase, knows no product details, and a
 * purchase flow ends without a purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection to the (absent) Play billing service. Listener callbacks arrive on the main thread,
 * as they do from the real service.
 */
public class BillingClient {

    /** Product types. */
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Response codes of {@link BillingResult#getResponseCode()}. */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;

        private BillingResponseCode() {
        }
    }

    /** Builder returned by {@link #newBuilder(Context)}. */
    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * @throws IllegalArgumentException without a context or a listener, or when pending
         *                                  purchases were not enabled
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Connects; the listener hears OK on the main thread, after which {@link #isReady()} holds. */
    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Owned purchases of the given type: none, or SERVICE_DISCONNECTED before connecting. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        if (!SkuType.INAPP.equals(skuType) && !SkuType.SUBS.equals(skuType)) {
            return new Purchase.PurchasesResult(
                    new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "Unknown SKU type: " + skuType), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
    }

    /** Answers on the main thread with OK and no details: no product is on sale here. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result;
        final List<SkuDetails> details;
        if (!ready) {
            result = disconnected();
            details = null;
        } else if (params.getSkuType() == null || params.getSkusList() == null) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU type and SKU list are required.");
            details = null;
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
            details = new ArrayList<SkuDetails>();
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(result, details));
    }

    /**
     * Starts a purchase flow. No product can be bought here: the flow opens (OK is returned) and
     * ends at once, reported to the PurchasesUpdatedListener on the main thread as
     * ITEM_UNAVAILABLE with no purchases. Before connecting it returns SERVICE_DISCONNECTED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        final BillingResult ended = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE,
                "Item " + params.getSkuDetails().getSku() + " is not available for purchase.");
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(ended, null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }
}
