package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.start.AppRun;

/** When the network comes back before the contacts tab has loaded: the discovery it starts checks the phone's numbers, and the tab still lists the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryNetworkFirstTest {

    @Test
    public void networkBackBeforeTheContactsTab() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        AppRun.network(false);
        AppRun.network(true);
        assertTrue(MainSteps.waitFor(() -> PushAppHelper.getInstance().isiTTContact("1")));
        assertNotNull(MainSteps.waitForRow(MainSteps.contactsTab(run, main), "Diane"));
    }
}
