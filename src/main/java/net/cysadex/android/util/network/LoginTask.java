/*
 * Logs the user in to the RESTful server and, on success, prepares the session. It marks the login
 * state, syncs and stores server data, sets SIP preferences, registers with PushApp, starts the
 * connection test timer and opens the main tab activity. onPreExecute aborts when the callback
 * reports no connected Wi-Fi or mobile network. onPostExecute reports the boolean outcome and then
 * calls finishLogin on the main thread.
 */
package net.cysadex.android.util.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.LoginHelper;
import net.cysadex.android.helpers.PreferenceHelper;
import net.cysadex.android.helpers.RESTFulHelper;
import net.cysadex.android.helpers.SIPHelper;
import net.cysadex.android.softphone.NGMainTabActivity;

/**
 * This task contains the code for log in to the services
 * - RESTful
 * - PushApp
 */
public class LoginTask extends AsyncTask<String, Integer,LoginTask.Result> {

    private LoginCallback<Boolean> mCallback;
    private String mCommandKey;

    LoginTask(LoginCallback<Boolean> callback) {
        setCallback(callback);

    }

    private void setCommandKey(String commandKey){
        mCommandKey = commandKey;
    }

    /**
     * Method to set the callback object
     *
     * @param callback The callback to be set
     */
    void setCallback(LoginCallback<Boolean> callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute(){
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo
                            .getType() != ConnectivityManager.TYPE_MOBILE)) {
                // If no connectivity, cancel task and update Callback with null result.
                mCallback.updateFromLogin(null);
                // Because of this cancel, onPostExecute does not run, so the callback gets
                // updateFromLogin(null) but never finishLogin for this task.
                cancel(true);
            }
        }
    }

    /**
     * The reported result is false when the login fails or throws, and true when it succeeded or
     * was skipped.
     */
    @Override
    protected Result doInBackground(String... param) {
        if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

        Boolean boolResult = true;
        List<String> reply = new ArrayList<>();

        // The parameters are checked only for presence and their contents are never read. A run
        // while the state is already LOGGED_IN repeats none of the setup below.
        if (!isCancelled() && param != null && param.length > 0 && LoginHelper.getInstance().getResultLogin() != LoginHelper.ELoginState.LOGGED_IN) {

            try {

                if( RESTFulHelper.getInstance().tryLoginToASPlus()){

                    // The state is set before the following steps. If one of them throws, the
                    // result is false but the state stays LOGGED_IN, and the next run of this task
                    // skips the login and reports true.
                    LoginHelper.getInstance().setResultLoginLOGGED_IN();

                    RESTFulHelper.getInstance().synchronizeOPNNumbers();
                    RESTFulHelper.getInstance().serializeASPlusData();
                    PreferenceHelper.getInstance().setPref("isForceLoggedOut", false);

                    SIPHelper.getInstance().setSIPPreferences();
                    SIPHelper.getInstance().registerPushApp();

                    LifeCycleHelper.getInstance().startTimerTestConnection();

                    Intent i = new Intent(LifeCycleHelper.getInstance().getAppContext(), NGMainTabActivity.class);
                    // The application context is not an activity, so starting an activity from it
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("FIRST_LOGIN", true);
                    LifeCycleHelper.getInstance().getAppContext().startActivity(i);

                } else {
                    boolResult = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                boolResult = false;
            }
        }

        return new Result(boolResult);
    }

    private int generateRandomId(){
        int uid = -1;

        // nextInt(100000) returns 0 to 99999 and never -1, so the loop ends after the first draw.
        while(uid == -1){
            Random rand = new Random();
            uid = rand.nextInt(100000);
        }

        return uid;
    }


    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {

            // doInBackground never uses Result(Exception), and boolResult is never null, so in
            // practice the callback receives mResult.
            if (result.mException != null) {
                mCallback.updateFromLogin(null );

            } else if (result.mResult != null) {
                mCallback.updateFromLogin(result.mResult );

            }

            mCallback.finishLogin();
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

    class Result {
        public Boolean mResult;
        public Exception mException;

        public Result(Boolean result) {
            mResult = result;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }
}
