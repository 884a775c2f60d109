/*
 * Consumes an in-app purchase by its token on the shared BillingClient. This object listens for
 * the asynchronous result and reports it to a Unity consume handler.
 */
package com.alteza.sharedpayments;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;

public class ConsumePurchaseCommand implements ConsumeResponseListener {
    final BillingManager billingManager;
    final IUnityAndroidConsumeHandler handler;

    public ConsumePurchaseCommand(BillingManager billingManager, IUnityAndroidConsumeHandler sink) {
        this.billingManager = billingManager;
        handler = sink;
    }

    public void consumeInAppPurchase(String token) {
        Log.d(BillingManager.TAG, "consumeInAppPurchase: " + token);
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
        // BillingManager.connect() must have run first, since getBillingClient() is null until
        // then.
        billingManager.getBillingClient().consumeAsync(params, this);
    }

    // ConsumeResponseListener

    @Override
    public void onConsumeResponse(BillingResult result, String purchaseToken) {
        Log.d(BillingManager.TAG, "onConsumeResponse: " + result.getResponseCode());
        // Any non-OK code counts as an error. Only OK reports the token back as consumed.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            handler.consumeError(result.getResponseCode(), BillingManager.UnityDebugMessage(result));
        } else {
            handler.consumeSuccess(purchaseToken);
        }
    }

}
