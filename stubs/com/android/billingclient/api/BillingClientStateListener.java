/*
 * Stand-in for Google Play Billing Library 3.x
 * (com.android.billingclient.api.BillingClientStateListener), written from the app's callers.
 */
package com.android.billingclient.api;

/** Hears the outcome of {@link BillingClient#startConnection}. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
