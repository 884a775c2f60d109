/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which can't be had here. Like the engine, it
 * makes itself UnityPlayer.currentActivity and passes the intent's "unity" extra (the engine's
 * command line) through updateUnityCommandLineArguments; the result goes back into that extra,
 * where a run can read the command line the engine would start with.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        getIntent().putExtra("unity", updateUnityCommandLineArguments(getIntent().getStringExtra("unity")));
    }

    protected String updateUnityCommandLineArguments(String commandLine) {
        return commandLine;
    }
}
