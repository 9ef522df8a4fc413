package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import net.cysadex.android.helpers.PushAppHelper;

/**
 * Runs the contacts fetch through PushAppHelper on a worker thread and reports to the callback on
 * the main thread.
 */
public class LoadContactsTask extends AsyncTask<String, Integer, LoadContactsTask.Result> {

    private LoadContactsCallback<Boolean> mCallback;
    private String mCommandKey;

    public LoadContactsTask(String commandKey, LoadContactsCallback<Boolean> callback) {
        setCallback(callback);
        setCommandKey(commandKey);
    }
    
    /**
     * Wrapper class that serves as a union of a result value and an exception. When the
     * task has completed, either the result value or exception can be a non-null value.
     */
    class Result {
        public Boolean mResultBoolean;
        public Exception mException;
        public Result(Boolean result) {
            mResultBoolean = result;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }

    /**
     * Set the callback that receives the results.
     * @param callback
     */
    void setCallback(LoadContactsCallback<Boolean> callback) {
        mCallback = callback;
    }

    private void setCommandKey(String commandKey) {
        this.mCommandKey = commandKey;
    }

    /**
     * Before making the call to update data, ensure that the device is
     * actually connected to the network.
     */
    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            // Only a connected Wi-Fi or mobile network passes; any other network type is treated
            // as no connectivity.
            if (networkInfo == null || !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                // If no connectivity, cancel task and update Callback with null data.
                mCallback.updateFromContacts(mCommandKey, null);
                // After this, doInBackground still runs but skips the fetch, and onCancelled runs
                // instead of onPostExecute. finishContacts is then not called, so the null update
                // above is the host's only signal.
                cancel(true);
            }
        }
    }

    /**
     * Defines work to perform on the background thread.
     */
    @Override
    protected LoadContactsTask.Result doInBackground(String... params) {
        if (Debug.isDebuggerConnected()) {
            // Only taken when a debugger is already attached, so normal runs go straight to the
            // fetch.
            Debug.waitForDebugger();
        }

        if (!isCancelled()) {
            PushAppHelper.getInstance().getiTTContacts(null);
        }
        // Reports true whether or not the fetch ran, since the outcome of getiTTContacts is not
        // checked. This method never sets mException.
        return new Result(true);
    }

    /**
     * Updates the Callback with the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromContacts(mCommandKey, null);
            } else if (result.mResultBoolean != null) {
                mCallback.updateFromContacts(mCommandKey, result.mResultBoolean);
            }
            mCallback.finishContacts();
        }
    }

    @Override
    protected void onCancelled(Result result) {
        System.out.println("CANCELLED ????");
    }

}
