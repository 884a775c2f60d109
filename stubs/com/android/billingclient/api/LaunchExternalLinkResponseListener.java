/*
 * Stand-in for Google Play Billing's listener for launchExternalLink, which can't be had here (see PlayStore).
 */
package com.android.billingclient.api;

public interface LaunchExternalLinkResponseListener {
    void onLaunchExternalLinkResponse(BillingResult result);
}
