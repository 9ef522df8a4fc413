package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * Contract the host activity implements to receive contacts-load results. LoadContactsFragment
 * binds to it only when the attached context implements this interface.
 */
public interface LoadContactsCallback<T> {
    /**
     * Progress state codes for onProgressUpdate; ERROR is the only negative value.
     */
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
     * Called when the entire contacts update task has finished.
     */
    void finishContacts();

    /**
     * Used by the task to update the UI.
     * @param key key for the contact
     * @param contacts result of the contacts load, or null on failure
     */
    void updateFromContacts(String key, T contacts);

    /**
     * Get the network info
     * @return NetworkInfo
     */
    NetworkInfo getActiveNetworkInfo();
}
