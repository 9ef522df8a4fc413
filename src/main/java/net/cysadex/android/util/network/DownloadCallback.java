package net.cysadex.android.util.network;

import android.net.NetworkInfo;

public interface DownloadCallback<T> {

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
     * Report the progress of the download.
     */
    void onProgressUpdate(int progressCode, int percentComplete);

    /**
     * Update result download.
     */
    void updateFromDownload(T result);

    /**
     * Indicate to callback if downloading is finished.
     */
    void finishDownloading();

}
