/*
 * Stand-in for Google Play Billing Library 3.x
 * (com.android.billingclient.api.PurchasesUpdatedListener), written from the app's callers.
 */
package com.android.billingclient.api;

import java.util.List;

/** Hears the end of a purchase flow; purchases is null when nothing was bought. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
