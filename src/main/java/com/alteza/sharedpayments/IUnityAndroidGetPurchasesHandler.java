package com.alteza.sharedpayments;

/**
 * Outcome of GetPurchasesCommand, implemented by the game's scripts.
 */
public interface IUnityAndroidGetPurchasesHandler {
    void queryPurchasesResult(String purchasesJson);

    void queryPurchasesError(int responseCode, String debugMessage);
}
