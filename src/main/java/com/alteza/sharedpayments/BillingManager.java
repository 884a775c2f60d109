/*
 * Owns the one BillingClient that the command classes share, connects it, and passes its callbacks
 * on to the Unity billing handler. connect() builds the client once, with pending one-time
 * purchases enabled and this object as both purchase and connection listener, and creates a
 * BillingImplementationV4 around the same client. A cached feature check picks the path. When the
 * check fails, purchases are serialized and launched through BillingImplementationV4; otherwise
 * the methods here do it. Purchase updates become a JSON array string before they reach the
 * handler.
 */
package com.alteza.sharedpayments;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager
        implements IBillingV4, PurchasesUpdatedListener, BillingClientStateListener {

    public static final String TAG = "Unity";
    private final IUnityAndroidBillingHandler unityBillingHandler;
    private BillingImplementationV4 billingV4;
    /**
     * Null until the first isProductDetailsSupported() call. After that it is kept for the life of
     * this object, even across reconnects.
     */
    private BillingResult productDetailsSupportedResult;

    public BillingManager(IUnityAndroidBillingHandler unityBillingHandler) {
        this.unityBillingHandler = unityBillingHandler;
    }

    /**
     * Always returns a non-null string. That is the library's debug message when there is one;
     * otherwise "ok" for an OK code, or a fixed fallback text for any other code.
     */
    public static String UnityDebugMessage(BillingResult result) {
        String message = result.getDebugMessage();
        if (message != null) return message;

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            message = "ok";
        } else {
            message = "No debug message available";
        }

        return message;
    }

    private BillingClient billingClient;

    /**
     * GetSkuDetailsCommand fills this cache and StartPurchaseCommand reads it. It is separate from
     * the SkuCache held by billingV4.
     */
    private ProductCache productCache = new ProductCache();

    public void connect() {
        Log.d(TAG, "connecting billing");
        // The client is bound to whichever activity Unity has current at the first connect, and
        // later calls reuse that client.
        Activity activity = UnityPlayer.currentActivity;

        if (billingClient == null) {
            PendingPurchasesParams pendingPurchasesParams =
                    PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();

            billingClient =
                    BillingClient.newBuilder(activity)
                            .enablePendingPurchases(pendingPurchasesParams)
                            .setListener(this)
                            .build();

            billingV4 = new BillingImplementationV4(billingClient);
        }

        // Runs on every call, so a later connect() retries the connection on the existing client.
        // The outcome arrives in onBillingSetupFinished or onBillingServiceDisconnected.
        billingClient.startConnection(this);
    }

    public void endConnection() {
        if (billingClient != null) billingClient.endConnection();
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public ProductCache getProductCache() {
        return productCache;
    }

    @Override
    public SkuCache getSkuCache() {
        // billingV4 exists only after connect(), so before that this returns null instead of
        // throwing.
        if (billingV4 == null) {
            Log.e(TAG, "BillingImplementationV4 is not initialized");
            return null;
        }
        return billingV4.getSkuCache();
    }

    /**
     * connect() must have created billingClient first. A non-OK first answer is kept as well, so
     * every later call then takes the BillingImplementationV4 path.
     */
    public boolean isProductDetailsSupported() {
        // The feature check is made once and its result cached
        if (productDetailsSupportedResult == null)
            productDetailsSupportedResult =
                    billingClient.isFeatureSupported("fff");

        return productDetailsSupportedResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public boolean isReady() {
        // True only once the client exists and the library reports it connected.
        return billingClient != null && billingClient.isReady();
    }

    // Basic listeners

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "Disconnected");
        // Only tells Unity. No reconnect is tried here, so reconnecting waits for a later
        // connect() call.
        unityBillingHandler.disconnected();
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        Log.d(TAG, "setup Finished: " + result.getResponseCode() + ", " + UnityDebugMessage(result));
        // Passes on the raw response code and a non-null message, and leaves it to the handler to
        // act on the code.
        unityBillingHandler.setupFinished(result.getResponseCode(), UnityDebugMessage(result));
    }

    /**
     * Any throwable from serializing or from the handler is caught here, so it never reaches the
     * library callback. The handler is then called with DEVELOPER_ERROR and an empty string. If
     * the handler itself threw, it is called a second time.
     */
    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> list) {
        Log.d(TAG, "Purchases Updated: " + result.getResponseCode());

        String jsonMessage;

        try {
            String debugMsg = UnityDebugMessage(result);
            // isProductDetailsSupported() picks the serializer. A null list (the parameter is
            // @Nullable) becomes "[]".
            jsonMessage = purchasesToJson(list);
            // The original response code is passed even when it is an error, so the handler gets
            // both the code and any purchases that came with it.
            unityBillingHandler.purchasesUpdated(result.getResponseCode(), debugMsg, jsonMessage);
        } catch (Throwable t) {
            Log.e(TAG, "exception in onPurchasesUpdated", t);
            unityBillingHandler.purchasesUpdated(
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR,
                    "Failed processing purchase: " + t.getMessage(),
                    "");
        }
    }

    public String purchasesToJson(@Nullable List<Purchase> purchases) throws JSONException {
        // Falls back to the getSkus() serializer of BillingImplementationV4. billingV4 is set in
        // the same step as billingClient, so it exists whenever the feature check can run.
        if (!isProductDetailsSupported()) return billingV4.purchasesToJsonV4(purchases);

        JSONArray jsonArray = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                JSONObject object = new JSONObject();
                serializePurchase(purchase, object);
                jsonArray.put(object);
            }
        }
        return jsonArray.toString();
    }

    void serializePurchase(Purchase purchase, JSONObject object) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Product ids come from getProducts() here. The key stays "skus", so both serializers
        // produce the same objects.
        for (String p : purchase.getProducts()) jsonArray.put(p);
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

    public BillingResult startInAppPurchase(
            ProductDetails productDetails, String obfuscatedAccountId) {
        Log.d(TAG, "StartInAppPurchase: " + productDetails.getProductId());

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

        // An OK result only means the purchase screen was launched. The outcome comes back through
        // onPurchasesUpdated, the listener registered in connect().
        return billingClient.launchBillingFlow(UnityPlayer.currentActivity, flowParams);
    }

    @Override
    public BillingResult startInAppPurchaseV4(
            ProductDetails productDetails, String obfuscatedAccountId) {
        // Returns null rather than a BillingResult before connect(), so callers need to check for
        // null.
        if (billingV4 == null) {
            Log.e(TAG, "BillingImplementationV4 is not initialized");
            return null;
        }
        return billingV4.startInAppPurchaseV4(productDetails, obfuscatedAccountId);
    }
}
