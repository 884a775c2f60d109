/*
 * Reads the audio output state from the AudioManager of the application behind Unity's current
 * activity. Each method looks the service up again and holds no state between calls. The type and
 * name methods each query the output device list separately. Their arrays line up index by index
 * only if the set of devices does not change between the two calls.
 */
package com.alteza.sharedaudioinfo;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AudioInfoPlatform {

    public static final String TAG = "Unity";
    /**
     * Same value as AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, the type code that getOutputDeviceTypes
     * returns for such outputs.
     */
    public static final int TYPE_BLUETOOTH_A2DP = 8;

    public int[] getOutputDeviceTypes()
    {
        Log.d(TAG, "getOutputDeviceTypes");
        // When no AudioManager is available, an empty array is returned, so callers get length
        // zero rather than null.
        int[] array = new int[0];

        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplication().getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return array;

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        // Sized to the device count, with each type copied to the same index as its device.
        int[] deviceTypes = new int[devices.length];
        for(int i = 0; i < devices.length; i++)
        {
            deviceTypes[i] =  devices[i].getType();
        }

        return deviceTypes;
    }

    public String[] getOutputDeviceNames()
    {
        Log.d(TAG, "getOutputDeviceNames");
        String[] array = new String[0];

        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplication().getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return array;

        AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        String[] deviceNames = new String[devices.length];
        for(int i = 0; i < devices.length; i++)
        {
            // getProductName yields a CharSequence, which is converted so that the caller receives
            // plain strings.
            deviceNames[i] =  devices[i].getProductName().toString();
        }

        return deviceNames;
    }

    public float getVolume()
    {
        Log.d(TAG, "getVolume");

        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplication().getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return -1f;

        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Music stream volume as a fraction of its maximum, so 7 of 15 gives about 0.467. The
        // value -1 signals that no AudioManager was found.
        return (float)currentVolume / (float)maxVolume;
    }

}
