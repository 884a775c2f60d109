/*
 * Schedules local notifications as AlarmManager broadcasts aimed at a receiver class picked by
 * name, and wraps the related Android and Firebase calls that Unity code invokes through static
 * methods. Scheduling builds an Intent carrying every notification field as extras, wraps it in a
 * broadcast PendingIntent keyed by the instance id, and sets an alarm; cancelling rebuilds a
 * matching PendingIntent from the same class name and id. Channel creation is tracked in a shared
 * static set so each channel id is only set up once per process. Every method reads the activity
 * from UnityPlayer.currentActivity, so it must be set before any call.
 */
package com.alteza.notifications;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class UnityNotificationManager {
    /**
     * Extra keys shared by the intents built here and the getLaunch readers below, so the values
     * written and read must match.
     */
    public static final String ACTION_ID = "actionId";
    public static final String DISMISSED = "dismissed";
    public static final String INSTANCE_ID = "instanceId";
    public static final String NOTIF_ID = "notifId";
    public static final String REMOTE = "remote";
    public static final String TAG = "UnityNotifManager";
    private static final int VIEW_TYPE_DEFAULT = 0;
    private static final int VIEW_TYPE_RICH = 1;
    /**
     * Standard Android vibration pattern form: wait 100 ms, then vibrate 100 ms.
     */
    public static long[] vibrationPattern = {100, 100};
    /**
     * Alpha is 1 out of 255, so the packed value is 0x01FF7500, an orange that is almost fully
     * transparent.
     */
    public static int lightColor = Color.argb(1, 255, 117, 0);

    /**
     * Public shared counter; AtomicInteger keeps values handed out on different threads distinct.
     */
    public static AtomicInteger actionId = new AtomicInteger(343423);
    /**
     * Channel ids already set up in this process; it starts empty on every launch.
     */
    private static Set<String> channels = new HashSet<String>();

    /**
     * Shows a confirm dialog; the positive button passes appName to the one-argument overload,
     * where it is used as the channel id, and the negative button only closes the dialog.
     */
    public static void ShowSystemSettings(final String appName, String popupTitle, String popupDescription, String popupOkButtonTitle, String popupCancelButtonTitle) {
        final Activity activity = UnityPlayer.currentActivity;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        UnityNotificationManager.ShowSystemSettings(appName);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert);
        builder.setTitle(popupTitle);
        builder.setMessage(popupDescription).setPositiveButton(popupOkButtonTitle, dialogClickListener)
                .setNegativeButton(popupCancelButtonTitle, dialogClickListener).show();
    }

    /**
     * Opens the per-channel settings page when notifications are on at app level; when the whole
     * app is blocked it opens the app-level page instead, since a channel page cannot re-enable
     * the app.
     */
    public static void ShowSystemSettings(final String channelId) {
        final Activity activity = UnityPlayer.currentActivity;

        Intent intent = null;
        if (isNotificationsEnabled()) {
            intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
        } else {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }

        if (intent != null) {
            // Errors such as no activity handling the settings action are logged, not thrown back
            // to the caller.
            try {
                safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(activity, intent);
            } catch (Throwable t) {
                Log.e(TAG, "failed to open notification settings", t);
            }
        }
    }

    /**
     * From Android 13, POST_NOTIFICATIONS is a runtime permission; earlier versions grant it at
     * install.
     */
    private static boolean AndroidVersionRequiresExplicitNotificationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Packs all notification fields into extras for the receiver; only the exact value 1 turns on
     * vibrate or lights, so 2 gives false.
     */
    static public Intent BuildIntent(Context context, String className, int id, String notifIdentifier, String title,
                                     String message, String ticker, String soundName, String largeIconResource, String smallIconResource,
                                     String bigImageResource, String packageName, String channelId, int vibrate, int lights, String contentResource, ArrayList<NotificationAction> actions, boolean remoteNotification) {

        Intent intent = buildIntent(context, className);

        intent.putExtra("ticker", ticker);
        intent.putExtra(NOTIF_ID, notifIdentifier);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra(INSTANCE_ID, id);
        intent.putExtra("soundName", soundName);
        intent.putExtra("l_icon", largeIconResource);
        intent.putExtra("vibr", vibrate == 1);
        intent.putExtra("lights", lights == 1);
        // Always false for alarms built by SetNotification, so getLaunchWasRemote can tell local
        // from pushed launches.
        intent.putExtra(REMOTE, remoteNotification);
        intent.putExtra("s_icon", smallIconResource);
        intent.putExtra("c_image", contentResource);
        intent.putExtra("b_image", bigImageResource);
        intent.putExtra("bundle", packageName);
        intent.putExtra("channel", channelId);

        // Actions travel inside a nested Bundle under "actionsBundle", so the receiver must unwrap
        // that bundle before reading "actions".
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("actions", actions);
        intent.putExtra("actionsBundle", bundle);

        return intent;
    }

    /**
     * Builds an intent with no extras; PendingIntent matching ignores extras, so this cancels the
     * alarm set by SetNotification with the same className and id.
     */
    public static void CancelPendingNotification(String className, int id) {
        Log.d(UnityNotificationManager.TAG, "deleting " + id + ":" + className);
        Activity unityActivity = UnityPlayer.currentActivity;
        AlarmManager am = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = UnityNotificationManager.buildIntent(unityActivity, className);
        PendingIntent pIntent = buildPendingIntent(id, intent);
        am.cancel(pIntent);
    }

    /**
     * Removes only notifications already posted; alarms still pending will post later.
     */
    public static void ClearShowingNotifications() {
        Activity unityActivity = UnityPlayer.currentActivity;
        NotificationManager notificationManager = (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Input is checked in order id, name, description, and the first missing one is logged and
     * nothing is created.
     */
    public static void CreateChannel(String id, String name, String description, int importance, String soundName, int lights, int vibrate) {
        try {
            AudioAttributes attrs;
            Activity unityActivity = UnityPlayer.currentActivity;
            Context context = unityActivity.getBaseContext();
            Resources res = context.getResources();

            if (id == null || "".equals(id)) {
                Log.e(TAG, "missing channel id. cannot create");
                return;
            }
            if (name == null || "".equals(name)) {
                Log.e(TAG, "missing channel name");
                return;
            }
            if (description == null || "".equals(description)) {
                Log.e(TAG, "missing channel description");
                return;
            }

            Log.d(TAG, "creating channel" + id);

            // add to created channel list
            channels.add(id);

            NotificationManager notificationManager = (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an id that already exists keeps its existing sound and
            // vibration, which are fixed once the channel exists.
            NotificationChannel chan = new NotificationChannel(id, name, importance);
            chan.setDescription(description);
            String packageName = context.getPackageName();

            // sound settings
            if (soundName != null) {
                attrs = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                // If the sound is a raw resource use it, otherwise use the default notification sound
                if (res.getIdentifier("raw/" + soundName, null, context.getPackageName()) > 0) {
                    Log.d(TAG, "sound channel " + soundName);
                    chan.setSound(getRawURI(packageName, soundName), attrs);
                } else {
                    Log.d(TAG, "default sound channel " + soundName);
                    chan.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), attrs);
                }
            }

            // Lights settings
            chan.enableLights(lights == 1);
            // The color is set even when lights are disabled, so it takes effect if the user
            // enables lights.
            chan.setLightColor(lightColor);

            // Vibration Settings
            chan.enableVibration(vibrate == 1);

            // if vibrate
            if (vibrate == 1) {
                // The pattern is set only when vibration is on.
                chan.setVibrationPattern(vibrationPattern);
            }

            notificationManager.createNotificationChannel(chan);
        } catch (Throwable t) {
            // Catches everything, including calls on versions without NotificationChannel, so a
            // failure here only logs.
            Log.e(TAG, "failed to create Channel", t);
        }
    }

    /**
     * Sets up the default FirebaseApp from three strings; a bad option or a second initialization
     * is logged rather than thrown.
     */
    public static void Init(String apiKey, String applicationId, String senderId) {
        Log.d(UnityNotificationManager.TAG, "Init Firebase");
        try {
            FirebaseOptions firebaseOptions = new FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setApplicationId(applicationId)
                    .setGcmSenderId(senderId)
                    .build();

            FirebaseApp.initializeApp(UnityPlayer.currentActivity, firebaseOptions);
        } catch (Exception err) {
            Log.e(UnityNotificationManager.TAG, "error initialising firebase", err);
        }
    }

    public static void RequestDeviceToken() {
        SAFirebaseMessagingService.requestToken();
    }

    /**
     * Below Android 13 this returns at once without asking the user.
     */
    public static void RequestNotificationPermission() {
        if (!AndroidVersionRequiresExplicitNotificationPermission()) {
            Log.i(TAG, "requestNotificationPermission - no need to request permission");
            return;
        }

        Log.i(TAG, "requestNotificationPermission - requesting permission now");

        Activity activity = UnityPlayer.currentActivity;
        PermissionsListener permissionListener = new PermissionsListener();
        // A headless fragment with a null tag does the request; the listener only logs the
        // outcome.
        UnityNotificationPermissionFragment fragment = new UnityNotificationPermissionFragment();
        fragment.setPermission(Manifest.permission.POST_NOTIFICATIONS);
        fragment.setListener(permissionListener);
        FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        // commit is asynchronous, so the request starts after this method returns.
        transaction.commit();
    }

    /**
     * Alarm and PendingIntent are keyed by id and className, so rescheduling with the same pair
     * replaces the earlier alarm and its extras.
     */
    public static void SetNotification(String className, int id, String notifIdentifier,
                                       long delayMillis, String title, String message, String ticker, String sound, String largeIconResource,
                                       String smallIconResource, String bigImageResource, String channelId, String channelName,  int vibrate, int lights, String contentResource, ArrayList<NotificationAction> notificationActions) {
        try {
            Activity unityActivity = UnityPlayer.currentActivity;
            Context context = unityActivity.getBaseContext();
            String packageName = context.getPackageName();
            Log.d(TAG, "sending notification " + id + " - " + title +
                    " delay " + delayMillis + " - " + notifIdentifier + "- " + className + "-" + packageName);

            // The channel gets description channelId + " notifications", e.g. "alerts
            // notifications", and default importance.
            createChannelIfNeeded(channelId, channelName, sound, vibrate == 1, lights == 1);

            AlarmManager am = (AlarmManager) unityActivity.getSystemService(Context.ALARM_SERVICE);
            Intent intent = UnityNotificationManager.BuildIntent(unityActivity, className, id, notifIdentifier, title, message, ticker,
                    sound, largeIconResource, smallIconResource, bigImageResource, packageName, channelId, vibrate, lights, contentResource, notificationActions, false);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
            // the new ones.
            PendingIntent pIntent = buildPendingIntent(id, intent);

            Log.d(TAG, "sending exact");
            // Trigger is wall-clock now plus delay; e.g. 60000 fires about a minute later, and the
            // system may defer it in Doze while still waking the device.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMillis, pIntent);
        } catch (Throwable t) {
            Log.e(TAG, "Failed to setNotification", t);
        }
    }

    /**
     * Creates the channel first so a new id is found; otherwise the lookup would return null and
     * report false.
     */
    public static boolean areNotificationsEnabled(String channelId, String channelName, String sound, int lights, int vibration) {
        createChannelIfNeeded(channelId, channelName, sound, vibration == 1, lights == 1);
        return isNotificationChannelEnabled(channelId);
    }

    /**
     * A className of "Custom" loads com.alteza.notifications.CustomReceiver. If that class
     * cannot be loaded, or the name is null or empty, DefaultNotificationReceiver handles the
     * broadcast.
     */
    private static Intent buildIntent(Context context, String className) {
        Class<?> classObj = DefaultNotificationReceiver.class;
        if (className != null && !"".equals(className)) {
            try {
                // Only the name is built here; the loaded class is not checked to be a receiver,
                // and on failure classObj stays DefaultNotificationReceiver.
                classObj = Class.forName("com.alteza.notifications." + className + "Receiver");
            } catch (Throwable t) {
                Log.e(TAG, "failed to create custom view " + className, t);
            }
            return new Intent(context, classObj);
        }
        return new Intent(context, DefaultNotificationReceiver.class);
    }

    private static PendingIntent buildPendingIntent(int id, Intent intent) {
        Activity activity = UnityPlayer.currentActivity;
        // The request code id keeps PendingIntents for different ids distinct even when their
        // intents match.
        return PendingIntent.getBroadcast(activity.getApplicationContext(), id, intent, buildPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * From Android 12 a mutability flag is required; e.g. FLAG_UPDATE_CURRENT becomes
     * FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE there and is unchanged earlier.
     */
    public static int buildPendingIntentFlags(int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.i(TAG, "Adding FLAG_IMMUTABLE to PendingIntent");
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }

    /**
     * Reads the static field directly, so it returns whatever value is stored there at call time.
     */
    public static String getDeviceToken() {
        return SAFirebaseMessagingService.deviceToken;
    }

    /**
     * The getLaunch methods read the activity's current intent; absent extras give null, 0 or
     * false.
     */
    public static String getLaunchActionId() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getIntent().getStringExtra(ACTION_ID);
    }

    public static int getLaunchInstanceId() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getIntent().getIntExtra(INSTANCE_ID, 0);
    }

    public static String getLaunchNotifId() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getIntent().getStringExtra(NOTIF_ID);
    }

    public static boolean getLaunchWasRemote() {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getIntent().getBooleanExtra(REMOTE, false);
    }

    @TargetApi(24)
    private static void createChannelIfNeeded(String channelId, String channelName, String sound, boolean vibration, boolean lights) {
        // if channel is already created return
        if (channels.contains(channelId)) {
            return;
        }

        // create the channel
        channels.add(channelId);
        // Booleans are turned back into the 1/0 ints CreateChannel expects.
        CreateChannel(channelId, channelName, channelId + " notifications", NotificationManager.IMPORTANCE_DEFAULT, sound,
                lights ? 1 : 0, vibration ? 1 : 0);
    }

    public static Uri getRawURI(String packageName, String soundName) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + packageName + "/raw/" + soundName);
    }

    /**
     * An empty or null id returns only the app-level result; e.g. app enabled but channel
     * importance NONE gives false.
     */
    public static boolean isNotificationChannelEnabled(String channelId) {
        Activity unityActivity = UnityPlayer.currentActivity;
        Context context = unityActivity.getBaseContext();
        boolean channelEnabled = isNotificationsEnabled();
        if (channelEnabled && !TextUtils.isEmpty(channelId)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = notificationManager.getNotificationChannel(channelId);

            // A missing or blocked channel counts as disabled
            channelEnabled = chan != null && chan.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return channelEnabled;
    }

    /**
     * Checks only the app-level switch, which also reflects the runtime permission on Android 13
     * and later.
     */
    public static boolean isNotificationsEnabled() {
        Activity unityActivity = UnityPlayer.currentActivity;
        Context context = unityActivity.getBaseContext();
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Logs a fixed message, then starts the activity unless the intent is null.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    /**
     * Only logs results; a null granted value prints as "null".
     */
    private static class PermissionsListener implements PermissionsFragmentListener {
        public void onPermissionError(String permission) {
            Log.i(UnityNotificationManager.TAG, "Got permission error: " + permission);
        }

        public void onPermissionResult(String permission, Boolean granted) {
            Log.i(UnityNotificationManager.TAG, "Got permission result: " + permission + ", granted = " + granted);
        }
    }
}
