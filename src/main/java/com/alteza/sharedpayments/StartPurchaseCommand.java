/*
 * Starts the purchase flow for one product id passed from Unity and reports whether the flow could
 * be launched. The cached feature check picks the path. If it fails, the whole request goes to
 * StartPurchaseImplementationV4; otherwise the id is looked up in BillingManager's ProductCache.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

public class StartPurchaseCommand {
    final BillingManager billingManager;
    final IUnityAndroidStartPurchaseHandler handler;

    public StartPurchaseCommand(
            BillingManager billingManager, IUnityAndroidStartPurchaseHandler sink) {
        this.billingManager = billingManager;
        handler = sink;
    }

    public void startInAppPurchase(String sku, final String developerPayload) {
        if (!billingManager.isProductDetailsSupported()) {
            StartPurchaseImplementationV4.startInAppPurchase(billingManager, handler, sku, developerPayload);
            return;
        }

        // Only ids from the latest successful details query are found. If the query has not
        // completed, DEVELOPER_ERROR is reported.
        ProductDetails details = billingManager.getProductCache().get(sku);
        if (details == null) {
            Log.e(BillingManager.TAG, "Failed to find sku: " + sku);
            handler.startInAppPurchaseError(
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Sku not cached " + sku);
            return;
        }

        // The payload string is sent as the flow's account id.
        BillingResult result = billingManager.startInAppPurchase(details, developerPayload);

        // Success here only means the purchase screen opened. The purchase result reaches Unity
        // later through BillingManager.onPurchasesUpdated.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handler.startInAppPurchaseSuccess();
        } else {
            handler.startInAppPurchaseError(result.getResponseCode(), BillingManager.UnityDebugMessage(result));
        }
    }
}
