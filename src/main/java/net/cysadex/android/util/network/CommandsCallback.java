package net.cysadex.android.util.network;

import android.net.NetworkInfo;

public interface CommandsCallback<T> {

    /**
     * Progress codes reported through onProgressUpdate.
     */
    interface Progress {
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }

    /**
     * Get the device's active network status in the form of a NetworkInfo object.
     */
    NetworkInfo getActiveNetworkInfo();

    /**
     * Report the progress of the commands.
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    /**
     * Update result command.
     */
    void updateFromCommands(String commandKey, T result);

    /**
     * Indicate to callback if execute commands is finished.
     */
    void finishCommands();

}
