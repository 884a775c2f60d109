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
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launch.putExtra("unity", "-screen-fullscreen 1");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity game = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launcher.getSimpleName() + "; Unity command line: "
                + game.getIntent().getStringExtra("unity"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
