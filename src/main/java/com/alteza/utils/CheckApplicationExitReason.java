/*
 * Packs the most recent recorded exit of this app's processes into an
 * ApplicationExitReasonEncapsulation. It returns null below Android 11 or when no exit is
 * recorded. For ANR exits the trace stream is read in full and stored as UTF-8 text in details.
 * For other reasons, details is not filled.
 */
package com.alteza.utils;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

// When running under API 30+ (Android 11+), uses the ApplicationExitInfo API to grab information about the previous exit reason and returns it.
// Crashes and ANR errors can be queried.

public class CheckApplicationExitReason {
    public static ApplicationExitReasonEncapsulation GetExitReason()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;

        ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

        // Take only the most recent exit reason
        List<ApplicationExitInfo> applicationExitInfos = am.getHistoricalProcessExitReasons(null, 0, 1);
        if (applicationExitInfos == null || applicationExitInfos.size() == 0)
            return null;

        ApplicationExitReasonEncapsulation ret = null;
        // At most one record is requested, so the loop builds a single result, and ret holds the
        // last record built.
        for(ApplicationExitInfo info : applicationExitInfos){
            ret = new ApplicationExitReasonEncapsulation();

            ret.reasonCode = info.getReason();
            ret.reasonReadable = info.getDescription();
            ret.importance = info.getImportance();
            ret.status = info.getStatus();
            ret.process = info.getProcessName();
            ret.timeStamp = info.getTimestamp();

            if (info.getReason() == ApplicationExitInfo.REASON_ANR){
                // Try-with-resources closes the trace stream. A null stream or an IOException
                // leaves details unfilled, but the other fields are still returned.
                try (InputStream trace = info.getTraceInputStream()) {
                    if (trace != null) {
                        ByteArrayOutputStream result = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int length;
                        // The trace is copied in 1024-byte chunks until read returns -1 at the end
                        // of the stream.
                        while ((length = trace.read(buffer)) != -1) {
                            result.write(buffer, 0, length);
                        }
                        ret.details = result.toString("UTF-8");
                    }
                } catch (IOException e) {}
            }
        }

        return ret;
    }
}
