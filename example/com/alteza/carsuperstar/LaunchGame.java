/*
 * Starts the game the way the launcher would under Robolectric, then calls the notification,
 * billing, external-link and device utility entry points in the order the scripts would, printing
 * what each returns or reports. The launcher activity is found through the package's launch intent
 * and loaded by its class name. Work posted to the main looper runs only when idle() drains it, so
 * each asynchronous call is followed by idle() before its effect is read. One dynamic proxy
 * implements all four billing handler interfaces and prints every callback it receives, so results
 * show up as console lines.
 */
package com.alteza.carsuperstar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alteza.mustang.AndroidExternalContentLinkLauncher;
import com.alteza.notifications.NotificationAction;
import com.alteza.notifications.UnityNotificationManager;
import com.alteza.sharedaudioinfo.AudioInfoPlatform;
import com.alteza.sharedpayments.BillingManager;
import com.alteza.sharedpayments.GetPurchasesCommand;
import com.alteza.sharedpayments.GetSkuDetailsCommand;
import com.alteza.sharedpayments.IUnityAndroidBillingHandler;
import com.alteza.sharedpayments.IUnityAndroidGetPurchasesHandler;
import com.alteza.sharedpayments.IUnityAndroidSkuDetailsHandler;
import com.alteza.sharedpayments.IUnityAndroidStartPurchaseHandler;
import com.alteza.sharedpayments.StartPurchaseCommand;
import com.alteza.utils.AndroidSetDisplayRefreshRate;
import com.alteza.utils.CheckApplicationExitReason;
import com.alteza.vibrate.SAVibrate;
import com.android.billingclient.api.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: launches the game from its launcher intent under Robolectric, prints the Unity
 * command line, then makes a few of the calls that the game's scripts make. Asserts nothing.
 * Run with: mvn -B test -Dtest=LaunchGame
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchGame {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Sends Android log output to standard out, so log lines from the game's code print
        // alongside the results.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        // The package manager resolves the activity that the manifest marks as launcher; the
        // intent's component holds that class name, which is loaded reflectively below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher activity reads this extra as its Unity command line, and it is printed
        // again after launch to show what the activity made of it.
        launch.putExtra("unity", "-screen-fullscreen 1");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so it is fully
        // running before any script call.
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; Unity command line: "
                + game.getIntent().getStringExtra("unity"));

        // Notifications: a channel, a notification a second from now, and Android firing its alarm.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The two trailing 1s turn on lights and vibration, as UnityNotificationManagerTest
        // checks; passing 0 turns them off.
        UnityNotificationManager.CreateChannel("race", "Races", "Race reminders", NotificationManager.IMPORTANCE_DEFAULT, null, 1, 1);
        // Instance 7 is the key that getNotification(7) uses later, and 1000 is the delay that the
        // tests see as an RTC_WAKEUP alarm at about now plus 1000 ms.
        UnityNotificationManager.SetNotification("", 7, "daily", 1000, "Race ready", "Your car is tuned", "tick",
                null, null, null, null, "race", "Races", 1, 1, null,
                new ArrayList<>(Arrays.asList(new NotificationAction("go", "Go", null))));
        ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
        // The earliest scheduled alarm is fired directly instead of waiting out the delay, and
        // idle() then lets the receiver post the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification posted = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(7);
        System.out.println("Posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / "
                + posted.extras.getString(Notification.EXTRA_TEXT) + ", channel enabled: "
                + UnityNotificationManager.isNotificationChannelEnabled("race"));
        // Init comes before the token request because, per SAFirebaseMessagingServiceTest, a
        // request made before Init only logs a failure.
        UnityNotificationManager.Init("api-key", "1:123:android:abc", "123");
        UnityNotificationManager.RequestDeviceToken();
        idle();

        // Payments: the store lists a product; the scripts connect, look it up and try to buy it.
        PlayStore.addProduct("{productId: 'coins_100', type: 'inapp', title: '100 coins', description: 'Coins',"
                + " oneTimePurchaseOfferDetails: {formattedPrice: '€0.99', priceAmountMicros: 990000, priceCurrencyCode: 'EUR'}}");
        // Because the proxy implements every handler interface, it can be cast to whichever one
        // each command takes; each call prints its method name and arguments and returns null,
        // which suits these void callbacks.
        Object scripts = Proxy.newProxyInstance(LaunchGame.class.getClassLoader(),
                new Class<?>[] {IUnityAndroidBillingHandler.class, IUnityAndroidSkuDetailsHandler.class,
                        IUnityAndroidStartPurchaseHandler.class, IUnityAndroidGetPurchasesHandler.class},
                (proxy, method, args) -> {
                    System.out.println("Scripts hear " + method.getName() + (args == null ? "" : Arrays.asList(args)));
                    return null;
                });
        BillingManager billing = new BillingManager((IUnityAndroidBillingHandler) scripts);
        // The connection is idled before the first command, so any setup callback prints before
        // the lookup and purchase output.
        billing.connect();
        idle();
        new GetSkuDetailsCommand(billing, (IUnityAndroidSkuDetailsHandler) scripts).querySkuDetailsAsync(1, "coins_100");
        idle();
        new StartPurchaseCommand(billing, (IUnityAndroidStartPurchaseHandler) scripts).startInAppPurchase("coins_100", "player-1");
        idle();
        new GetPurchasesCommand(billing, (IUnityAndroidGetPurchasesHandler) scripts).queryInAppPurchases();
        idle();
        // Inside the callback, getNextStartedActivity removes the intent the launcher started from
        // the shadow's queue and prints its data, which is the link.
        new AndroidExternalContentLinkLauncher(game).launchExternalLink("https://example.com/offer", 1, 1,
                (code, message) -> System.out.println("External link: " + code + ", opened "
                        + shadowOf(game).getNextStartedActivity().getData()));
        idle();

        // Device utilities.
        AudioInfoPlatform audio = new AudioInfoPlatform();
        System.out.println("Audio outputs " + Arrays.toString(audio.getOutputDeviceNames()) + ", music volume " + audio.getVolume());
        // Prints the current rate next to the value returned when 90 Hz is requested.
        System.out.println("Refresh rate " + AndroidSetDisplayRefreshRate.GetDisplayRefreshRate() + " Hz; asking for 90 gives "
                + AndroidSetDisplayRefreshRate.SetToPreferredRefreshRate(90f));
        System.out.println("Last exit reason: " + CheckApplicationExitReason.GetExitReason());
        System.out.println("Amplitude control: " + SAVibrate.hasAmplitudeControl());
        SAVibrate.vibrate(50, 128);
        // The sleep lets the vibration begin before stop() ends it.
        Thread.sleep(200);
        SAVibrate.stop();
    }

    /**
     * Runs every task queued on the main looper; under Robolectric's paused looper, posted work
     * does not run until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
