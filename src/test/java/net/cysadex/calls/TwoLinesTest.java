package net.cysadex.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import java.util.concurrent.Callable;

import net.cysadex.android.helpers.SIPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A second call beside the first, switching lines, transfer, conference and its management. */
@RunWith(RobolectricTestRunner.class)
public class TwoLinesTest {

    /** A call to Bob, then "add call" and a call to Carole from the dialpad; both connected. */
    private static CallRun twoCalls() {
        CallRun run = CallRun.loggedIn();
        run.dial("5145550102");
        assertTrue(run.connected());
        // The second number is dialled after Add call, while the first call stays up.
        run.tap("layoutAddCall");
        run.dial("5145550103");
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().isInConnectedCall(0) && SIPHelper.getInstance().isInConnectedCall(1);
            }
        }));
        return run;
    }

    /** Whether the app has moved the hang-up button to a line still in a call, as it does after one of two calls ends. */
    private static boolean remainingLineActivated() {
        return SIPHelper.getInstance().getLinesInCall().contains(SIPHelper.getInstance().getLineActivated());
    }

    private static void hangUpAll(CallRun run) {
        // The first tap ends only the active line's call. The wait lets the app move the
        // activation to the line still in a call, so that the second tap ends that one.
        run.tap("incall_clearCallButton");
        CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().getLinesInCall().size() < 2 && remainingLineActivated();
            }
        });
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void secondCallHoldsTheFirstAndTheLinesSwitch() {
        CallRun run = twoCalls();
        assertTrue(CallRun.stubSaw("sendonly"));                 // Bob waits on hold
        assertEquals(1, SIPHelper.getInstance().getLineActivated());
        run.tap("incall_infolayout_line2");
        assertEquals(0, SIPHelper.getInstance().getLineActivated());
        assertTrue(CallRun.stubSaw("sendonly.*sendonly.*sendrecv"));
        hangUpAll(run);
    }

    @Test
    public void transferJoinsTheTwoParties() {
        CallRun run = twoCalls();
        run.tap("incall_transfer_line2");
        // The REFER must point at the first party so the two parties are joined; after that the
        // app has no call left.
        assertTrue(CallRun.stubSaw("REFER .*Refer-To: <sip:5145550102@"));
        assertTrue(run.ended());
    }

    @Test
    public void conferenceIsMergedSplitAndOneLineEnded() {
        CallRun run = twoCalls();
        run.tap("incall_conference_line2");
        assertTrue(SIPHelper.getInstance().isInConference());
        run.tap("incall_contactname");
        ListView members = (ListView) run.view("conference_list");
        // Both lines are listed as members, one row per line, at positions 0 and 1.
        assertEquals(2, members.getAdapter().getCount());
        // Rows are built from the adapter to reach their buttons, and the same list is used again
        // after the calls are merged a second time.
        View row = members.getAdapter().getView(0, null, members);
        row.findViewById(run.current.getResources().getIdentifier("conference_manage_line_split", "id", run.current.getPackageName())).performClick();
        assertFalse(SIPHelper.getInstance().isInConference());
        run.tap("incall_conference_line2");
        assertTrue(SIPHelper.getInstance().isInConference());
        row = members.getAdapter().getView(1, null, members);
        // Hanging up the second member must leave one line in a call, no conference, and the
        // hang-up button on the line that remains.
        row.findViewById(run.current.getResources().getIdentifier("conference_manage_line_hangup", "id", run.current.getPackageName())).performClick();
        assertTrue(CallRun.until(new Callable<Boolean>() {
            public Boolean call() {
                return SIPHelper.getInstance().getLinesInCall().size() == 1 && !SIPHelper.getInstance().isInConference() && remainingLineActivated();
            }
        }));
        run.tap("incall_clearCallButton");
        assertTrue(run.ended());
    }

    @Test
    public void conferencePartiesAreTransferredToEachOther() {
        CallRun run = twoCalls();
        run.tap("incall_conference_line2");
        run.tap("incall_contactname");
        // Back while the conference management is open must not finish the in-call screen, so that
        // it can be opened again for the transfer.
        run.current.onBackPressed();
        assertFalse(run.current.isFinishing());
        run.tap("incall_contactname");
        run.tap("conference_manage_tranfer");
        assertTrue(CallRun.stubSaw("REFER "));
        assertTrue(run.ended());
    }
}
