package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * Contract the host activity implements for conversation-property loads. On no connectivity,
 * updateFromConvProperties receives (null, null); otherwise it receives a flag and the id passed
 * to the task.
 */
public interface LoadConvPropertiesCallback {
    interface Progress {
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
    /**
     * Indicate that the download is starting or the input is being processed.
     * @param state the progress state of the download
     */
    void onProgressUpdate(int state, int pctComplete);

    /**
     * Used by the task to update the UI.
     * @param userProperties whether the properties were loaded, or null on failure
     * @param convID the conversation id
     */
    void updateFromConvProperties(Boolean userProperties, String convID);

    /**
     * Get the network info
     * @return NetworkInfo
     */
    NetworkInfo getActiveNetworkInfo();
}
