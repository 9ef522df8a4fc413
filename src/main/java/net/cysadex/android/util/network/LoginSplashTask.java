/*
 * Runs LoginHelper's splash login on a background thread and delivers the resulting login state to
 * a LoginSplashCallback, followed by finishLogin. Unlike LoginTask, it makes no connectivity check
 * before starting.
 */
package net.cysadex.android.util.network;

import android.os.AsyncTask;
import android.os.Debug;

import java.util.Random;

import net.cysadex.android.helpers.LoginHelper;

public class LoginSplashTask extends AsyncTask<String, Integer,LoginSplashTask.Result> {

    private LoginSplashCallback<LoginHelper.ELoginState> mCallback;
    private String mCommandKey;

    LoginSplashTask(LoginSplashCallback<LoginHelper.ELoginState> callback) {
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
    void setCallback(LoginSplashCallback<LoginHelper.ELoginState> callback) {
        mCallback = callback;
    }

    @Override
    protected void onPreExecute(){
    }

    @Override
    protected Result doInBackground(String... param) {
        if (Debug.isDebuggerConnected()) Debug.waitForDebugger();

        System.out.println("START OF LOGIN BG");

        // Stays null when the task is cancelled. onPostExecute then reports
        // nothing, not even finishLogin.
        Result result = null;

        // execute() with no arguments passes an empty, non-null array, so this check passes unless
        // the task was cancelled.
        if (!isCancelled() && param != null ) {
            try {

                result = new Result( LoginHelper.getInstance().loginSplash());

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception from the splash login is reported as NOT_LOGGED_IN rather than
                // reaching the callback as an error.
                result = new Result(LoginHelper.ELoginState.NOT_LOGGED_IN);
            }
        }

        return result;
    }

    private int generateRandomId(){
        int uid = -1;

        while(uid == -1){
            Random rand = new Random();
            // nextInt(100000) returns 0 to 99999 and never -1, so the loop ends after the first
            // draw.
            uid = rand.nextInt(100000);
        }

        return uid;
    }


    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {

            // This branch is reached only through Result(Exception), which doInBackground never
            // uses.
            if (result.mException != null) {
                mCallback.updateFromLogin(null );

            } else if (result.mResult != null) {
                mCallback.updateFromLogin(result.mResult );

            }

            // finishLogin is called even when mResult is null and updateFromLogin was skipped.
            mCallback.finishLogin();
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

    class Result {
        public LoginHelper.ELoginState mResult;
        public Exception mException;

        public Result(LoginHelper.ELoginState result) {
            mResult = result;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }
}
