/*
 * Builds the stats command for a received call from the inherited call flags plus two optional
 * labels, where the call came from and which declined-text reply was used. Callers construct it,
 * set the labels through the setters, then call getStatsCommand.
 */
package net.cysadex.android.services.stats;

import net.cysadex.android.helpers.PreferenceHelper;

public class IncallStatsEvent extends ACallEvent {
    public enum EActionFrom {
        NOTIF("Notification"), CALLVIEW("CallView"), NONE("None"), BLUETOOTH("Bluetooth");

        private String mName;

        EActionFrom(String n) {
            this.mName = n;
        }

        @Override
        public String toString() {
            // The constant name is used only if a null label was given; every constant here passes
            // a non-null one, so the label is what appears in the command.
            if (this.mName != null) {
                return this.mName;
            }
            return super.toString();
        }
    }

    public enum ETextDeclined {
        CANTTALK("CantTalk"), CALLYOULATER("CallYouLater"), CALLYOUBACK("CallYouRightBack"), CALLME("CallMeLater"), CUSTOM("Custom");

        private String mName;

        ETextDeclined(String n) {
            this.mName = n;
        }

        @Override
        public String toString() {
            if (this.mName != null) {
                return this.mName;
            }
            return super.toString();
        }
    }

    private EActionFrom mActionFrom = EActionFrom.NONE;
    /**
     * Null means no declined-text reply; getStatsCommand then leaves out the trailing field
     * entirely instead of writing a placeholder.
     */
    private ETextDeclined mTextDeclined = null;

    public IncallStatsEvent(boolean connected, boolean centrex) {
        super(connected, centrex, 0);
    }

    public IncallStatsEvent(boolean connected, boolean centrex, int callDuration) {
        super(connected, centrex, callDuration);
    }

    @Override
    public String getStatsCommand() {
        final String centrex = (mCentrex ? "Centrex" : "Personal");
        final String failed = (mConnected ? "Completed" : "Failed");

        // Example: connected, Centrex, 42 seconds, from NOTIF, no declined text gives
        // "receivedcall V Completed Centrex 42 Notification" with V the stored vmid preference,
        // empty if unset; a failed call always reports 0 seconds.
        return "receivedcall " + PreferenceHelper.getInstance().getStringPreference("vmid", "")
                + " " + failed
                + " " + centrex
                + " " + (mConnected ? mCallDuration : 0)
                + " " + mActionFrom.toString()
                + (mTextDeclined != null ? (" " + mTextDeclined.toString()) : "");
    }

    public void setActionFrom(EActionFrom a) {
        mActionFrom = a;
    }

    public void setTextDeclined(ETextDeclined a) {
        mTextDeclined = a;
    }
}
