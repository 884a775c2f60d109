/*
 * Exercises SAVibrate, which hands each request to a long-lived VibrateThread that plays it on the
 * system Vibrator and then sleeps on a monitor until the next one. The tests check that one thread
 * serves successive requests, that stop ends it and the next request starts a new thread, and that
 * a request made between playing and sleeping is not lost. Robolectric's ShadowVibrator records
 * what was played, and since playback happens on another thread the tests poll for it.
 */
package com.alteza.vibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import com.alteza.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SAVibrateTest {

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 500 rounds, about five seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until VibrateThread has played a 50 ms one-shot at amplitude 128 and sleeps again. */
    private static void awaitOneShot(ShadowVibrator vibrator) throws InterruptedException {
        await(() -> vibrator.getMilliseconds() == 50);
        // The shadow keeps the played effect's segments in a private static field, read by
        // reflection to get the amplitude.
        List<?> segments = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        // Amplitude 128 on the 0 to 255 scale is expected as the fraction 128 / 255, about 0.502.
        assertEquals(128 / 255f, ((StepSegment) segments.get(0)).getAmplitude(), 1e-3f);
        // WAITING means the thread is asleep on its monitor again, so the next request has to wake
        // it.
        await(() -> SAVibrate.vt.getState() == Thread.State.WAITING);
    }

    @Test
    public void vibratesThroughItsThreadUntilStopped() throws InterruptedException {
        Vibrator vibrator = (Vibrator) Game.launch().getSystemService(Context.VIBRATOR_SERVICE);
        ShadowVibrator shadow = shadowOf(vibrator);
        shadow.setHasAmplitudeControl(false);
        assertFalse(SAVibrate.hasAmplitudeControl());
        shadow.setHasAmplitudeControl(true);
        assertTrue(SAVibrate.hasAmplitudeControl());

        SAVibrate.vibrate(50, 128);
        awaitOneShot(shadow);
        VibrateThread first = SAVibrate.vt;

        // Clears the recorded vibration so the next awaitOneShot sees the new one-shot, not the
        // first.
        ShadowVibrator.reset();
        SAVibrate.vibrate(50, 128);
        awaitOneShot(shadow);
        assertEquals(first, SAVibrate.vt);

        SAVibrate.stop();
        // stop is expected to end the thread; join limits the wait to five seconds.
        first.join(5000);
        assertFalse(first.isAlive());

        ShadowVibrator.reset();
        SAVibrate.vibrate(50, 128);
        awaitOneShot(shadow);
        assertNotSame(first, SAVibrate.vt);
        SAVibrate.stop();
    }

    @Test
    public void aRequestMadeJustBeforeTheThreadSleepsIsPlayed() throws InterruptedException {
        ShadowVibrator shadow = shadowOf((Vibrator) Game.launch().getSystemService(Context.VIBRATOR_SERVICE));
        VibrateThread thread = new VibrateThread();
        Object monitor = ReflectionHelpers.getField(thread, "monitor");
        // Holding the thread's monitor keeps it from going back to sleep after its first one-shot,
        // so it stays BLOCKED and the second request lands in that gap; Java monitors are
        // reentrant, so this thread's own calls still go through while it holds the lock.
        synchronized (monitor) {
            thread.vibrate(50, 128);
            thread.start();
            // The first one-shot is played and the thread waits for the monitor, about to sleep.
            await(() -> shadow.getMilliseconds() == 50 && thread.getState() == Thread.State.BLOCKED);
            thread.vibrate(60, 128);
        }
        // Once the lock is released, the thread must play the 60 ms request rather than sleep past
        // it.
        await(() -> shadow.getMilliseconds() == 60);
        thread.shutdown();
    }
}
