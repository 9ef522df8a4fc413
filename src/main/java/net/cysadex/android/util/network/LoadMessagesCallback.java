package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * LoadMessagesTask uses T as the Boolean loadPrev flag and U as the Integer count of older
 * messages loaded. When there is no connectivity, updateFromMessages receives (null, 0).
 */
public interface LoadMessagesCallback<T, U> {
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
     * Called when the entire message loading task has finished.
     */
    void finishLoadingMessages();

    /**
     * Used by the task to update the UI.
     * @param loadPrev boolean if true then load the top chat messages
     * @param messageLoadedCount int message loaded count
     */
    void updateFromMessages(T loadPrev, U messageLoadedCount);

    /**
     * Get the network info
     * @return NetworkInfo
     */
    NetworkInfo getActiveNetworkInfo();
}
