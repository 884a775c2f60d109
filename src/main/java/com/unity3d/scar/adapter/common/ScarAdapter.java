package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import java.util.List;

import ads.AdPlacementInfo;
import ads.AdRequestParams;
import loading.AdLoadCallback;

/**
 * Common contract for ad adapters. Initialization, consent and loading all report their outcome
 * through the callback they are given. The interstitial, banner and rewarded loads report ad
 * events through their own format-specific callbacks. show returns nothing and takes no callback,
 * so its failures must be reported some other way; BaseScarAdapter sends them to its error
 * handler. show identifies the ad by a placement id string. The load methods instead receive an
 * AdPlacementInfo, and initialize takes a raw signals list whose element type is not checked.
 */
public interface ScarAdapter
{
    /**
     * Initializes the adapter.
     *
     * @param context           - the {@link Context} to be used
     * @param signals           - the signals list
     * @param adLoadCallback    - the callback to be invoked on completion
     */
    void initialize(final Context context, List signals,
                    final AdLoadCallback adLoadCallback);

    /**
     * Configures privacy consent for the adapter.
     *
     * @param context        - the context
     * @param consentGranted - indicates if consent is granted
     * @param callback       - the callback to be invoked on completion
     */
    void setPrivacyConsent(final Context context, final boolean consentGranted,
                           final AdLoadCallback callback);

    /**
     * Loads an ad.
     *
     * @param context           - the {@link Context} to be used
     * @param signal            - the signal to be used
     * @param adRequestParams   - the configuration object for this ad
     * @param adLoadCallback    - the callback to be invoked on completion
     */
    void loadAd(final Context context, final String signal,
                final AdRequestParams adRequestParams,
                final AdLoadCallback adLoadCallback);

    /**
     * Loads an Interstitial ad.
     *
     * @param context           - the {@link Context} to be used
     * @param placementIds      - the ad placement info
     * @param interstitialAdCallback- the callback to report ad events
     */
    void loadInterstitialAd(final Context context, AdPlacementInfo placementIds,
                            final InterstitialAdCallback interstitialAdCallback);

    /**
     * Loads a banner ad.
     *
     * @param context          - the {@link Context} to be used
     * @param adViewContainer  - the {@link RelativeLayout} to be used for the banner view
     * @param placementIds     - the ad placement info
     * @param width            - the banner ad width
     * @param height           - the banner ad height
     * @param bannerAdCallback - the callback to report ad events
     */
    void loadBannerAd(final Context context, final RelativeLayout adViewContainer,
                      AdPlacementInfo placementIds, final int width, final int height,
                      final BannerAdCallback bannerAdCallback);

    /**
     * Loads a rewarded ad.
     *
     * @param context             - the {@link Context} to be used
     * @param placementIds        - the ad placement info
     * @param rewardedAdCallback- the callback to report ad events
     */
    void loadRewardedAd(final Context context, final AdPlacementInfo placementIds,
                        final RewardedAdCallback rewardedAdCallback);

    /**
     * Shows an ad.
     *
     * @param activity    - the activity to be used to present the ad
     * @param signal      - the signal to be used
     * @param placementId - the placement id to be used
     */
    void show(Activity activity, final String signal,
              final String placementId);
}
