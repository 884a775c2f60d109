/*
 * Starts one NotificationBuilder task with no custom view for each received broadcast, and logs
 * any Throwable thrown while creating or starting that task.
 */
package com.alteza.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DefaultNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = "DefaultNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG,"Received Default View");
        try {
            new NotificationBuilder(context, intent).execute();
        }
        catch (Throwable e){
            Log.e(TAG,"Failed to display notification", e);
        }

    }
}
