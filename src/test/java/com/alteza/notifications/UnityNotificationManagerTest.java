/*
 * Tests UnityNotificationManager's static entry points against the running game: scheduling
 * through AlarmManager, posting when an alarm fires, creating and checking channels, cancelling
 * and clearing, the settings screens, and the notification permission request. Each test starts
 * from a freshly launched activity with AsyncTask work running inline. Alarms are fired by hand
 * from the shadow AlarmManager, and the main looper is idled so posting completes before any
 * assertion. Results are read from the shadow NotificationManager, the activity's started intents,
 * dialogs and ShadowLog lines.
 */
package com.alteza.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.alteza.Game;
import com.alteza.carsuperstar.R;
import com.alteza.mustang.MustangUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {
    private Activity game;
    private NotificationManager notifications;
    /**
     * Set fresh for every test by launchGame.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void launchGame() {
        game = Game.launch();
        notifications = game.getSystemService(NotificationManager.class);
        alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // Background work the manager queues runs on the calling thread, so a fired alarm's
        // posting finishes inside idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Schedules notification 7 as the scripts do, with two buttons, in the given channel. */
    private void schedule(String title, String channelId) {
        // Only the second button names a drawable, app_icon, which the first test expects to
        // resolve to R.drawable.app_icon.
        ArrayList<NotificationAction> actions = new ArrayList<>(Arrays.asList(
                new NotificationAction("go", "Go", null), new NotificationAction("later", "Later", "app_icon")));
        // Every call reuses instance 7 and notification id "daily", so a later call targets the
        // same alarm and notification slot.
        UnityNotificationManager.SetNotification("", 7, "daily", 1000, title, "Your car is tuned", "tick",
                null, null, null, null, channelId, "Races", 1, 1, null, actions);
    }

    private void fireNextAlarm() {
        // Fires the earliest pending alarm without moving the clock forward, then idles so the
        // receiver's posting runs.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void scheduledNotificationIsPostedWhenItsAlarmFires() {
        long now = System.currentTimeMillis();
        schedule("Race ready", "race");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // Allows 500 ms either side of the expected time; with now = 10000 the expected time is
        // 11000, so any trigger from 10501 to 11499 passes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - (now + 1000)) < 500);

        fireNextAlarm();
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("race", notification.getChannelId());
        assertEquals("Race ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your car is tuned", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tick", notification.tickerText);
        assertEquals(R.drawable.app_icon, notification.getSmallIcon().getResId());
        assertEquals(2, notification.actions.length);
        assertEquals("Later", notification.actions[1].title);
        assertEquals(R.drawable.app_icon, notification.actions[1].getIcon().getResId());
        // schedule creates no channel first, yet the channel used is expected to carry a
        // description made from its id followed by " notifications".
        assertEquals("race notifications", notifications.getNotificationChannel("race").getDescription());
    }

    @Test
    public void withoutTitleNothingIsPosted() {
        // An empty title is expected to suppress posting even though the alarm fires.
        schedule("", "untitled");
        fireNextAlarm();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void tappingTheNotificationOrAButtonStartsTheGameWithItsIds() {
        schedule("Race ready", "taps");
        fireNextAlarm();
        Notification notification = shadowOf(notifications).getNotification(7);

        // contentIntent is a PendingIntent, and the shadow exposes the Intent saved inside it,
        // which names the launcher activity.
        Intent body = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MustangUnityPlayerActivity.class.getName(), body.getComponent().getClassName());
        // Starting the game with that intent is what fills the launch getters read below; a tap on
        // the body carries no action id and is not remote.
        Game.launch(body);
        assertEquals(7, UnityNotificationManager.getLaunchInstanceId());
        assertEquals("daily", UnityNotificationManager.getLaunchNotifId());
        assertFalse(UnityNotificationManager.getLaunchWasRemote());
        assertNull(UnityNotificationManager.getLaunchActionId());

        // A button's intent carries the same instance id plus that button's action id, here "go"
        // from the first button.
        Game.launch(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertEquals("go", UnityNotificationManager.getLaunchActionId());
        assertEquals(7, UnityNotificationManager.getLaunchInstanceId());
    }

    @Test
    public void createChannelSetsSoundLightsAndVibration() {
        UnityNotificationManager.CreateChannel("engine", "Engine", "Engine sounds",
                NotificationManager.IMPORTANCE_HIGH, "engine_roar", 1, 1);
        NotificationChannel channel = notifications.getNotificationChannel("engine");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Naming a sound is expected to give the channel the default notification ringtone URI.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), channel.getSound());
        assertTrue(channel.shouldShowLights());
        assertEquals(UnityNotificationManager.lightColor, channel.getLightColor());
        assertTrue(channel.shouldVibrate());
        assertArrayEquals(UnityNotificationManager.vibrationPattern, channel.getVibrationPattern());

        // Zeros for the two trailing flags leave lights and vibration off.
        UnityNotificationManager.CreateChannel("quiet", "Quiet", "No sound", NotificationManager.IMPORTANCE_LOW, null, 0, 0);
        channel = notifications.getNotificationChannel("quiet");
        assertFalse(channel.shouldShowLights());
        assertFalse(channel.shouldVibrate());
    }

    @Test
    public void createChannelNeedsIdNameAndDescription() {
        // Each call is missing one of id, name or description (empty or null), and none of them
        // creates a channel.
        UnityNotificationManager.CreateChannel("", "Name", "Description", NotificationManager.IMPORTANCE_DEFAULT, null, 0, 0);
        UnityNotificationManager.CreateChannel("noname", "", "Description", NotificationManager.IMPORTANCE_DEFAULT, null, 0, 0);
        UnityNotificationManager.CreateChannel("nodescription", "Name", null, NotificationManager.IMPORTANCE_DEFAULT, null, 0, 0);
        assertTrue(notifications.getNotificationChannels().isEmpty());
    }

    @Test
    public void cancelRemovesOnlyThatAlarm() {
        schedule("Race ready", "cancel");
        // Cancelling instance 8, which was never scheduled, leaves instance 7's alarm in place;
        // cancelling 7 empties the alarm queue.
        UnityNotificationManager.CancelPendingNotification("", 8);
        assertNotNull(alarms.peekNextScheduledAlarm());
        UnityNotificationManager.CancelPendingNotification("", 7);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void clearRemovesPostedNotificationsButNotAlarms() {
        schedule("Race ready", "clear");
        fireNextAlarm();
        // Scheduling again after the alarm has fired leaves one posted notification and one
        // pending alarm, so clearing can be checked against both.
        schedule("Race ready", "clear");
        assertEquals(1, shadowOf(notifications).size());

        UnityNotificationManager.ClearShowingNotifications();
        assertEquals(0, shadowOf(notifications).size());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void enabledStateFollowsTheChannelAndTheApp() {
        // A channel id that was never created with CreateChannel is still reported as enabled
        // here.
        assertTrue(UnityNotificationManager.areNotificationsEnabled("news", "News", null, 0, 0));
        assertFalse(UnityNotificationManager.isNotificationChannelEnabled("missing"));
        UnityNotificationManager.CreateChannel("blocked", "Blocked", "Blocked", NotificationManager.IMPORTANCE_NONE, null, 0, 0);
        assertFalse(UnityNotificationManager.isNotificationChannelEnabled("blocked"));
        // An empty channel id counts as enabled, while an unknown id counts as disabled.
        assertTrue(UnityNotificationManager.isNotificationChannelEnabled(""));

        // Turning off the app's notifications makes even the channel reported as enabled above
        // read as disabled.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(UnityNotificationManager.isNotificationsEnabled());
        assertFalse(UnityNotificationManager.isNotificationChannelEnabled("news"));
    }

    @Test
    public void settingsOpenTheChannelOrTheAppPage() {
        // While notifications are enabled, the channel's own settings page opens; once the app's
        // notifications are off, the app-level page opens instead.
        UnityNotificationManager.ShowSystemSettings("race");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(game.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("race", intent.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        shadowOf(notifications).setNotificationsEnabled(false);
        UnityNotificationManager.ShowSystemSettings("race");
        intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(game.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void settingsDialogOpensTheSettingsFromItsPositiveButton() {
        // The dialog appears only after idling; the negative button closes it without starting
        // anything, and the positive button opens the same channel settings page.
        UnityNotificationManager.ShowSystemSettings("race", "Notifications", "Turn them on?", "Settings", "Later");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Turn them on?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        UnityNotificationManager.ShowSystemSettings("race", "Notifications", "Turn them on?", "Settings", "Later");
        idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    private boolean permissionFragmentAdded() {
        // Searches the activity's platform fragment manager for the permission fragment.
        return game.getFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof UnityNotificationPermissionFragment);
    }

    /**
     * Returns the last "Got permission" line under the manager's tag, or null if none was logged,
     * so the check sees the final outcome.
     */
    private static String lastPermissionResult() {
        String result = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityNotificationManager.TAG)) {
            if (item.msg.startsWith("Got permission")) {
                result = item.msg;
            }
        }
        return result;
    }

    @Test
    public void permissionRequestReportsTheAnswerAndRemovesItsFragment() {
        UnityNotificationManager.RequestNotificationPermission();
        idle();
        assertTrue(permissionFragmentAdded());
        // The fragment's request shows up as an intent started for a result, and it should list
        // POST_NOTIFICATIONS as the only permission.
        Intent request = shadowOf(game).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, asked);

        // Sends back a denial in the same extras the platform uses for permission results, then
        // idles so the fragment can log the answer and remove itself.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        idle();
        assertEquals("Got permission result: " + Manifest.permission.POST_NOTIFICATIONS + ", granted = false",
                lastPermissionResult());
        assertFalse(permissionFragmentAdded());
    }

    @Test
    public void grantedPermissionIsReportedAtOnce() {
        // With the permission already granted, the result is logged as true without a request, and
        // no fragment remains afterwards.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityNotificationManager.RequestNotificationPermission();
        idle();
        assertEquals("Got permission result: " + Manifest.permission.POST_NOTIFICATIONS + ", granted = true",
                lastPermissionResult());
        assertFalse(permissionFragmentAdded());
    }
}
