/*
 * Builds the stats command for an outgoing call, appending the caller-supplied origin label after
 * the result, Centrex flag and duration.
 */
package net.cysadex.android.services.stats;

import net.cysadex.android.helpers.PreferenceHelper;

public class OutcallStatsEvent extends ACallEvent {

    public String mInitializedFrom;

    public OutcallStatsEvent(boolean connected, boolean centrex, String initializedFrom) {
        super(connected, centrex, 0);
        mInitializedFrom = initializedFrom;
    }

    @Override
    public String getStatsCommand() {
        final String centrex = (mCentrex ? "Centrex" : "Personal");
        final String failed = (mConnected ? "Completed" : "Failed");

        String ret;
        // Unlike the received-call command, the duration is written even for a failed call, and a
        // null mInitializedFrom is appended as the text null.
        ret = "initiatedcall " + PreferenceHelper.getInstance().getStringPreference("vmid", "")
                + " " + failed
                + " " + centrex
                + " " + mCallDuration
                + " " + mInitializedFrom;

        return ret;
    }
}
