/*
 * Stand-in for Google Play Billing's ConsumeResponseListener, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
