package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** C1 without READ_CONTACTS: the contacts tab stays empty instead of reading the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class NoContactsPermissionTest {

    @Test
    public void withoutPermissionTheListIsEmpty() {
        AppRun run = new AppRun();
        org.robolectric.Shadows.shadowOf(AppRun.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ListView list = MainSteps.contacts(run);
        AppRun.waitFor(2000, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        });
        assertNull(MainSteps.row(list, "Bob"));
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
    }
}
