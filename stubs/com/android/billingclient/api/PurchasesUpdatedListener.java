/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
