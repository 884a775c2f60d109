/*
 * Stand-in for Google Play Billing's ProductDetailsResponseListener, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
