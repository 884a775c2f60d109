/*
 * Stand-in for Google Play Billing's listener for createBillingProgramReportingDetailsAsync, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface BillingProgramReportingDetailsListener {
    void onBillingProgramReportingDetailsResponse(BillingResult result, BillingProgramReportingDetails details);
}
