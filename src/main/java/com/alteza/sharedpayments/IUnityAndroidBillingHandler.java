package com.alteza.sharedpayments;

/**
 * Connection and purchase outcomes of BillingManager, implemented by the game's scripts.
 */
public interface IUnityAndroidBillingHandler {
    void setupFinished(int responseCode, String debugMessage);

    void disconnected();

    void purchasesUpdated(int responseCode, String debugMessage, String purchasesJson);
}
