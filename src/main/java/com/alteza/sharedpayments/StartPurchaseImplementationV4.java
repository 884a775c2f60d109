/*
 * Starts an in-app purchase for a SKU whose ProductDetails must already be in the billing
 * manager's cache. The handler gets one call on each path: a DEVELOPER_ERROR if the SKU is not
 * cached, success if the billing call returns OK, or the returned code with a debug message
 * otherwise.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

final class StartPurchaseImplementationV4 {
	public static void startInAppPurchase(BillingManager billingManager, IUnityAndroidStartPurchaseHandler handler,
			String sku, String developerPayload) {

		ProductDetails details = billingManager.getSkuCache().get(sku);
		if (details == null) {
			Log.e("Unity", "Failed to find sku: " + sku);
			handler.startInAppPurchaseError(BillingResponseCode.DEVELOPER_ERROR, "Sku not cached " + sku);
		} else {
			BillingResult response = billingManager.startInAppPurchaseV4(details, developerPayload);
			// Only OK counts as success here; any other code goes to the error callback.
			if (response.getResponseCode() == BillingResponseCode.OK) {
				handler.startInAppPurchaseSuccess();
			} else {
				handler.startInAppPurchaseError(response.getResponseCode(), BillingManager.UnityDebugMessage(response));
			}
		}
	}
}
