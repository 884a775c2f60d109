/*
 * Stand-in for Google Play Billing's listener for isBillingProgramAvailableAsync, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    void onBillingProgramAvailabilityResponse(BillingResult result, int billingProgram);
}
