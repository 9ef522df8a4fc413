/*
 * Logs in from a reset state and shows the in-call device chooser over the main screen. Its list
 * must offer exactly the validated mobile OPN and the home phone, in that order. The OPN must also
 * count as one of the user's own numbers.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.softphone.IncallDeviceChooserDialog;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The devices a call can be moved to are the user's validated OPNs and home number; OPNs count as the user's own. */
@RunWith(RobolectricTestRunner.class)
public class OpnTransferDevicesTest {

    @Test
    public void validatedOpnsAreOfferedForMovingACall() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        run.home(AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        // The dialog is built directly over the current activity, without a call in progress.
        IncallDeviceChooserDialog chooser = new IncallDeviceChooserDialog(run.current);
        chooser.show();
        AppRun.idle();
        // The list's id is looked up by resource name in the app's package.
        ListView devices = (ListView) chooser.findViewById(run.current.getResources().getIdentifier("transfer_devices_list", "id", run.current.getPackageName()));
        List<String> shown = AppRun.visibleTexts(devices);
        // Each device shows as a label followed by its formatted number.
        assertEquals("[Mobile, (514) 555-0177, Home phone, (514) 555-0101]", shown.toString());
        // isOneOfMyNumber takes the bare ten digits.
        assertTrue(RESTFulHelper.getInstance().isOneOfMyNumber("5145550177"));
    }
}
