package com.alteza.sharedpayments;

/**
 * Outcome of StartPurchaseCommand, implemented by the game's scripts.
 */
public interface IUnityAndroidStartPurchaseHandler {
    void startInAppPurchaseSuccess();

    void startInAppPurchaseError(int responseCode, String debugMessage);
}
