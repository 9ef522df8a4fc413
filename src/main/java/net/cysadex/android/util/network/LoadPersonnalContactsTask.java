package net.cysadex.android.util.network;

import android.os.AsyncTask;
import android.os.Debug;

import androidx.appcompat.app.AppCompatActivity;

import net.cysadex.android.helpers.ContactsHelper;

public class LoadPersonnalContactsTask extends AsyncTask<String, Integer, LoadPersonnalContactsTask.Result> {

    private LoadPersonnalContactsCallback<Boolean> mCallback;

    public LoadPersonnalContactsTask(LoadPersonnalContactsCallback<Boolean> callback) {
        setCallback(callback);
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
    void setCallback(LoadPersonnalContactsCallback<Boolean> callback) {
        mCallback = callback;
    }

    /**
     * No connectivity check runs here, unlike the other load tasks, so doInBackground always
     * proceeds.
     */
    @Override
    protected void onPreExecute() {
    }

    /**
     * Defines work to perform on the background thread.
     */
    @Override
    protected LoadPersonnalContactsTask.Result doInBackground(String... params) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        // the contacts helper needs the host activity
        if (!isCancelled() && mCallback instanceof AppCompatActivity) {
            // The activity reference is handed to ContactsHelper from the worker thread.
            ContactsHelper.getInstance().getPersonnalContacts((AppCompatActivity) mCallback);
        }
        // Reports true even when the read was skipped because the task was cancelled or the
        // callback is not an activity.
        return new Result(true);
    }

    /**
     * Updates the Callback with the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            if (result.mException != null) {
                mCallback.updateFromPersonnalContacts(null);
            } else if (result.mResultBoolean != null) {
                mCallback.updateFromPersonnalContacts(result.mResultBoolean);
            }
            mCallback.finishPersonnalContacts();
        }
    }

    @Override
    protected void onCancelled(Result result) {
        System.out.println("CANCELLED ????");
    }

}
