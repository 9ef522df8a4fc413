/*
 * Opens Bob's chat, takes the server offline, sends a text and checks that it waits unsent. It
 * then brings the server and the device network back and polls until the server holds the text and
 * the waiting notice is gone.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A text sent while the server cannot be reached waits, and is sent again when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class RetryFailedMessageTest {

    @Test
    public void failedSendIsRetriedOnReconnect() {
        AppRun run = new AppRun();
        Activity chat = ChatSteps.openBob(run);
        AppRun.control("/push/offline?on=true");
        run.type("chatText", "Are you there?");
        run.tap("buttonSend");
        assertTrue(ChatSteps.waitText(chat, "Waiting for a connection…", 10000));
        // While the notice shows, the server's conversation must not hold the text yet.
        assertFalse(AppRun.control("/push/conv?id=c1001").contains("Are you there?"));

        AppRun.control("/push/offline?on=false");
        // Both the server going back online and the device network being reported up come before
        // the resend is awaited.
        AppRun.network(true);
        // The 15145550101 prefix is the logged-in user's number as the server records senders.
        assertTrue(AppRun.waitFor(15000, () -> AppRun.control("/push/conv?id=c1001").contains("15145550101: Are you there?")));
        assertTrue(AppRun.waitFor(5000, () -> !ChatSteps.shows(chat, "Waiting for a connection…")));
    }
}
