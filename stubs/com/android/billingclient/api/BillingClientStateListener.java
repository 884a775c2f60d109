/*
 * Stand-in for Google Play Billing's BillingClientStateListener, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
