package net.cysadex.jobs;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** After a company (Centrex) login: the contacts tab shows the company directory from the REST server. */
@RunWith(RobolectricTestRunner.class)
public class CompanyDirectoryTest {

    @Test
    public void contactsTabShowsTheCompanyDirectory() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        ListView list = MainSteps.contactsTab(run, main);
        assertNotNull(MainSteps.waitForRow(list, "Carole"));
        assertNotNull(MainSteps.row(list, "Denis"));
    }
}
