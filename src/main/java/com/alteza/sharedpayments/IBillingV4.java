/*
 * Lets BillingManager and BillingImplementationV4 offer the same SkuCache access and
 * purchase-launch call.
 */
package com.alteza.sharedpayments;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

interface IBillingV4 {
    SkuCache getSkuCache();

    BillingResult startInAppPurchaseV4(
            ProductDetails productDetails, String obfuscatedAccountId);
}
