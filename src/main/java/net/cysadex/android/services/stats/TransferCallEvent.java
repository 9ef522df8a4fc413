/*
 * Collects the outcome of an attended call transfer through setters and formats it as a stats
 * command; unset flags stay false.
 */
package net.cysadex.android.services.stats;

public class TransferCallEvent {
    boolean mSuccess;
    boolean mFromCentrex;
    boolean mToCentrex;


    public void setSuccess(boolean success) {
        mSuccess = success;
    }

    public void setFromCentrex(boolean centrex) {
        mFromCentrex = centrex;
    }

    public void setToCentrex(boolean centrex) {
        mToCentrex = centrex;
    }

    public String getStatsCommand() {
        // With no setter called this gives "calltransferattended other other failed".
        return "calltransferattended " + (mFromCentrex ? "centrex" : "other") + " " + (mToCentrex ? "centrex" : "other") + " " + (mSuccess ? "success" : "failed");
    }
}
