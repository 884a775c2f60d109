/*
 * Looks up price and description details for a newline-separated list of product ids and returns
 * them to Unity as a JSON array string. When BillingManager's cached feature check fails, the
 * whole request goes to GetSkuDetailsImplementationV4 instead. Otherwise it builds one query entry
 * per id. On success the listener stores the returned details in BillingManager's ProductCache
 * before serializing them, and that stored copy is what lets StartPurchaseCommand find an id
 * later.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSkuDetailsCommand {

    /**
     * Codes that the Unity side passes as skuType. On this path only SKU_TYPE_INAPP is tested.
     */
    public static final int SKU_TYPE_INAPP = 1;
    public static final int SKU_TYPE_SUBS = 2;
    private final BillingManager billingManager;
    private final IUnityAndroidSkuDetailsHandler handler;

    public GetSkuDetailsCommand(BillingManager billingManager, IUnityAndroidSkuDetailsHandler handler) {
        this.billingManager = billingManager;
        this.handler = handler;
    }

    public void querySkuDetailsAsync(int skuType, String skusParam) {
        if (!billingManager.isProductDetailsSupported()) {
            GetSkuDetailsImplementationV4.querySkuDetailsAsync(
                    billingManager, handler, skuType, skusParam);
            return;
        }

        Log.d(BillingManager.TAG, "querySkuDetailsAsync: " + skuType + ", " + skusParam);
        List<QueryProductDetailsParams.Product> skus = new ArrayList<>();
        // Splits on newline only, so "coins\nremove_ads" queries two ids. String.split drops
        // trailing empty pieces, and spaces stay part of an id.
        List<String> productIds = Arrays.asList(skusParam.split("\n"));
        for (String productId : productIds) {
            // Every id gets the same type. skuType 1 maps to INAPP and any other value, 2
            // included, maps to SUBS, so one request cannot mix types.
            skus.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(skuType == SKU_TYPE_INAPP ? BillingClient.ProductType.INAPP : BillingClient.ProductType.SUBS)
                            .build());
        }
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        params.setProductList(skus);

        billingManager
                .getBillingClient()
                .queryProductDetailsAsync(
                        params.build(),
                        new ProductDetailsResponseListener() {
                            // Writes the common fields. For products with a one-time offer it also
                            // writes that offer's formatted price, price in micros and currency
                            // code; no subscription pricing is written on this path.
                            private void serializeSkuDetailsV5(ProductDetails skuDetails, JSONObject object)
                                    throws JSONException {
                                object.put("sku", skuDetails.getProductId());
                                object.put("type", skuDetails.getProductType());
                                object.put("title", skuDetails.getTitle());
                                object.put("description", skuDetails.getDescription());

                                ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer =
                                        skuDetails.getOneTimePurchaseOfferDetails();
                                // Subscriptions have no one-time offer
                                if (oneTimeOffer != null) {
                                    object.put("price", oneTimeOffer.getFormattedPrice());
                                    object.put("priceAmountMicros", oneTimeOffer.getPriceAmountMicros());
                                    object.put("priceCurrencyCode", oneTimeOffer.getPriceCurrencyCode());
                                }
                            }

                            // A product whose serialization throws is logged and left out, and the
                            // rest are still returned. A null list gives "[]".
                            private String skuDetailsToJsonV5(List<ProductDetails> skuDetails) {
                                JSONArray jsonArray = new JSONArray();

                                if (skuDetails != null) {
                                    for (ProductDetails product : skuDetails) {
                                        JSONObject object = new JSONObject();
                                        try {
                                            serializeSkuDetailsV5(product, object);
                                            jsonArray.put(object);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                return jsonArray.toString();
                            }

                            @Override
                            public void onProductDetailsResponse(
                                    @NonNull BillingResult response,
                                    @NonNull QueryProductDetailsResult productDetailsResult) {
                                Log.d(
                                        BillingManager.TAG,
                                        "onSkuDetailsResponse: "
                                                + response.getResponseCode()
                                                + ": "
                                                + response.getDebugMessage());
                                // On error the ProductCache keeps what it held before, and only
                                // the handler is told.
                                if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    handler.skuDetailsError(response.getResponseCode(), BillingManager.UnityDebugMessage(response));
                                } else {
                                    // Replaces the whole cache with this response. Ids from an
                                    // earlier query that are missing from this one can no longer
                                    // be bought through StartPurchaseCommand.
                                    billingManager.getProductCache().set(productDetailsResult.getProductDetailsList());
                                    // The cache is filled before the handler runs, so a purchase
                                    // started in reaction to this response already finds the ids.
                                    handler.skuDetailsResponse(skuDetailsToJsonV5(productDetailsResult.getProductDetailsList()));
                                }
                            }
                        });
    }
}
