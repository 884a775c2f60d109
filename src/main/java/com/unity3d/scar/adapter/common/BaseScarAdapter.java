/*
 * Provides a common base for ad adapters. initialize, setPrivacyConsent and loadAd pass straight
 * to adapterDelegate, which must be set before those calls. show looks up a loaded AdInstance by
 * placement id in adInstances and displays it on the UI thread. A missing instance is reported
 * through errorHandler as a no-ad GmaError instead of being shown.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ads.AdInstance;
import ads.AdRequestParams;
import loading.AdLoadCallback;
import loading.AdapterDelegate;

public abstract class BaseScarAdapter implements ScarAdapter
{
    protected AdErrorHandler errorHandler;
    protected AdapterDelegate adapterDelegate;
    /**
     * Keyed by placement id and read by show. A ConcurrentHashMap lets entries be added and read
     * from different threads without extra locking, and it rejects null keys.
     */
    protected Map adInstances = new ConcurrentHashMap<>();
    /**
     * Holds the last instance passed to the UI thread by show.
     */
    protected AdInstance adInstance;

    public BaseScarAdapter(AdErrorHandler errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    @Override
    public void initialize(final Context context, List signals, final AdLoadCallback callback)
    {
        adapterDelegate.initialize(context, signals, callback);
    }

    @Override
    public void setPrivacyConsent(Context context, boolean consentGranted,
                                  AdLoadCallback callback)
    {
        adapterDelegate.setPrivacyConsent(context, consentGranted, callback);
    }

    @Override
    public void loadAd(final Context context, final String signal,
                       final AdRequestParams adRequestParams,
                       final AdLoadCallback callback)
    {
        adapterDelegate.loadAd(context, signal, adRequestParams, callback);
    }

    @Override
    public void show(final Activity activity, final String signal, final String placementId)
    {
        AdInstance instance = (AdInstance) adInstances.get(placementId);
        if (instance == null)
        {
            // For example, show(activity, sig, "home") with no "home" entry reports NO_AD_ERROR
            // with the message Could not find ad for placement 'home'. and returns without posting
            // to the UI thread.
            GmaError gmaError = GmaError.noAdError(placementId, signal,
                                                      "Could not find ad for placement '"
                                                              + placementId + "'.");
            errorHandler.handleError(gmaError);
            return;
        }

        // The UI-thread task shows the instance found here, whatever a later show call stores.
        adInstance = instance;
        // Showing must happen on the UI thread, so the call is posted there and show returns at
        // once.
        ThreadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                instance.show(activity);
            }
        });
    }
}
