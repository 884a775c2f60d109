/*
 * Checks that the launcher activity appends -force-gles30 to its Unity command-line extra only for
 * certain manufacturer and model pairs. commandLine() sets the build fields, launches with an
 * optional extra, and reads the extra back from the launched activity, so each assertion shows the
 * rewritten command line.
 */
package com.alteza.mustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alteza.Game;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MustangUnityPlayerActivityTest {

    private static String commandLine(String manufacturer, String model, String unityExtra) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        Intent intent = Game.launcherIntent();
        if (unityExtra != null) {
            intent.putExtra("unity", unityExtra);
        }
        Activity activity = Game.launch(intent);
        // Launching is expected to register the activity as UnityPlayer.currentActivity.
        assertSame(activity, UnityPlayer.currentActivity);
        return activity.getIntent().getStringExtra("unity");
    }

    @Test
    public void launcherStartsTheGameWithGles30OnListedDevices() {
        assertTrue(Game.launch() instanceof MustangUnityPlayerActivity);
        assertEquals("-a -force-gles30", commandLine("HUAWEI", "ANY", "-a"));
        assertEquals("-a -force-gles30", commandLine("Motorola Mobility", "moto g", "-a"));
        assertEquals("-a -force-gles30", commandLine("samsung", "SM-A515F", "-a"));
        assertEquals("-a -force-gles30", commandLine("Google", "Pixel 10 Pro", "-a"));
        assertEquals("-a -force-gles30", commandLine("Google", "Pixel 10 Pro XL", "-a"));
        assertEquals("-a -force-gles30", commandLine("Google", "Pixel 10 Pro Fold", "-a"));
        // Near misses keep the command line as passed: a model without the listed suffix, or a
        // lower-case manufacturer with a shorter model.
        assertEquals("-a", commandLine("Google", "Pixel 10", "-a"));
        assertEquals("-a", commandLine("huawei", "SM-A515", "-a"));
    }

    @Test
    public void emptyOrMissingCommandLineGetsTheFlagAlone() {
        // With the extra missing or empty, a listed device gets the flag alone with no leading
        // space, while an unlisted device leaves a missing extra missing.
        assertEquals("-force-gles30", commandLine("HUAWEI", "ANY", null));
        assertEquals("-force-gles30", commandLine("HUAWEI", "ANY", ""));
        assertNull(commandLine("Google", "Pixel 10", null));
    }
}
