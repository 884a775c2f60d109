/*
 * Checks the external content link launcher against the running game. Availability, transaction
 * token and link launch each report a billing response code through a callback, and the tests
 * collect these into one list in arrival order. Launching a link is followed by idling the main
 * looper before results are read. The last test covers the error message for a blank URL, for a
 * launcher given no activity, and for a finishing activity.
 */
package com.alteza.mustang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.alteza.Game;
import com.android.billingclient.api.BillingClient.BillingResponseCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidExternalContentLinkLauncherTest {
    /**
     * Callback arguments land here in order; assertions read by index, so each callback's two
     * entries must keep their positions.
     */
    private final List<Object> heard = new ArrayList<>();
    private Activity game;
    private AndroidExternalContentLinkLauncher launcher;

    @Before
    public void launchGame() {
        game = Game.launch();
        launcher = new AndroidExternalContentLinkLauncher(game);
    }

    private void launchLink(AndroidExternalContentLinkLauncher launcher, String url) {
        // Each launch adds its code and message as two entries, and the idle lets queued work
        // deliver them.
        launcher.launchExternalLink(url, 1, 1, (code, message) -> heard.addAll(Arrays.asList(code, message)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linkingIsAvailableWithATokenAndOpensTheLink() {
        launcher.isExternalContentLinkingAvailable((code, message) -> heard.addAll(Arrays.asList(code, message)));
        launcher.getExternalTransactionToken((token, code, message) -> heard.addAll(Arrays.asList(token, code)));
        launchLink(launcher, "https://example.com/offer");

        // Entries 0 and 1 hold the availability code and message, 2 and 3 the token and its code,
        // and 4 and 5 the launch code and message.
        assertEquals(Arrays.asList(BillingResponseCode.OK, ""), heard.subList(0, 2));
        assertFalse(((String) heard.get(2)).isEmpty());
        assertEquals(BillingResponseCode.OK, heard.get(3));
        assertEquals(BillingResponseCode.OK, heard.get(4));
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), opened.getData());

        // After endConnection a second launch is still expected to report OK, at entry 6.
        launcher.endConnection();
        launchLink(launcher, "https://example.com/offer");
        assertEquals(BillingResponseCode.OK, heard.get(6));
    }

    @Test
    public void aResultHandlerMayStartTheNextOperation() {
        // The token request starts from inside the availability callback and must still complete;
        // since only its code is recorded, the list ends with exactly one entry.
        launcher.isExternalContentLinkingAvailable((code, message) -> launcher.getExternalTransactionToken(
                (token, tokenCode, tokenMessage) -> heard.add(tokenCode)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BillingResponseCode.OK), heard);
    }

    @Test
    public void badInputOrNoClientFailsWithError() {
        launchLink(launcher, "  ");
        // A launcher built with a null activity reports that no billing client is available
        // instead of throwing.
        launchLink(new AndroidExternalContentLinkLauncher(null), "https://example.com/offer");
        // Once the game is finishing, the original launcher refuses with the activity message.
        game.finish();
        launchLink(launcher, "https://example.com/offer");
        assertEquals(Arrays.asList(
                BillingResponseCode.ERROR, "URL null or empty",
                BillingResponseCode.ERROR, "BillingClient not available",
                BillingResponseCode.ERROR, "Activity null or finishing"), heard);
    }
}
