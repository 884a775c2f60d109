/*
 * Runs the product-details query used when BillingManager's feature check fails. It turns each
 * result into a JSON object that also carries trial, introductory and recurring subscription
 * pricing. The id list and type become query entries and the library answers on a listener. On
 * success the details replace the SkuCache held by BillingImplementationV4, and then the JSON
 * array string goes to the Unity handler. A product that fails to serialize is dropped from the
 * array, but the rest are still sent.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GetSkuDetailsImplementationV4 {
    public static void querySkuDetailsAsync(
            BillingManager billingManager,
            IUnityAndroidSkuDetailsHandler handler,
            int skuType,
            String skusParam) {

        Log.d(BillingManager.TAG, "querySkuDetailsAsync: " + skuType + ", " + skusParam);

        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();

        // Only the two SKU_TYPE codes set a type. Any other skuType matches no case and keeps this
        // first value for every entry.
        String type = "";
        switch (skuType) {
            case GetSkuDetailsCommand.SKU_TYPE_INAPP:
                type = BillingClient.ProductType.INAPP;
                break;
            case GetSkuDetailsCommand.SKU_TYPE_SUBS:
                type = BillingClient.ProductType.SUBS;
                break;
        }

        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // One entry per newline-separated id, all with the same type. String.split drops trailing
        // empty pieces.
        for (String productId : skusParam.split("\n")) {
            QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductType(type)
                            .setProductId(productId)
                            .build();
            products.add(product);
        }

        paramsBuilder.setProductList(products);

        billingManager
                .getBillingClient()
                .queryProductDetailsAsync(
                        paramsBuilder.build(),
                        new ProductDetailsResponseListener() {

                            // Fills the same base fields as the other details path, then builds
                            // the subscription fields from the pricing phases of the first
                            // subscription offer.
                            private void serializeSkuDetailsV4(
                                    ProductDetails skuDetails, JSONObject object) throws JSONException {
                                object.put("sku", skuDetails.getProductId());
                                object.put("type", skuDetails.getProductType());
                                object.put("title", skuDetails.getTitle());
                                object.put("description", skuDetails.getDescription());

                                ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer =
                                        skuDetails.getOneTimePurchaseOfferDetails();
                                // For in-app products this sets the price. A price set here also
                                // stops the recurring phase below from writing its own.
                                if (oneTimeOffer != null) {
                                    object.put("price", oneTimeOffer.getFormattedPrice());
                                    object.put("priceAmountMicros", oneTimeOffer.getPriceAmountMicros());
                                    object.put("priceCurrencyCode", oneTimeOffer.getPriceCurrencyCode());
                                }

                                List<ProductDetails.SubscriptionOfferDetails> subOffers =
                                        skuDetails.getSubscriptionOfferDetails();

                                // Only the first offer is read; any further offers on the product
                                // are ignored. With no offers, as for in-app products, none of the
                                // subscription keys below are written at all.
                                if (subOffers != null && !subOffers.isEmpty()) {
                                    ProductDetails.PricingPhases phases = subOffers.get(0).getPricingPhases();
                                    if (phases != null) {
                                        List<ProductDetails.PricingPhase> phaseList =
                                                phases.getPricingPhaseList();
                                        if (phaseList != null) {
                                            // Each holder stays null unless a matching phase is
                                            // found, and each null is written as JSON null below.
                                            String freeTrialPeriod = null;

                                            String introductoryPrice = null;
                                            Long introductoryPriceAmountMicros = null;
                                            Integer introductoryPriceCycles = null;
                                            String introductoryPricePeriod = null;

                                            String subscriptionPeriod = null;

                                            for (ProductDetails.PricingPhase phase : phaseList) {
                                                // Micros are millionths of the currency unit, so
                                                // 990000 means 0.99 in the phase's currency.
                                                long priceAmountMicros = phase.getPriceAmountMicros();
                                                int recurrenceMode = phase.getRecurrenceMode();

                                                // A free phase, or a non-recurring one (recurrence
                                                // mode 3), counts as a trial and sets no price. Only
                                                // the first such period is kept. For example, phases
                                                // (0 micros, P1W), (990000 micros, 3 cycles, P1M) and
                                                // (4990000 micros, 0 cycles, P1M, mode 1: infinite
                                                // recurring) give freeTrialPeriod P1W,
                                                // introductoryPriceCycles 3 and subscriptionPeriod P1M.
                                                if (priceAmountMicros == 0L
                                                        || recurrenceMode == 3) {
                                                    if (freeTrialPeriod == null)
                                                        freeTrialPeriod = phase.getBillingPeriod();

                                                    continue;
                                                }

                                                // A paid phase with a positive cycle count counts as
                                                // introductory. If there are several, the last one
                                                // in list order wins, because each one overwrites
                                                // the values before it.
                                                if (phase.getBillingCycleCount() > 0) {
                                                    introductoryPrice = phase.getFormattedPrice();
                                                    introductoryPriceAmountMicros = phase.getPriceAmountMicros();
                                                    introductoryPriceCycles = phase.getBillingCycleCount();
                                                    introductoryPricePeriod = phase.getBillingPeriod();
                                                } else {
                                                    // A zero cycle count marks the recurring base phase.
                                                    // Its period overwrites any earlier one, so the last
                                                    // such phase wins.
                                                    subscriptionPeriod = phase.getBillingPeriod();
                                                    // Only the first recurring phase writes the price
                                                    // fields, and only when there is no one-time offer.
                                                    // With the phases from the example above, price
                                                    // comes from the 4990000-micro phase, while
                                                    // introductoryPriceAmountMicros is 990000.
                                                    if (oneTimeOffer == null && !object.has("price")) {
                                                        object.put("price", phase.getFormattedPrice());
                                                        object.put("priceAmountMicros", phase.getPriceAmountMicros());
                                                        object.put("priceCurrencyCode", phase.getPriceCurrencyCode());
                                                    }
                                                }
                                            }

                                            // Once the phase list exists, all six keys are always
                                            // written, with JSON null for anything not found, so a
                                            // subscription product always carries the same keys.
                                            // For a plan with only a recurring phase, the trial
                                            // and introductory keys are null.
                                            object.put(
                                                    "freeTrialPeriod",
                                                    freeTrialPeriod != null ? freeTrialPeriod : JSONObject.NULL);

                                            object.put(
                                                    "introductoryPrice",
                                                    introductoryPrice != null ? introductoryPrice : JSONObject.NULL);
                                            object.put(
                                                    "introductoryPriceAmountMicros",
                                                    introductoryPriceAmountMicros != null
                                                            ? introductoryPriceAmountMicros
                                                            : JSONObject.NULL);
                                            object.put(
                                                    "introductoryPriceCycles",
                                                    introductoryPriceCycles != null
                                                            ? introductoryPriceCycles
                                                            : JSONObject.NULL);
                                            object.put(
                                                    "introductoryPricePeriod",
                                                    introductoryPricePeriod != null
                                                            ? introductoryPricePeriod
                                                            : JSONObject.NULL);

                                            object.put(
                                                    "subscriptionPeriod",
                                                    subscriptionPeriod != null ? subscriptionPeriod : JSONObject.NULL);
                                        }
                                    }
                                }
                            }

                            // Serializes each product into its own object. A JSONException skips
                            // that product after printing the stack trace and keeps the others. A
                            // null list gives "[]".
                            private String skuDetailsToJson(List<ProductDetails> skuDetails) {
                                JSONArray jsonArray = new JSONArray();

                                if (skuDetails != null) {
                                    for (ProductDetails product : skuDetails) {
                                        JSONObject object = new JSONObject();
                                        try {
                                            serializeSkuDetailsV4(product, object);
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
                                    BillingResult response,
                                    QueryProductDetailsResult productDetailsResult) {
                                Log.d(
                                        BillingManager.TAG,
                                        "onSkuDetailsResponse: "
                                                + response.getResponseCode()
                                                + ": "
                                                + response.getDebugMessage());

                                // Error codes go to the handler with a non-null message from
                                // UnityDebugMessage, and the SkuCache stays as it was.
                                if (response.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    handler.skuDetailsError(response.getResponseCode(), BillingManager.UnityDebugMessage(response));
                                } else {
                                    // On this path the SkuCache is filled, not BillingManager's
                                    // ProductCache. The whole list replaces what the cache held
                                    // before the handler hears the result.
                                    billingManager.getSkuCache().set(productDetailsResult.getProductDetailsList());
                                    handler.skuDetailsResponse(skuDetailsToJson(productDetailsResult.getProductDetailsList()));
                                }
                            }
                        });
    }
}
