/*
 * Stand-in for Google Play Billing's PurchasesResponseListener, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
