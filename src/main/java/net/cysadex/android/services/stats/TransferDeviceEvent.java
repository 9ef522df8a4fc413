/*
 * Records the outcome of a device transfer via setters and renders one stats command from it.
 */
package net.cysadex.android.services.stats;

public class TransferDeviceEvent {
    private boolean mSuccess;
    private boolean mCancelled;
    private boolean mError;

    public void setCancelled(boolean b) {
        mCancelled = b;
    }

    public void setError(boolean b) {
        mError = b;
    }

    public void setSuccess(boolean b) {
        mSuccess = b;
    }

    public String getStatsCommand() {
        // Flags are checked in the order success, cancelled, error, so with several set only the
        // first is reported; with none set the result is the failed command.
        if (mSuccess) {
            return "devicetransfer call_transferred" + " " + "success";
        }
        if (mCancelled) {
            return "devicetransfer call" + " " + "cancelled";
        }
        if (mError) {
            return "devicetransfer call" + " " + "error";
        }
        return "devicetransfer call_transferred" + " " +  "failed";
    }
}
