package net.cysadex.jobs;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.helpers.PushAppHelper;
import net.cysadex.start.AppRun;

/** Showing the contacts tab asks the push server which contacts use the app: Bob does, Diane not. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Test
    public void discoveryFindsTheAppUsersAmongContacts() {
        MainSteps.contacts(new AppRun());
        assertTrue(MainSteps.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PushAppHelper.getInstance().isiTTContact("1");
            }
        }));
        assertTrue(!PushAppHelper.getInstance().isiTTContact("2"));
    }
}
