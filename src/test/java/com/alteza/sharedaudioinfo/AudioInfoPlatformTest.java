/*
 * Checks that AudioInfoPlatform reports the output devices and music volume that Robolectric's
 * ShadowAudioManager is primed with: a Bluetooth headset, then the built-in speaker, with the
 * stream volume set to 6 of 15.
 */
package com.alteza.sharedaudioinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.alteza.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioInfoPlatformTest {

    private static AudioDeviceInfo device(int type, String name) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder is only given a type, so the name is written into the device's hidden port
        // object; the names Buds and Speaker asserted below come from here.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mName", name);
        return device;
    }

    @Test
    public void reportsOutputDevicesAndMusicVolume() {
        AudioManager audioManager = (AudioManager) Game.launch().getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager shadow = shadowOf(audioManager);
        shadow.setOutputDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds"),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker")));
        shadow.setStreamMaxVolume(15);
        shadow.setStreamVolume(6);

        AudioInfoPlatform audioInfo = new AudioInfoPlatform();
        // The devices are expected in the order they were set, and only the Bluetooth entry goes
        // through AudioInfoPlatform's own constant.
        assertArrayEquals(new int[] {AudioInfoPlatform.TYPE_BLUETOOTH_A2DP, 2}, audioInfo.getOutputDeviceTypes());
        assertArrayEquals(new String[] {"Buds", "Speaker"}, audioInfo.getOutputDeviceNames());
        // A volume of 6 against a maximum of 15 gives 6 / 15 = 0.4.
        assertEquals(0.4f, audioInfo.getVolume(), 1e-6f);
    }
}
