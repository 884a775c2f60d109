/*
 * Tests the Firebase path into the game: token requests made before and after
 * UnityNotificationManager.Init, and incoming push messages turned into notifications. Outcomes
 * are read from ShadowLog lines and the shadow NotificationManager. Whether a push is posted
 * depends on the app's foreground state, which the tests switch through BackgroundDetector's
 * memory and activity callbacks.
 */
package com.alteza.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.os.Looper;

import com.alteza.Game;
import com.google.android.gms.common.api.internal.BackgroundDetector;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SAFirebaseMessagingServiceTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only a log line under the tag that equals the message exactly counts; a partial match does
     * not.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void deviceTokenReachesTheGameOnceFirebaseIsStarted() {
        Game.launch();
        UnityNotificationManager.RequestDeviceToken();
        idle();
        // Before Init, the token request is expected to log a failure and send nothing to the
        // game.
        assertTrue(logged("UnityNotifManager", "getInstanceId failed"));
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        UnityNotificationManager.Init("key", "1:2:android:3", "123");
        UnityNotificationManager.RequestDeviceToken();
        idle();
        String token = UnityNotificationManager.getDeviceToken();
        assertFalse(token.isEmpty());
        // The token reaches the scripts as a logged UnitySendMessage call to
        // NotificationPlatform.OnReceivedToken with the token as its argument.
        assertTrue(logged("Unity", "UnitySendMessage NotificationPlatform.OnReceivedToken(" + token + ")"));

        // A second Init is expected to log an initialisation error instead of throwing.
        UnityNotificationManager.Init("key", "1:2:android:3", "123");
        assertTrue(logged("UnityNotifManager", "error initialising firebase"));

        // A token that the service receives through onNewToken replaces the stored device token.
        Robolectric.setupService(SAFirebaseMessagingService.class).onNewToken("t2");
        assertEquals("t2", UnityNotificationManager.getDeviceToken());
    }

    private static RemoteMessage push(String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", "Double XP this weekend");
        data.putString("notificationId", "weekend");
        data.putString("channel", "push");
        // The gcm.notification-prefixed key gives the message a notification title alongside its
        // data fields.
        data.putString("gcm.notification.title", title);
        return new RemoteMessage(data);
    }

    @Test
    public void pushesArePostedInTheBackgroundOnly() {
        Activity game = Game.launch();
        NotificationManager notifications = game.getSystemService(NotificationManager.class);
        // AsyncTask work runs on the calling thread, so the work a push starts completes within
        // the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SAFirebaseMessagingService service = Robolectric.setupService(SAFirebaseMessagingService.class);
        // For example, if this reads 5, the two background pushes post as 5 and 6, and the dropped
        // foreground push leaves the counter at 7 with nothing posted under 7.
        int next = SAFirebaseMessagingService.lastInstanceId;

        // A UI-hidden trim-memory callback marks the app as backgrounded, the state in which
        // pushes are posted.
        BackgroundDetector.getInstance().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        service.onMessageReceived(push("Weekend"));
        service.onMessageReceived(push("Weekend again"));
        idle();
        Notification first = shadowOf(notifications).getNotification(next);
        assertEquals("Weekend", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("push", first.getChannelId());
        // Tapping the notification is expected to deliver an intent whose boolean extra remote is
        // true.
        assertTrue(shadowOf(first.contentIntent).getSavedIntent().getBooleanExtra("remote", false));
        assertEquals("Weekend again",
                shadowOf(notifications).getNotification(next + 1).extras.getString(Notification.EXTRA_TITLE));

        // Resuming the game switches the detector to foreground; a push after that still moves the
        // counter but posts nothing.
        BackgroundDetector.getInstance().onActivityResumed(game);
        service.onMessageReceived(push("Dropped"));
        idle();
        assertEquals(next + 2, SAFirebaseMessagingService.lastInstanceId);
        assertNull(shadowOf(notifications).getNotification(next + 2));
    }
}
