/*
 * Loads the user's properties through UserHelper on a background thread and hands the outcome to a
 * LoadUserPropertiesCallback on the main thread. onPreExecute asks the callback for the active
 * network and cancels the task unless it is a connected Wi-Fi or mobile network. doInBackground
 * chooses which helper call to make by whether a phone number was passed. onPostExecute reports
 * the boolean and the number back.
 */
package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import net.cysadex.android.helpers.UserHelper;

/**
 * This task loads the properties of the user in the background and
 * reports the result to the callback.
 *
 */
public class LoadUserPropertiesTask extends AsyncTask<String, Integer,LoadUserPropertiesTask.Result>{

    private LoadUserPropertiesCallback mCallback;
    private String mUserPhoneNumber;

    public LoadUserPropertiesTask(LoadUserPropertiesCallback callback){
        setCallback(callback);
    }

    /**
     * Method to set the callback object
     *
     * @param callback The callback to be set
     */
    private void setCallback(LoadUserPropertiesCallback callback) {
        mCallback = callback;
    }

    private void setUserPhoneNumber(String phoneNumber){
        this.mUserPhoneNumber = phoneNumber;
    }

    @Override
    protected void onPreExecute(){
        // With a null callback the network check is skipped entirely, so the task runs even
        // without connectivity.
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo
                            .getType() != ConnectivityManager.TYPE_MOBILE)) {
                // If no connectivity, cancel task and update Callback with null userproperties.
                mCallback.updateFromUserProperties(null, null);
                // After this cancel, doInBackground skips the helper call because it checks
                // isCancelled, and onPostExecute is not invoked, so the null report above is the
                // only one the callback receives.
                cancel(true);
            }
        }
    }

    @Override
    protected Result doInBackground(String... param) {
        if(Debug.isDebuggerConnected()) Debug.waitForDebugger();

        Boolean boolResult = false;
        String telephoneNumber = null;

        // Cancelled runs and calls with no argument leave the result at false with a null number.
        if (!isCancelled() && param != null && param.length > 0) {
            telephoneNumber = param[0];

            // With a number, the reported result is always true whatever the helper does; without
            // one, it is the return value of the no-argument helper call.
            if(telephoneNumber != null) {
                UserHelper.getInstance().manageUsersProperties(telephoneNumber);
                boolResult = true;
            } else{
                boolResult = UserHelper.getInstance().manageUsersProperties();
            }
        }

        return new Result(boolResult,telephoneNumber);
    }

    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            // doInBackground only builds Result with the two-argument constructor, so this branch
            // applies only to a Result made with the exception constructor.
            if (result.mException != null) {
                mCallback.updateFromUserProperties(result.mBoolean, null);
            } else if (result.mBoolean != null) {
                mCallback.updateFromUserProperties(result.mBoolean, result.mPhoneNumber);
            }
        }

    }

    @Override
    protected void onCancelled(Result result) {}


    class Result {
        public Boolean mBoolean;
        public String mPhoneNumber;
        public Exception mException;

        public Result(Boolean result, String phoneNumber) {
            mBoolean = result;
            mPhoneNumber = phoneNumber;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }
}
