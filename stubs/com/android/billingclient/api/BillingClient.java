/*
 * Stand-in for Google Play Billing's BillingClient, which can't be had here (see PlayStore). It
 * answers from PlayStore, and its listeners hear back later on the main thread, as the library's
 * do. Before startConnection and after endConnection every call answers SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private static final String PRODUCT_DETAILS = "fff";

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Set<Integer> billingPrograms;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Builder builder) {
        context = builder.context;
        purchasesUpdatedListener = builder.listener;
        billingPrograms = builder.billingPrograms;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        // ready turns true at once, before the setup callback runs, whereas the library's isReady
        // stays false until its connection to Play is actually made.
        ready = true;
        mainHandler.post(() -> listener.onBillingSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return PRODUCT_DETAILS.equals(feature) && PlayStore.productDetailsSupported
                ? ok()
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /**
     * No purchase screen opens and the activity is unused, whereas the library shows Play's
     * purchase UI on it; here PlayStore.buy decides the outcome, which is posted straight away,
     * and a null purchase becomes USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        ProductDetails product = params.productDetailsParamsList.get(0).productDetails;
        if (PlayStore.find(product.getProductId(), product.getProductType()) == null) {
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Not in the catalog: " + product.getProductId());
        }
        Purchase purchase;
        try {
            purchase = PlayStore.buy(context.getPackageName(), product, params.obfuscatedAccountId);
        } catch (JSONException e) {
            return new BillingResult(BillingResponseCode.ERROR, e.getMessage());
        }
        BillingResult outcome = purchase != null
                ? ok()
                : new BillingResult(BillingResponseCode.USER_CANCELED, "The purchase was canceled");
        List<Purchase> purchases = purchase != null ? Collections.singletonList(purchase) : null;
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return ok();
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = ready ? PlayStore.find(product.productId, product.productType) : null;
            if (details != null) {
                found.add(details);
            }
        }
        BillingResult result = ready ? ok() : disconnected();
        mainHandler.post(() -> listener.onProductDetailsResponse(result, new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = ready ? ok() : disconnected();
        List<Purchase> purchases = ready ? PlayStore.owned(params.productType) : new ArrayList<>();
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        BillingResult result;
        if (!ready) {
            result = disconnected();
        } else if (PlayStore.consume(params.purchaseToken)) {
            result = ok();
        } else {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: " + params.purchaseToken);
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    public void isBillingProgramAvailableAsync(int billingProgram, BillingProgramAvailabilityListener listener) {
        BillingResult result = programResult(billingProgram);
        mainHandler.post(() -> listener.onBillingProgramAvailabilityResponse(result, billingProgram));
    }

    public void createBillingProgramReportingDetailsAsync(
            BillingProgramReportingDetailsParams params, BillingProgramReportingDetailsListener listener) {
        BillingResult result = programResult(params.billingProgram);
        // The token is a random UUID made here, whereas the library gets it from Play.
        BillingProgramReportingDetails details = result.getResponseCode() == BillingResponseCode.OK
                ? new BillingProgramReportingDetails(UUID.randomUUID().toString())
                : null;
        mainHandler.post(() -> listener.onBillingProgramReportingDetailsResponse(result, details));
    }

    public void launchExternalLink(
            Activity activity, LaunchExternalLinkParams params, LaunchExternalLinkResponseListener listener) {
        BillingResult result = programResult(params.billingProgram);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, params.linkUri));
        }
        mainHandler.post(() -> listener.onLaunchExternalLinkResponse(result));
    }

    private BillingResult programResult(int billingProgram) {
        if (!ready) {
            return disconnected();
        }
        return billingPrograms.contains(billingProgram)
                ? ok()
                : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Billing program not enabled: " + billingProgram);
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, null);
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }

    public static final class Builder {
        private final Context context;
        private final Set<Integer> billingPrograms = new HashSet<>();
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enableBillingProgram(int billingProgram) {
            billingPrograms.add(billingProgram);
            return this;
        }

        /**
         * The params are ignored, whereas the library uses them to turn on support for pending
         * purchases.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
