/*
 * Runs a background thread that plays one-shot vibrations requested from other threads. vibrate
 * stores the effect, sets a pending flag under monitor and notifies. run clears the flag, plays
 * the cached effect with game audio attributes, then waits on monitor for the next request or
 * shutdown. Requests that arrive while one is playing merge into the single flag, so the next pass
 * plays the latest effect.
 */
package com.alteza.vibrate;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class VibrateThread extends Thread {
    private Object monitor;
    private Vibrator vibrator;
    private VibrationEffect cachedVibration;
    private AudioAttributes cachedAudioAttribute;
    private boolean shutdown;
    private long cacheMillis;
    private int cacheAmplitude;
    /**
     * Pending-request flag. vibrate sets it and run clears it before each play.
     */
    private boolean vibrate;

    public VibrateThread() {
        monitor = new Object();
        vibrator = (Vibrator)UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE);
        cachedAudioAttribute =
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
    }

    @Override
    public void run() {
        try {
            Log.d("haptics", "Haptics thread started");
            while (!shutdown) {
                if (vibrate) {
                    // It is cleared before playing, so a vibrate call made during playback sets it
                    // again and is played on the next pass.
                    vibrate = false;
                    vibrator.vibrate(cachedVibration, cachedAudioAttribute);
                }
                try {
                    synchronized (monitor) {
                        // Sleeps until vibrate() or shutdown() notifies, unless one of them came
                        // after the checks above. An interrupt also ends the loop.
                        if (!vibrate && !shutdown) {
                            monitor.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    shutdown = true;
                }
            }
        } catch (Throwable t) {
            Log.e("haptics", "Haptics thread failed", t);
        }
        Log.d("haptics", "Haptics thread stopped");
    }

    public void shutdown() {
        // The flag is set before notifying, so a run loop about to wait sees it in its check under
        // monitor and does not sleep.
        shutdown = true;
        synchronized (monitor) {
            monitor.notify();
        }
    }

    /**
     * Callable from any thread; only the flag update and notify happen under monitor.
     */
    public void vibrate(long milliseconds, int amplitude) {
        Log.d("haptics", "Vibrate " + milliseconds + ' ' + amplitude);
        // Rebuild the cached effect only when the requested parameters change
        if (cacheMillis != milliseconds || cacheAmplitude != amplitude) {
            cacheMillis = milliseconds;
            cacheAmplitude = amplitude;
            cachedVibration = VibrationEffect.createOneShot(milliseconds, amplitude);
        }
        synchronized (monitor) {
            vibrate = true;
            monitor.notify();
        }
    }
}
