/*
 * Asks the shared BillingClient for the user's in-app purchases (not subscriptions) and hands the
 * outcome to a Unity handler. The listener runs when the library answers. On success it serializes
 * the list through BillingManager.purchasesToJson, so the same feature check that serves purchase
 * updates picks the serializer.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

public class GetPurchasesCommand {

    private final BillingManager billingManager;
    private final IUnityAndroidGetPurchasesHandler handler;

    public GetPurchasesCommand(BillingManager manager, IUnityAndroidGetPurchasesHandler handler) {
        this.billingManager = manager;
        this.handler = handler;
    }

    public void queryInAppPurchases() {
        Log.d(BillingManager.TAG, "queryInAppPurchases");
        QueryPurchasesParams params =
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // getBillingClient() is null until BillingManager.connect() has run, so this needs to be
        // called after connect.
        billingManager
                .getBillingClient()
                .queryPurchasesAsync(
                        params,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(
                                    @NonNull BillingResult response, @NonNull List<Purchase> purchases) {
                                Log.d(BillingManager.TAG, "onPurchaseHistoryResponse: Code" + response);
                                // A throwable from serializing or from the handler is caught and
                                // reported as DEVELOPER_ERROR, so nothing escapes into the
                                // library callback.
                                try {
                                    // On error, the library's debug message goes to the handler
                                    // directly, not through UnityDebugMessage.
                                    if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                        handler.queryPurchasesError(
                                                response.getResponseCode(), response.getDebugMessage());
                                    } else {
                                        Log.d(BillingManager.TAG, "onPurchaseHistoryResponse: Got " + purchases.size() + " purchases");
                                        // An empty list serializes to "[]" and is still reported
                                        // as a result, not an error.
                                        handler.queryPurchasesResult(
                                                billingManager.purchasesToJson(purchases));
                                    }
                                } catch (Throwable t) {
                                    Log.e(BillingManager.TAG, "onPurchaseHistoryResponse", t);
                                    // The throwable's message is added after a fixed prefix. A
                                    // throwable with no message adds the text "null", by Java
                                    // string concatenation.
                                    handler.queryPurchasesError(
                                            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                                            "Failed processing purchase response: " + t.getMessage());
                                }
                            }
                        });
    }

}
