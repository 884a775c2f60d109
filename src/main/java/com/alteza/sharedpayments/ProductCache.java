package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Share purchasable product details between calls within the native layer.
 * A purchase is started with a single product id string, which is then
 * looked up in this cache.
 */
public class ProductCache {
    private List<ProductDetails> productCache = new ArrayList<ProductDetails>();

    /**
     * Matches case-insensitively using the root locale. Returns the first match, or null when
     * absent or before any query has succeeded.
     */
    public ProductDetails get(String productId) {
        ProductDetails result = null;

        for (ProductDetails product : productCache) {
            if (product.getProductId().toLowerCase(Locale.ROOT).equals(productId.toLowerCase(Locale.ROOT))) {
                result = product;
                break;
            }
        }

        return result;
    }

    /**
     * Replaces the whole list and keeps the caller's list itself. A null list throws here.
     */
    public void set(List<ProductDetails> productDetailsList) {
        StringBuilder sb = new StringBuilder();
        for (ProductDetails product : productDetailsList) {
            sb.append(product.getProductId()).append(",");
        }
        Log.d(BillingManager.TAG, "Cached ProductDetails : " + productDetailsList.size() + " - " + sb.toString());

        productCache = productDetailsList;
    }
}
