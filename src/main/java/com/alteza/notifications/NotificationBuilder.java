/*
 * Builds a notification off the main thread from the string, boolean and bundle extras of an
 * Intent, then posts it in onPostExecute under the intent's instanceId. The background step checks
 * that a title, a message and a small icon are present. It then applies the optional colour,
 * ticker, icons, big picture, sound, vibration, lights, action buttons and custom view. Any
 * exception there yields null, and nothing is shown. Tapping the notification or an action
 * relaunches the app's launch activity with instanceId, notifId and remote, plus the action's id
 * for actions.
 */
package com.alteza.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class NotificationBuilder extends AsyncTask<Void, Void, Notification> {

    private Exception exception;
    private Intent intent;
    private Context context;
    /**
     * Optional hook. It is applied after every other setting, so it can override anything set
     * before it.
     */
    private CustomView customview;

    public NotificationBuilder(Context context, Intent intent){
        this(context, intent, null);
    }

    public NotificationBuilder(Context context, Intent intent, CustomView customview){
        this.context = context;
        this.intent = intent;
        this.customview = customview;
    }

    @Override
    protected Notification doInBackground(Void... urls) {
        try {
            // Defaults to 0. It serves both as the content PendingIntent's request code and as the
            // notify id, so a second notification with the same id replaces the first.
            int instanceId = intent.getIntExtra("instanceId", 0);

            // Setting up Notification
            String ticker = intent.getStringExtra("ticker");
            String title = intent.getStringExtra("title");
            String notifId = intent.getStringExtra("notifId");
            boolean remote = intent.getBooleanExtra("remote", false);
            Log.d("UnityNotifManager", "received " + instanceId + " - " + title + " - " + notifId);

            String message = intent.getStringExtra("message");
            String smallIcon = intent.getStringExtra("s_icon");
            String largeIcon = intent.getStringExtra("l_icon");
            String bigImage = intent.getStringExtra("b_image");
            String bgColor = intent.getStringExtra("bgColor");
            String bundle = intent.getStringExtra("bundle");
            String soundName = intent.getStringExtra("soundName");
            String channel = intent.getStringExtra("channel");

            Bundle actionsInfo = intent.getBundleExtra("actionsBundle");

            boolean vibr = intent.getBooleanExtra("vibr", false);
            boolean lights = intent.getBooleanExtra("lights", false);

            ArrayList<NotificationAction> actions = null;

            if(actionsInfo != null) {
                // actions are nested in a bundle under the "actions" key
                if(actionsInfo.containsKey("actions")) {
                    actions = actionsInfo.getParcelableArrayList("actions");
                }
            }

            Resources res = context.getResources();
            PendingIntent intentAction;

            // Built before the validation below, so the PendingIntent exists even when the
            // notification is then rejected. FLAG_UPDATE_CURRENT refreshes the extras of an
            // existing PendingIntent with this request code.
            intentAction = PendingIntent.getActivity(context, 
                instanceId,
                createLaunchIntent(context, instanceId, notifId, remote, null),
                UnityNotificationManager.buildPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);

            // These throws are caught at the end of doInBackground, so a missing title or message
            // means no notification at all.
            if(title == null || "".equals(title))
                throw new IllegalArgumentException("No valid title");

            if(message == null || "".equals(message))
                throw new IllegalArgumentException("No valid message");

            builder
                    .setContentIntent(intentAction)
                    .setAutoCancel(true)
                    .setContentTitle(title)
                    .setContentText(message);

            // Color.parseColor throws on a string it cannot parse, which also drops the whole
            // notification.
            if(bgColor != null && !"".equals(bgColor))
                builder.setColor(Color.parseColor(bgColor));

            if (ticker != null && ticker.length()>0) {
                builder.setTicker(ticker);
            }

            // Tries the named drawable first, then the "app_icon" drawable. If neither resolves,
            // the notification is rejected, since a small icon is required.
            int smallIconResource = 0;

            //try to use custom small icon
            if (smallIcon != null && smallIcon.length()>0) {
                smallIconResource = res.getIdentifier(smallIcon, "drawable", context.getPackageName());

                if(smallIconResource == 0)
                    Log.e("UnityNotifManager", "the small icon is not valid: " + smallIcon);
            }

            if(smallIconResource == 0)
                //if default small icon has not been provided, or custom icon could no be retrieved, use default one
                smallIconResource = res.getIdentifier("app_icon", "drawable", context.getPackageName());

            if(smallIconResource > 0)
                builder.setSmallIcon(smallIconResource);
            else
                throw new IllegalArgumentException("No valid small icon");

            // A large icon name that does not resolve is ignored without a log entry.
            if (largeIcon != null && largeIcon.length()>0) {
                int largeIconId = res.getIdentifier(largeIcon, "drawable", context.getPackageName());
                if (largeIconId>0) {
                    builder.setLargeIcon(BitmapFactory.decodeResource(res, largeIconId));
                }
            }

            // May download over the network. That is acceptable here because this runs on the
            // task's background thread.
            Bitmap bigPictureBMP = loadBitmap(bigImage);

            if(bigPictureBMP != null) {
                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                bigPicStyle.setBigContentTitle(title).setSummaryText(message);

                bigPicStyle.bigPicture(bigPictureBMP);

                builder.setStyle(bigPicStyle);
            }

            // With no soundName, no sound is set here. With an unresolvable name, the default
            // notification sound is used.
            if (soundName != null && soundName.length()>0) {
                int sound = res.getIdentifier("raw/"+soundName, null, context.getPackageName());
                if (sound>0) {
                    Log.d("UnityNotifManager", "playing sound");
                    builder.setSound(UnityNotificationManager.getRawURI(bundle, soundName));
                } else {
                    Log.d("UnityNotifManager", "playing default sound");
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }

            if(vibr) builder.setVibrate(UnityNotificationManager.vibrationPattern);
            // Lights blink 3000 ms on and 3000 ms off.
            if(lights) builder.setLights(UnityNotificationManager.lightColor, 3000, 3000);

            if(actions != null) {
                for (int i = 0; i < actions.size(); i++) {
                    int actionIconId = 0;
                    NotificationAction action = actions.get(i);

                    // Icon id stays 0 when the action has no icon name or the name does not
                    // resolve.
                    if(action.getIcon() != null && action.getIcon().length() > 0) {
                        actionIconId = res.getIdentifier(action.getIcon(), "drawable", context.getPackageName());
                    }

                    builder.addAction(actionIconId, action.getTitle(), buildActionIntent(instanceId, notifId, remote,  action));
                }
            }

            if(customview != null) {
                customview.SetCustomView(context, intent, builder);
            }

            return builder.build();
        } catch (Exception e) {
            this.exception = e;
            Log.w("UnityNotifManager", "Failed to show notification", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Notification notification) {
        // Read again here because the id from doInBackground is local to that method.
        int instanceId = intent.getIntExtra("instanceId", 0);

        if(notification != null) {
            Log.d("UnityNotifManager", "showing notification " + instanceId);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(instanceId, notification);
        }else {
            Log.d("UnityNotifManager", "no notification to view");
        }
    }

    private PendingIntent buildActionIntent(int instanceId, String notifId, boolean remote, NotificationAction action) {
        // A fresh counter value gives each action its own request code, so its PendingIntent, and
        // the actionId extra inside it, are not reused from another action. FLAG_CANCEL_CURRENT
        // replaces any earlier one.
        return PendingIntent.getActivity(context, UnityNotificationManager.actionId.incrementAndGet(),
                createLaunchIntent(context, instanceId, notifId, remote, action),
                UnityNotificationManager.buildPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Names starting with "http", which includes "https", are downloaded; any other name is looked
     * up as a drawable. The result is null for an empty name, an unknown drawable or a failed
     * download.
     */
    private Bitmap loadBitmap(String imageName) {
        Resources res = context.getResources();

        if(imageName != null && !"".equals(imageName)) {
            if (imageName.startsWith("http")) {
                return downloadBitmap(imageName);
            }

            int resId = res.getIdentifier(imageName, "drawable", context.getPackageName());

            if (resId != 0) {
                return BitmapFactory.decodeResource(context.getResources(), resId);
            }
        }

        return null;
    }

    public Intent createLaunchIntent(Context context, int instanceId, String notifId, boolean remote, NotificationAction action) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // clear the explicit package on the launch intent
        launchIntent.setPackage(null);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch activity to the top
        // and hands it the intent, instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("instanceId", instanceId);
        launchIntent.putExtra("notifId", notifId);
        launchIntent.putExtra("remote", remote);

        if(action != null) {
            launchIntent.putExtra("actionId", action.getId());
        }

        return launchIntent;
    }

    /**
     * Returns null on any error. The stream is closed by try-with-resources even when decoding
     * fails.
     */
    public Bitmap downloadBitmap(String url) {
        try
        {
            Log.d("UnityNotifManager", "loading " + url);
            try (InputStream stream = new URL(url).openStream())
            {
                return BitmapFactory.decodeStream(stream);
            }
        }
        catch(Exception e)
        {
            Log.e("UnityNotifManager", "Error loading " + url, e);
            e.printStackTrace();
            return null;
        }
    }
}
