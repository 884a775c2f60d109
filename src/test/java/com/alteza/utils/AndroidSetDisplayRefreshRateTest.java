/*
 * Checks how AndroidSetDisplayRefreshRate reads the current refresh rate and picks a display mode
 * for a wanted rate from modes set on Robolectric's display shadow. The pick should keep the
 * current resolution and take the rate closest to the one asked, and with no modes at all the call
 * returns -1.
 */
package com.alteza.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;

import com.alteza.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidSetDisplayRefreshRateTest {

    @Test
    public void picksTheClosestRateAtTheCurrentResolution() {
        Activity game = Game.launch();
        Display display = game.getWindowManager().getDefaultDisplay();
        int width = display.getMode().getPhysicalWidth();
        int height = display.getMode().getPhysicalHeight();
        // Mode 12 has the wanted 90 Hz but another resolution, so it must lose to mode 13, which
        // keeps the current width and height.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(11, width, height, 60f),
                new Display.Mode(12, width + 100, height + 100, 90f),
                new Display.Mode(13, width, height, 90f),
                new Display.Mode(14, width, height, 120f));
        shadowOf(display).setRefreshRate(60f);

        assertEquals(60f, AndroidSetDisplayRefreshRate.GetDisplayRefreshRate(), 0f);
        assertEquals(90f, AndroidSetDisplayRefreshRate.SetToPreferredRefreshRate(90f), 0f);
        // The window's preferred mode is read only after the main looper is drained, so the change
        // is expected to reach the window through it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, game.getWindow().getAttributes().preferredDisplayModeId);
        // Asking for 100 gives 90, since 90 is 10 away and 120 is 20 away.
        assertEquals(90f, AndroidSetDisplayRefreshRate.SetToPreferredRefreshRate(100f), 0f);
    }

    @Test
    public void aDisplayWithoutModesGivesMinusOne() {
        Game.launch();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY);
        assertEquals(-1f, AndroidSetDisplayRefreshRate.SetToPreferredRefreshRate(90f), 0f);
    }
}
