/*
 * Handles Firebase messages and tokens. When the app is in the background, the message's data
 * fields are copied into a notification intent from UnityNotificationManager.BuildIntent and
 * broadcast. requestToken stores a fetched token and passes a non-empty one to Unity's
 * "NotificationPlatform" object. onNewToken only stores the token.
 */
package com.alteza.notifications;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

public class SAFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "UnityNotifManager";
    /**
     * Static, so the count starts again at 1 whenever the process restarts.
     */
    public static int lastInstanceId = 1;
    public static String deviceToken;

    /**
     * Asynchronous. On failure the error is only logged and deviceToken keeps its previous value.
     */
    public static void requestToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        Log.d(TAG, "getToken");
                        String token = task.getResult().getToken();

                        deviceToken = token;

                        if (token != null && !"".equals(token))
                            UnityPlayer.UnitySendMessage("NotificationPlatform", "OnReceivedToken", deviceToken);
                    }
                });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.d(TAG, "received a message");

        // A false result is treated as foreground. The message is dropped before an instance id is
        // used.
        if (!BackgroundDetector.getInstance().readCurrentStateIfPossible(true)) {
            Log.d(TAG, "in foreground");
            return;
        }

        try {
            String viewId = remoteMessage.getData().get("viewId");
            // Post-increment, so the first message uses 1 and the next uses 2.
            int instanceId = lastInstanceId++;

            String notificationId = remoteMessage.getData().get("notificationId");
            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String ticker = remoteMessage.getData().get("ticker");
            String soundName = remoteMessage.getData().get("soundName");
            String largeIconResource = remoteMessage.getData().get("largeIconResource");
            String smallIconResource = remoteMessage.getData().get("smallIconResource");

            String bundle = getApplicationContext().getPackageName();

            String channel = remoteMessage.getData().get("channel");

            // Both default to on; only the literal "false" turns them off. A missing key gives 1.
            int vibrate = "false".equals(remoteMessage.getData().get("vibration")) ? 0 : 1;
            int lights = "false".equals(remoteMessage.getData().get("light")) ? 0 : 1;

            String customImage = remoteMessage.getData().get("customImage");

            String bigImage = remoteMessage.getData().get("bigImage");

            Intent notifIntent = UnityNotificationManager.BuildIntent(this, viewId, instanceId, notificationId, title, message, ticker, soundName, largeIconResource, smallIconResource, bigImage, bundle, channel, vibrate, lights, customImage, null, true);
            sendBroadcast(notifIntent);

        } catch (Exception ex) {
            // A failure here is logged, and the notification payload below is still logged.
            Log.d(TAG, "failed to send notification", ex);
        }

        // Check if message contains a notification payload.
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // The notification payload is only logged; what is shown comes from the data fields above.
        if (notification != null) {
            Log.d(TAG, "title " + notification.getTitle());
            Log.d(TAG, "body " + notification.getBody());
        }

    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "onNewToken");
        super.onNewToken(token);

        // Unlike requestToken, a refreshed token is stored but not sent to Unity.
        SAFirebaseMessagingService.deviceToken = token;
    }
}
