package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Share SKU details between calls within the native layer. A purchase is started
 * with a single SKU string, which is then looked up in this cache.
 */
public class SkuCache {
    private List<ProductDetails> skuCache = new ArrayList<ProductDetails>();

    /**
     * Matches case-insensitively using the default locale, unlike ProductCache. Returns the first
     * match or null.
     */
    public ProductDetails get(String sku) {
        ProductDetails result = null;

        for (ProductDetails skuObject : skuCache) {
            if (skuObject.getProductId().toLowerCase().equals(sku.toLowerCase())) {
                result = skuObject;
                break;
            }
        }

        return result;
    }

    /**
     * Replaces rather than merges and keeps the given list itself. A null list throws here.
     */
    public void set(List<ProductDetails> skuDetails) {
        StringBuilder sb = new StringBuilder();
        for (ProductDetails product : skuDetails) {
            sb.append(product.getProductId()).append(",");
        }
        Log.d(BillingManager.TAG, "Cached SkuDetails : " + skuDetails.size() + " - " + sb.toString());

        skuCache = skuDetails;
    }
}
