package net.cysadex.android.util.network;

import android.net.NetworkInfo;

/**
 * Implemented by the hosting Activity; LoginFragment casts its context to this type when attached.
 */
public interface LoginCallback<T> {
    /**
     * Codes for onProgressUpdate: ERROR is -1, and the success steps run 0 to 3 in order.
     */
    public static interface Progress {
        public static final int ERROR = -1;
        public static final int CONNECT_SUCCESS = 0;
        public static final int GET_INPUT_STREAM_SUCCESS = 1;
        public static final int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        public static final int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }

    /**
     * Called to update the callback from the login task
     * @param result The result object
     */
    public void updateFromLogin(T result);

    /**
     * This is called to finish the login calling
     */
    public void finishLogin();

    /**
     * LoginTask treats a null return as no connectivity.
     */
    public NetworkInfo getActiveNetworkInfo();

    public void onProgressUpdate(int progressCode, int percentComplete);
}
