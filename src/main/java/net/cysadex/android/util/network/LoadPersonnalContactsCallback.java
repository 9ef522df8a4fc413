package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * Contract for LoadPersonnalContactsTask. The host must also be an AppCompatActivity for contacts
 * to be read, because the task passes the callback itself as the activity.
 */
public interface LoadPersonnalContactsCallback<T> {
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
    void finishPersonnalContacts();

    /**
     * Used by the task to update the UI.
     * @param result boolean
     */
    void updateFromPersonnalContacts(T result);

    /**
     * Get the network info
     * @return NetworkInfo
     */
    NetworkInfo getActiveNetworkInfo();
}
