package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.android.softphone.NGMainTabActivity;
import net.cysadex.android.softphone.TimeLineActivity;
import net.cysadex.start.AppRun;

/**
 * The dialpad button and the empty timeline: a user without conversations is offered the dialpad, which opens it; once
 * the onboarding card is gone the timeline says it is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class DialpadButtonTest {

    @Test
    public void emptyTimelineOffersTheDialpad() {
        AppRun.control("/reset");
        AppRun run = new AppRun();
        Activity main = MainSteps.home(run, AppRun.CENTREX, AppRun.CENTREX_PASSWORD);
        View timeline = MainSteps.page(main, TimeLineActivity.class).getView();
        MainSteps.find(timeline, "goDialPadButton").performClick();
        AppRun.idle();
        assertEquals("PhoneActivity", run.next(5000).getClass().getSimpleName());

        ((NGMainTabActivity) main).refreshApp();
        AppRun.idle();
        assertEquals(View.VISIBLE, MainSteps.find(timeline, "emptyLayout").getVisibility());
        assertTrue(AppRun.visibleTexts(timeline).contains(main.getString(net.cysadex.android.softphone.R.string.notimeline_1)));
    }
}
