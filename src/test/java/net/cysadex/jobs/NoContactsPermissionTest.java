package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** When the user refused READ_CONTACTS: the contacts tab stays empty instead of reading the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class NoContactsPermissionTest {

    @Test
    public void withoutPermissionTheListIsEmpty() {
        final ListView list = MainSteps.contacts(new AppRun(), false);
        AppRun.waitFor(2000, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
    }
}
