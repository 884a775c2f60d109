/*
 * Extends the Unity player activity to append "-force-gles30" to Unity's command line on a fixed
 * set of devices, chosen by manufacturer or exact model name.
 */
package com.alteza.mustang;

import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MustangUnityPlayerActivity extends UnityPlayerActivity {
    private boolean preferOpenGLES() {
        // The manufacturer check here is exact and case-sensitive, while the next one lowercases
        // the manufacturer and matches a substring. Model names must match exactly.
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            return true;
        }

        if (Build.MANUFACTURER.toLowerCase().contains("motorola")) {
            return true;
        }

        if (Build.MODEL.equals("SM-A515F")) {
            return true;
        }

        if (Build.MODEL.equals("Pixel 10 Pro Fold")) {
            return true;
        }

        if (Build.MODEL.equals("Pixel 10 Pro XL")) {
            return true;
        }

        if (Build.MODEL.equals("Pixel 10 Pro")) {
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Joins with one space and skips empty parts. Example: null with "-force-gles30" gives
     * "-force-gles30", and "-a" gives "-a -force-gles30".
     */
    private String appendCommandLineArgument(String commandLine, String argument) {
        if (argument == null || argument.isEmpty()) {
            return commandLine;
        }
        if (commandLine == null || commandLine.isEmpty()) {
            return argument;
        }
        return commandLine + " " + argument;
    }

    @Override
    protected String updateUnityCommandLineArguments(String commandLine) {
        return preferOpenGLES() ? appendCommandLineArgument(commandLine, "-force-gles30") : commandLine;
    }
}
