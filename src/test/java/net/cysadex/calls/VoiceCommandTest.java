package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.cysadex.android.softphone.VoiceCommand;
import net.cysadex.jobs.MainSteps;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** N1: saying a contact's name calls the contact's number. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCommandTest {

    @Test
    public void saidNameCallsTheContact() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        MainSteps.home(run, AppRun.RESIDENTIAL, AppRun.RESIDENTIAL_PASSWORD);
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        // the phone has a speech recognizer
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        Activity voice = run.open(new Intent(AppRun.app(), VoiceCommand.class));
        ShadowActivity.IntentForResult listen = shadowOf(voice).getNextStartedActivityForResult();
        while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(listen.intent.getAction())) {
            listen = shadowOf(voice).getNextStartedActivityForResult();
        }
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("bob tremblay", "bob trembley")));
        shadowOf(voice).receiveResult(listen.intent, Activity.RESULT_OK, heard);
        AppRun.idle();
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
        assertTrue(AppRun.waitFor(8000, new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.control("/sip/log").matches("(?s).*INVITE sip:1?5145550102.*");
            }
        }));
    }
}
