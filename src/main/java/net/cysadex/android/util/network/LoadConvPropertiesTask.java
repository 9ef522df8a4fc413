package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import net.cysadex.android.helpers.ChatModelHelper;
import net.cysadex.android.softphone.chat.model.UIChannel;

/**
 * Loads channel properties for the conversation whose id is params[0], off the main thread.
 */
public class LoadConvPropertiesTask extends AsyncTask<String, Integer, LoadConvPropertiesTask.Result> {

    private LoadConvPropertiesCallback mCallback;
    private String mUserPhoneNumber;

    public LoadConvPropertiesTask(LoadConvPropertiesCallback callback) {
        setCallback(callback);
    }
    
    /**
     * Wrapper class that serves as a union of a result value and an exception. When the
     * task has completed, either the result value or exception can be a non-null value.
     */
    class Result {
        public Boolean mBoolean;
        public String mConvID;
        public Exception mException;
        public Result(Boolean resultBoolean, String convID) {
            mBoolean = resultBoolean;
            mConvID = convID;
        }
        public Result(Exception exception) {
            mException = exception;
        }
    }

    /**
     * Set the callback that receives the results.
     * @param callback
     */
    private void setCallback(LoadConvPropertiesCallback callback) {
        mCallback = callback;
    }

    private void setUserPhoneNumber(String userPhoneNumber) {
        this.mUserPhoneNumber = userPhoneNumber;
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
                mCallback.updateFromConvProperties(null, null);
                // doInBackground then skips the lookup, and the empty onCancelled runs instead of
                // onPostExecute, so the (null, null) update above is the only report.
                cancel(true);
            }
        }
    }

    /**
     * Defines work to perform on the background thread.
     */
    @Override
    protected LoadConvPropertiesTask.Result doInBackground(String... params) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        
        LoadConvPropertiesTask.Result result = null;
        Boolean response = false;
        String phoneNumber = null;
        // A missing or null id still yields a Result, (false, null), which onPostExecute delivers.
        if (!isCancelled() && params != null && params.length > 0) {
            phoneNumber = params[0];
            if (phoneNumber != null) {
                // Only a UIChannel has properties to load. An unknown id or another conversation
                // kind falls through and still counts as success.
                if(ChatModelHelper.getInstance().getAUIConversation(phoneNumber) != null) {
                    if(ChatModelHelper.getInstance().getAUIConversation(phoneNumber) instanceof UIChannel) {
                        ((UIChannel)ChatModelHelper.getInstance().getAUIConversation(phoneNumber)).loadChannelProperties();
                    }
                }
                // true means an id was given, not that properties were found or loaded.
                response = true;
            }
        }
        result = new Result(response, phoneNumber);
        return result;
    }

    /**
     * Updates the Callback with the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromConvProperties(result.mBoolean, null);
            } else if (result.mBoolean != null) {
                mCallback.updateFromConvProperties(result.mBoolean, result.mConvID);
            }
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

}
