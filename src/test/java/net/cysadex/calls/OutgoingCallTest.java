package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.EditText;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.softphone.PhoneActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Calls placed from the dialpad (its keys, pause, redial, voicemail), hanging up, the call statistics. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Test
    public void dialpadCallConnectsAndHangsUp() {
        CallRun run = CallRun.loggedIn();
        assertEquals("IncallActivity", run.dial("5145550102").getClass().getSimpleName());
        assertTrue(run.connected());
        assertTrue(CallRun.stubSaw("ACK sip:stub@"));
        assertTrue(CallRun.voiceFlows());   // the voice goes to the stand-in's echo
        run.tap("incall_clearCallButton");
        assertTrue(CallRun.stubSaw("BYE "));
        assertTrue(run.ended());
        // The call's statistics reach the push server at its end
        assertTrue(AppRun.control("/push/device?id=a1b2c3d4e5f60718_T").contains("stats=initiatedcall 700101 Completed"));
        // the app gives the audio focus back once its own call is over (the app keeps its first Application)
        AudioManager audio = (AudioManager) LifeCycleHelper.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void dialpadKeysPauseRedialPlusAndVoicemail() {
        CallRun run = CallRun.loggedIn();
        Activity dialpad = run.open(new Intent(AppRun.app(), PhoneActivity.class));
        run.type("phone_dialinfo_text", "5145550102");
        run.tap("phone_dialpad_insert");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(dialpad.getResources()
                        .getIdentifier("menu_insert_pause", "id", dialpad.getPackageName())));
        run.tap("dialbtn4");
        run.tap("callButton");
        run.nextIncall();
        assertTrue(run.connected());
        assertTrue(CallRun.stubSaw("INVITE sip:5145550102@"));
        assertTrue(CallRun.sentDtmf("4"));          // the digit after the pause goes once the call connects
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());

        run.current = dialpad;
        run.tap("callButton");                          // empty field: redial fills the last number back
        assertEquals("5145550102,4", ((EditText) run.view("phone_dialinfo_text")).getText().toString());
        run.type("phone_dialinfo_text", "");
        run.view("dialbtn0").performLongClick();
        assertEquals("+", ((EditText) run.view("phone_dialinfo_text")).getText().toString());
        run.view("dialbtn1").performLongClick();        // voicemail
        run.nextIncall();
        assertTrue(CallRun.stubSaw("INVITE sip:\\*98@"));
        assertTrue(run.connected());
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }
}
