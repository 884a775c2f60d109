/*
 * Stand-in for Google Play Billing's BillingResult, which can't be had here (see PlayStore).
 * On success the store gives no debug message, as the real library may.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return responseCode + ": " + debugMessage;
    }
}
