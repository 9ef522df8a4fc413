/*
 * Walks the settings entries of the main menu in turn through open(), which always restarts from
 * the main screen. The entries are about, help, clear data with its three levels, and the manual
 * connection test. clearData creates files first so that each level can be told apart by what
 * remains. The server is reset first so the stored account logs in fresh.
 */
package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.start.AppRun;

/** The screens of the main menu's settings entry: about, help, clear data (its three choices), the manual connection test. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /**
     * This runner is shared by the test and its helpers. Its current field tracks the screen in
     * front and is reassigned by open().
     */
    private final AppRun run = new AppRun();
    /**
     * The main screen is kept so that open() can return to its menu after other screens have taken
     * over.
     */
    private Activity main;

    @Test
    public void aboutHelpClearDataConnectionTest() throws Exception {
        AppRun.control("/reset");
        main = LoginSteps.start(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);

        // About: version and build, the terms without their Decline
        open(3);
        // The about screen's version label must match the app's version and build.
        assertEquals("Version 1.1.17 - 155", text("about_babytelversion"));
        run.tap("about_termofuse");
        Dialog terms = ShadowDialog.getLatestDialog();
        // The terms shown from about offer accept only.
        assertEquals(View.GONE, terms.findViewById(id("donotaccept")).getVisibility());
        run.tapInDialog("accept");
        assertFalse(terms.isShowing());

        // Help: the support number is called
        open(2);
        run.tap("help_supportnumber");
        Intent call = shadowOf(AppRun.app()).getNextStartedActivity();
        // Action and data are joined into one string, so a failure shows both.
        assertEquals(Intent.ACTION_CALL + " tel:18005550100", call.getAction() + " " + call.getDataString());

        // Clear data: exchanged files only, all but preferences, all
        File files = AppRun.app().getFilesDir();
        // write creates parent directories, so the nested conversation file needs no setup.
        write(new File(files, "conversation/c1001/photo.jpg"));
        write(new File(files, "keep.ser"));
        clearData("clearExchangedFiles");
        // Clearing exchanged files empties the conversation directory but leaves keep.ser in
        // place.
        assertEquals(0, new File(files, "conversation").list().length);
        assertTrue(new File(files, "keep.ser").exists());
        // This level keeps the stored username, and only the two settings files survive.
        clearData("clearAllDataButPreferences");
        assertEquals(AppRun.RESIDENTIAL, LoginSteps.pref("username"));
        String[] left = files.list();
        // File.list gives no order, so the names are sorted before they are compared.
        Arrays.sort(left);
        assertEquals("[devProvSettings.ser, rawSettings.ser]", Arrays.toString(left));
        // Those two files are still enough for a cached login.
        assertTrue(RESTFulHelper.getInstance().logASPlusWithCache());   // a start still logs in from them
        clearData("clearAllData");
        // The last level removes every file.
        assertEquals(0, files.list().length);

        // Manual connection test against the ping echo
        open(1);
        Preference test = ((PreferenceActivity) run.current).findPreference("APTestConnectionManualText");
        // The preference's click listener is called directly instead of clicking a list row.
        test.getOnPreferenceClickListener().onPreferenceClick(test);
        LoginSteps.assertName("TestConnectionActivity", run.next(5000));
        // The test can take up to 30 s. The retry button is enabled again only once the test ends.
        assertTrue(AppRun.waitFor(30000, new Callable<Boolean>() {
            public Boolean call() {
                return run.view("retry").isEnabled();
            }
        }));
        assertEquals(LoginSteps.string("testconnectiontitlegoodconn"), text("title"));
    }

    /** The main menu's settings entry, then the screen at that place of its list. */
    private void open(int which) {
        // current is set back to main so that the menu click and run.next start from the main
        // screen.
        run.current = main;
        shadowOf(main).clickMenuItem(id("action_settings"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        run.next(5000);
    }

    private void clearData(String choice) {
        open(4);
        run.tap(choice);
        // The clear_data menu item applies the chosen level, and the screen must then finish.
        shadowOf(run.current).clickMenuItem(id("clear_data"));
        assertTrue(run.current.isFinishing());
    }

    private String text(String name) {
        return ((TextView) run.view(name)).getText().toString();
    }

    private int id(String name) {
        return AppRun.app().getResources().getIdentifier(name, "id", AppRun.app().getPackageName());
    }

    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        // Opening and closing the stream leaves an empty file, which is enough for existence
        // checks.
        new FileOutputStream(file).close();
    }
}
