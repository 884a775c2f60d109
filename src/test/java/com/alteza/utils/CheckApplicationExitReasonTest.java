/*
 * Checks that CheckApplicationExitReason.GetExitReason copies a process exit recorded on
 * Robolectric's ActivityManager shadow into an ApplicationExitReasonEncapsulation. An ANR record
 * should bring every field along with its trace text, a crash record should bring no trace, and
 * with no record at all the call returns null.
 */
package com.alteza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import com.alteza.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CheckApplicationExitReasonTest {

    private static ActivityManager activityManager() {
        return (ActivityManager) Game.launch().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void anAnrGivesEveryFieldWithItsTrace() {
        // Each field gets a distinct value so every assertion below can tell which field it was
        // copied from; the trace stream holds the text expected in details.
        shadowOf(activityManager()).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setDescription("Input dispatching timed out")
                .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                .setStatus(3)
                .setProcessName("com.alteza.carsuperstar")
                .setTimestamp(1234L)
                .setTraceInputStream(new ByteArrayInputStream("\"main\" tid=1 Blocked".getBytes(StandardCharsets.UTF_8)))
                .build());

        ApplicationExitReasonEncapsulation reason = CheckApplicationExitReason.GetExitReason();
        assertEquals(ApplicationExitInfo.REASON_ANR, reason.reasonCode);
        assertEquals("Input dispatching timed out", reason.reasonReadable);
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, reason.importance);
        assertEquals(3, reason.status);
        assertEquals("com.alteza.carsuperstar", reason.process);
        assertEquals(1234L, reason.timeStamp);
        assertEquals("\"main\" tid=1 Blocked", reason.details);
    }

    @Test
    public void aCrashHasNoDetailsAndNoRecordGivesNull() {
        ActivityManager activityManager = activityManager();
        // No exit record has been added yet, so the call is expected to return null rather than an
        // empty result.
        assertNull(CheckApplicationExitReason.GetExitReason());

        shadowOf(activityManager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(ApplicationExitInfo.REASON_CRASH)
                .setTraceInputStream(new ByteArrayInputStream("ignored".getBytes(StandardCharsets.UTF_8)))
                .build());
        ApplicationExitReasonEncapsulation reason = CheckApplicationExitReason.GetExitReason();
        assertEquals(ApplicationExitInfo.REASON_CRASH, reason.reasonCode);
        assertNull(reason.details);
    }
}
