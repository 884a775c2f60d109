package com.unity3d.scar.adapter.common;

import ads.AdPlacementInfo;

/**
 * An error in the GMA domain.
 */
public class GmaError extends AdError
{
    /**
     * A constructor for an {@link GmaError} without a message.
     *
     * @param errorCode    - the {@link AdErrorCode} to be used
     * @param params       - a variable argument array to use when formatting the error details
     */
    public GmaError(AdErrorCode errorCode, Object ... params)
    {
        // No message is set, so the params alone fill the error details.
        super(errorCode, null, params);
    }

    /**
     * A constructor for an {@link GmaError}.
     *
     * @param errorCode    - the {@link AdErrorCode} to be used
     * @param errorMessage - the message to be used
     * @param params       - a variable argument array to use when formatting the error details
     */
    public GmaError(AdErrorCode errorCode, String errorMessage, Object ... params)
    {
        super(errorCode, errorMessage, params);
    }

    /**
     * Formats an error when a creative was not loaded for the provided placement.
     *
     * @param placementContent - the information of the placement to be loaded
     * @return - an {@link GmaError}
     */
    public static GmaError notLoadedError(AdPlacementInfo placementContent)
    {
        // placementContent must be non-null because its id is read directly.
        String errorMessage = String.format("Cannot show ad that is not loaded for placement %s",
                                            placementContent.getPlacementId());
        // Params are placement id, signal, then the message. The message is therefore stored both
        // as the message and as the last detail.
        return new GmaError(AdErrorCode.AD_NOT_LOADED_ERROR, errorMessage, placementContent.getPlacementId(),
                           placementContent.getSignal(), errorMessage);
    }

    /**
     * Formats an error when an ad format is unsupported.
     *
     * @param errorMessage - the message to be used
     * @return - an {@link GmaError}
     */
    public static GmaError unsupportedError(String errorMessage)
    {
        // No params, so the details carry only the message.
        return new GmaError(AdErrorCode.SCAR_UNSUPPORTED, errorMessage);
    }

    /**
     * Formats an internal loading error.
     *
     * @param placementInfo - the placement info
     * @param error         - the error
     * @return - an {@link GmaError}
     */
    public static GmaError internalLoadError(AdPlacementInfo placementInfo, String error)
    {
        // Same params layout as notLoadedError: placement id, signal, message.
        return new GmaError(AdErrorCode.INTERNAL_LOAD_ERROR, error, placementInfo.getPlacementId(),
                           placementInfo.getSignal(), error);
    }

    /**
     * Formats an ad showing error.
     *
     * @param placementInfo - the ad placement info
     * @param error         - the error with showing the ad
     * @return - an {@link GmaError}
     */
    public static GmaError internalShowError(AdPlacementInfo placementInfo, String error)
    {
        // Same params layout as the load error, with the show error code instead.
        return new GmaError(AdErrorCode.INTERNAL_SHOW_ERROR, error, placementInfo.getPlacementId(),
                           placementInfo.getSignal(), error);
    }

    /**
     * Formats an error when signals fail to load.
     *
     * @param error - the error
     * @return - an {@link GmaError}
     */
    public static GmaError internalSignalsError(String error)
    {
        // No placement is involved, so the message is both the message and the only detail
        // argument.
        return new GmaError(AdErrorCode.INTERNAL_SIGNALS_ERROR, error, error);
    }

    /**
     * Formats an error when no ad is available for the provided placement.
     *
     * @param placementId      - the ad placement
     * @param placementContent - the ad placement content
     * @param error            - the error message
     * @return - an {@link GmaError}
     */
    public static GmaError noAdError(String placementId, String placementContent,
                                        String error)
    {
        // Needs no AdPlacementInfo. Placement id and content are taken as plain strings and passed
        // in the same order as the other factories.
        return new GmaError(AdErrorCode.NO_AD_ERROR, error, placementId,
                           placementContent, error);
    }

    @Override
    public String getDomain()
    {
        // Tags every error built by this class as belonging to the GMA domain.
        return "GMA";
    }
}
