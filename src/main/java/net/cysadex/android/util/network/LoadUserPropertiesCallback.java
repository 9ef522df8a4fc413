package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * Contract the host activity implements for user-property loads. phoneNumber identifies whose
 * properties the Boolean result refers to.
 */
public interface LoadUserPropertiesCallback {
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
     * @param phoneNumber the phone number
     */
    void updateFromUserProperties(Boolean userProperties, String phoneNumber);

    /**
     * Get the network info
     * @return NetworkInfo
     */
    NetworkInfo getActiveNetworkInfo();
}
