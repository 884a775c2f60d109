/*
 * Stand-in for Google Play Billing's BillingProgramReportingDetails, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public final class BillingProgramReportingDetails {
    private final String externalTransactionToken;

    BillingProgramReportingDetails(String externalTransactionToken) {
        this.externalTransactionToken = externalTransactionToken;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
