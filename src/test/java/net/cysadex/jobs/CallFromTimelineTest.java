package net.cysadex.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.cysadex.start.AppRun;

/** A long press on the avatar of a one-to-one conversation calls that person. */
@RunWith(RobolectricTestRunner.class)
public class CallFromTimelineTest {

    @Test
    public void longPressOnAvatarCalls() {
        AppRun run = new AppRun();
        MainSteps.find(MainSteps.bobOnTimeline(run), "contact_cardView").performLongClick();
        AppRun.idle();
        assertEquals("IncallActivity", run.next(5000).getClass().getSimpleName());
    }
}
