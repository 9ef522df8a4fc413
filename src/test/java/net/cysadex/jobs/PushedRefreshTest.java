/*
 * Brings Bob onto the main timeline and adds a message from Carole on the server. It then hands a
 * sync push straight to the messaging service and waits for Carole's row.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.services.FCMIDListenerService;
import net.cysadex.start.AppRun;

/** A "sync timelinefeeds" push makes the timeline fetch the feed again. */
@RunWith(RobolectricTestRunner.class)
public class PushedRefreshTest {

    @Test
    public void pushRefreshesTheTimeline() {
        AppRun run = new AppRun();
        // The row's parent is the timeline's ListView, which is searched below for the new row.
        ListView list = (ListView) MainSteps.bobOnTimeline(run).getParent();
        // The message exists only on the server, so Carole's row can appear only after the
        // timeline fetches the feed again.
        AppRun.control("/push/message?from=1000,205&to=5145550101&text=Hi");
        Bundle push = new Bundle();
        push.putString("message", "sync timelinefeeds");
        // The service is built and created through Robolectric, then given a RemoteMessage whose
        // text sits under the "message" key.
        Robolectric.buildService(FCMIDListenerService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertNotNull(MainSteps.waitForRow(list, "Carole Roy"));
    }
}
