/*
 * Stand-in for the Play Store behind Google Play Billing; with the classes beside it, it replaces
 * the billing library and the store, neither of which can be had here. It holds the catalog of
 * products, added from JSON by the store's side, the purchases owned on this device and the
 * products that a test's own call marked paid. It answers unpaid: a purchase flow for any other
 * product ends USER_CANCELED with no purchase.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PlayStore {
    /**
     * An older Play Store lacks the product-details feature ("fff"); false makes it answer so.
     */
    public static boolean productDetailsSupported = true;

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> ownedByToken = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();

    private PlayStore() {
    }

    public static synchronized void addProduct(String productDetailsJson) throws JSONException {
        ProductDetails product = new ProductDetails(productDetailsJson);
        catalog.put(product.getProductId(), product);
    }

    /**
     * For a test's own call only: the next purchase flow for this product is paid.
     */
    public static synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    static synchronized ProductDetails find(String productId, String productType) {
        ProductDetails product = catalog.get(productId);
        return product != null && product.getProductType().equals(productType) ? product : null;
    }

    /**
     * Returns the purchase, now owned, when the product was paid; else null, as the user canceled.
     */
    static synchronized Purchase buy(String packageName, ProductDetails product, String accountId)
            throws JSONException {
        if (!paid.remove(product.getProductId())) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        String json = new JSONObject()
                .put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", packageName)
                .put("productIds", new JSONArray().put(product.getProductId()))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 1)
                .put("purchaseToken", token)
                .put("quantity", 1)
                .put("autoRenewing", BillingClient.ProductType.SUBS.equals(product.getProductType()))
                .put("obfuscatedAccountId", accountId)
                .toString();
        Purchase purchase = new Purchase(json, sign(json));
        ownedByToken.put(token, purchase);
        return purchase;
    }

    static synchronized List<Purchase> owned(String productType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : ownedByToken.values()) {
            if (find(purchase.getProducts().get(0), productType) != null) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    static synchronized boolean consume(String purchaseToken) {
        return ownedByToken.remove(purchaseToken) != null;
    }

    /**
     * The store's key can't be had, so a digest of the JSON stands in for its signature.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
