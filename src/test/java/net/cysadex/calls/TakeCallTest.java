package net.cysadex.calls;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import net.cysadex.android.softphone.SplashActivity;
import net.cysadex.start.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The splash screen opened with the TAKECALL extra while a call rings answers it. */
@RunWith(RobolectricTestRunner.class)
public class TakeCallTest {

    @Test
    public void splashWithTakeCallAnswersTheRingingCall() {
        CallRun run = CallRun.loggedIn();
        run.called();
        run.open(new Intent(AppRun.app(), SplashActivity.class).putExtra("TAKECALL", true));
        assertTrue(run.connected());
        assertTrue(CallRun.voiceFlows());
    }
}
