package com.alteza.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/**
 * Lets a custom receiver change the notification after NotificationBuilder has set its standard
 * fields.
 */
public interface CustomView {
    void SetCustomView(Context context, Intent intent, NotificationCompat.Builder builder);
}
