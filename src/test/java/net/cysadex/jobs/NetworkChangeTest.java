/*
 * Turns the network off and stores a message from Bob while offline, then turns it back on. The
 * offline experience must reach the device's stats only after reconnecting, and the timeline must
 * catch up with the message.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network drops and comes back: the offline time is reported, and the timeline catches up. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    @Test
    public void networkLostAndBack() {
        AppRun run = new AppRun();
        ChatSteps.home(run);
        AppRun.network(false);
        AppRun.control("/push/message?from=" + ChatSteps.BOB + "&box=c1001&text=You+there%3F");
        // The condition never holds, so this call only lets time pass, up to its 1000 ms limit,
        // before the offline check.
        AppRun.waitFor(1000, () -> false);
        // While offline, the device record must not yet carry ExperiencedOfflineMode.
        assertFalse(AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("ExperiencedOfflineMode"));

        AppRun.network(true);
        // The same device id is polled until the stats report the offline time, within 10 seconds.
        assertTrue(AppRun.waitFor(10000, () -> AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("stats=ExperiencedOfflineMode")));
        assertTrue(ChatSteps.waitText(ChatSteps.main, "0 minutes ago", 10000));
    }
}
