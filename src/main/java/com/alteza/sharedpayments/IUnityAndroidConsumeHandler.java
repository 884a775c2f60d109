package com.alteza.sharedpayments;

/**
 * Outcome of ConsumePurchaseCommand, implemented by the game's scripts.
 */
public interface IUnityAndroidConsumeHandler {
    void consumeSuccess(String purchaseToken);

    void consumeError(int responseCode, String debugMessage);
}
