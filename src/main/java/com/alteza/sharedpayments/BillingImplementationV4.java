/*
 * Wraps a BillingClient to turn purchases into JSON strings and to launch a purchase flow for one
 * product, and it holds the SkuCache that GetSkuDetailsImplementationV4 fills. BillingManager
 * creates one instance around its own client in connect(). It forwards to this instance when
 * isProductDetailsSupported() is false, both for purchasesToJson and through startInAppPurchaseV4.
 * The client is shared with BillingManager, so its connection state comes from BillingManager's
 * connect().
 */
package com.alteza.sharedpayments;

import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillingImplementationV4
        implements IBillingV4 {
    /**
     * GetSkuDetailsImplementationV4 replaces the whole list after each successful details query.
     * It starts empty, so any lookup made before then finds nothing.
     */
    private SkuCache skuCache = new SkuCache();
    BillingClient billingClient;

    public BillingImplementationV4(BillingClient client) {
        billingClient = client;
    }

    @Override
    public SkuCache getSkuCache() {
        return skuCache;
    }

    /**
     * A null or empty list gives "[]". A JSONException from any one purchase aborts the whole
     * array and goes to the caller.
     */
    String purchasesToJsonV4(@Nullable List<Purchase> purchases) throws JSONException {

        JSONArray jsonArray = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                JSONObject object = new JSONObject();
                serializePurchaseV4(purchase, object);
                jsonArray.put(object);
            }
        }
        return jsonArray.toString();
    }

    void serializePurchaseV4(Purchase purchase, JSONObject object) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Product ids come from getSkus() here, but they go under the same "skus" key that
        // BillingManager.serializePurchase uses, so the receiver reads one format.
        for (String p : purchase.getSkus()) jsonArray.put(p);
        object.put("skus", jsonArray);
        object.put("quantity", purchase.getQuantity());
        object.put("orderId", purchase.getOrderId());
        object.put("packageName", purchase.getPackageName());
        object.put("purchaseTime", purchase.getPurchaseTime());
        object.put("purchaseToken", purchase.getPurchaseToken());
        object.put("signature", purchase.getSignature());
        object.put("originalJson", purchase.getOriginalJson());
        object.put("autoRenewing", purchase.isAutoRenewing());
        object.put("purchaseState", purchase.getPurchaseState());
    }

    @Override
    public BillingResult startInAppPurchaseV4(
            ProductDetails productDetails, String obfuscatedAccountId) {
        Log.d("Unity", "StartInAppPurchase: " + productDetails.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());

        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .build();

        // Launches against Unity's current activity. The result only says whether the flow
        // started; the purchase itself is reported later to BillingManager.onPurchasesUpdated, the
        // listener set on this client in connect().
        return billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
    }
}
