package com.alteza.sharedpayments;

/**
 * Outcome of GetSkuDetailsCommand, implemented by the game's scripts.
 */
public interface IUnityAndroidSkuDetailsHandler {
    void skuDetailsResponse(String skuDetailsJson);

    void skuDetailsError(int responseCode, String debugMessage);
}
