/*
 * Static entry points that keep at most one VibrateThread in the shared vt field. vibrate starts a
 * new thread when there is none or the last one has ended, and otherwise hands the request to the
 * running one. stop shuts the thread down and clears the field.
 */
package com.alteza.vibrate;

import android.content.Context;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class SAVibrate {
    public static VibrateThread vt;

    @SuppressWarnings("unused")
    public static boolean hasAmplitudeControl() {
        boolean hasAmplitudeControl = false;
        Vibrator v = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            hasAmplitudeControl = v.hasAmplitudeControl();
        }

        return hasAmplitudeControl;
    }

    @SuppressWarnings("unused")
    public static void stop() {
        if (vt != null) {
            vt.shutdown();
            vt = null;
        }
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public static void vibrate(long milliseconds, int amplitude) {
        // isAlive catches a thread that ended on its own, such as after an interrupt, so requests
        // never go to a dead thread.
        if (vt == null || !vt.isAlive()) {
            vt = new VibrateThread();
            // The request is queued before start, so the thread's first pass plays it without
            // waiting.
            vt.vibrate(milliseconds, amplitude);
            vt.start();
        } else {
            vt.vibrate(milliseconds, amplitude);
        }
    }
}
