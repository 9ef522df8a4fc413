/*
 * One test drives the voice command screen with a faked speech recognizer. say opens the screen,
 * finds its recognize-speech request and returns the given words as that request's result. A
 * contact with one number is called at once. A contact with two numbers brings up a chooser, and
 * the row picked there is called. The SIP traffic is checked by polling the server's log with a
 * regex.
 */
package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.VoiceCommand;
import net.cysadex.jobs.MainSteps;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Saying a contact's name calls the contact's number, or the one picked among the contact's numbers. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    @Test
    public void saidNameCallsTheContact() {
        // The server is reset and this test logs in on its own through MainSteps rather than
        // through CallRun.
        AppRun.control("/reset");
        AppRun run = new AppRun();
        MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // the phone has a speech recognizer
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        // Without an activity that resolves the speech intent, the package manager would show no
        // recognizer on the phone.
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // a contact with one number is called at once
        say(run, "bob tremblay", "bob trembley");
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
        // 1? accepts the number with or without a leading 1.
        assertTrue(sipSaw("INVITE sip:1?5145550102"));
        run.tap("incall_clearCallButton");
        // The first call must be over before the next voice command is given.
        assertTrue(AppRun.waitFor(8000, () -> !SIPHelper.getInstance().isStateInCall()));
        // one with two numbers: the number picked in the chooser is called
        say(run, "diane lavoie");
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView numbers = (ListView) chooser.findViewById(run.current.getResources().getIdentifier("phone_list", "id", run.current.getPackageName()));
        // waitForRow finds the row that shows that number.
        View work = MainSteps.waitForRow(numbers, "438-555-0178");
        numbers.performItemClick(work, numbers.getPositionForView(work), 0);
        AppRun.idle();
        assertFalse(chooser.isShowing());
        // The pattern needs the first call's INVITE and then one to the number picked in the
        // chooser.
        assertTrue(sipSaw("INVITE sip:1?5145550102.*INVITE sip:1?4385550178"));
    }

    private static boolean sipSaw(String regex) {
        // (?s) lets .* run across the log's line breaks, and the .* on each side lets the regex
        // match anywhere in the log.
        return AppRun.waitFor(8000, () -> AppRun.control("/sip/log").matches("(?s).*" + regex + ".*"));
    }

    /** The voice command screen hears the words from the phone's speech recognizer. */
    private static void say(AppRun run, String... words) {
        Activity voice = run.open(new Intent(AppRun.app(), VoiceCommand.class));
        ShadowActivity.IntentForResult listen = shadowOf(voice).getNextStartedActivityForResult();
        // Other activities may be started for a result first, so requests are skipped until the
        // speech one is reached.
        while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(listen.intent.getAction())) {
            listen = shadowOf(voice).getNextStartedActivityForResult();
        }
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
        // The result is sent back against the request's own intent, so the screen receives it as
        // the recognizer's answer.
        shadowOf(voice).receiveResult(listen.intent, Activity.RESULT_OK, heard);
        AppRun.idle();
    }
}
