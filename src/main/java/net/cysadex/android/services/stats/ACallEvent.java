/*
 * Base for call statistics events: holds connection, Centrex and duration values that subclasses
 * format into a stats command string.
 */
package net.cysadex.android.services.stats;

public abstract class ACallEvent {
    public boolean mConnected = false;
    public boolean mCentrex = false;
    public int mCallDuration = 0;

    public ACallEvent(boolean connected, boolean centrex, int callDuration){
        mConnected = connected;
        mCentrex = centrex;
        mCallDuration = callDuration;
    }

    abstract public String getStatsCommand();
}
