/*
 * Reads and changes the display refresh rate for Unity's current activity.
 * SetToPreferredRefreshRate keeps the current resolution and picks, among the supported modes, the
 * one whose rate is nearest the requested value. It hands that mode's id to
 * SetToPreferredRefreshModeId, which posts a window attribute change to the UI thread. The
 * returned rate is the selected one and is applied asynchronously, so GetDisplayRefreshRate can
 * still report the old rate just after the call.
 */
package com.alteza.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class AndroidSetDisplayRefreshRate {
    public static float GetDisplayRefreshRate()
    {
        final Activity currentActivity = UnityPlayer.currentActivity;
        WindowManager wm = (WindowManager) currentActivity.getSystemService(
            Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            return display.getRefreshRate();
        // Zero signals that no default display was found.
        return 0f;
    }

    public static float SetToPreferredRefreshRate(float preferredRefreshRate)
    {
        WindowManager wm = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Display.Mode[] modes = display.getSupportedModes();
        // -1 signals that there are no supported modes, and nothing is changed.
        if (modes.length <= 0)
            return -1f;

        // Keep the current resolution; only the refresh rate is changed
        int preferredPhysicalWidth = 0;
        int preferredPhysicalHeight = 0;

        // If there is no current mode, width and height stay 0, and the loop then accepts modes of
        // any size.
        Display.Mode currentMode = display.getMode();
        if (currentMode != null)
        {
            preferredPhysicalWidth = currentMode.getPhysicalWidth();
            preferredPhysicalHeight = currentMode.getPhysicalHeight();
        }

        Display.Mode fallbackMode = currentMode != null ? currentMode : modes[0];
        Display.Mode bestMode = fallbackMode;
        // Refresh rate of the fallback mode, kept if no matching mode is closer
        float bestRefreshRate = fallbackMode.getRefreshRate();

        for (Display.Mode mode : modes) {
            if (preferredPhysicalWidth != 0 && mode.getPhysicalWidth() != preferredPhysicalWidth)
                continue;

            if (preferredPhysicalHeight != 0 && mode.getPhysicalHeight() != preferredPhysicalHeight )
                continue;

            // Because the comparison is strict, ties keep the earlier choice. Example: current
            // mode 60 Hz, same-size modes at 60, 90 and 120, preferred 100. 90 (off by 10) beats
            // 60 (off by 40), and 120 (off by 20) is not closer, so 90 is chosen.
            float refreshRate = mode.getRefreshRate();
            // This is a match, is it closer to the preferred refresh rate?
            if (Math.abs(refreshRate - preferredRefreshRate) >= Math.abs(bestRefreshRate - preferredRefreshRate))
                continue;

            bestMode = mode;
            bestRefreshRate = refreshRate;
        }

        // The mode is only requested here and applied later, so the return value is the chosen
        // rate, not a confirmed display rate.
        SetToPreferredRefreshModeId(bestMode.getModeId());
        return bestRefreshRate;
    }

    public static void SetToPreferredRefreshModeId(int modeId)
    {
        // The local class carries the mode id into the Runnable that runs on the UI thread.
        class SetDisplayModeRunnable implements Runnable {
            int modeId;

            SetDisplayModeRunnable(int aModeId) {
                modeId = aModeId;
            }

            public void run() {
                Window window = UnityPlayer.currentActivity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                params.preferredDisplayModeId = modeId;
                // Changing the field alone has no effect on the window; setAttributes applies the
                // updated parameters.
                window.setAttributes(params);
            }
        }

        // Window attributes are changed on the UI thread
        UnityPlayer.currentActivity.runOnUiThread(new SetDisplayModeRunnable(modeId));
    }
}
