/*
 * Stand-in for SafeDK's Logger, which its SDK brings and which can't be had here: it writes the
 * message to the Android log.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
