package net.cysadex.android.util.network;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;

import java.util.Random;

import net.cysadex.android.helpers.ConversationHelper;

/**
 * Fetches chat messages through ConversationHelper on a worker thread. params[0] is the
 * conversation id and params[1] is "true" for an older page.
 */
public class LoadMessagesTask extends AsyncTask<String, Integer, LoadMessagesTask.Result> {

    private LoadMessagesCallback<Boolean, Integer> mCallback;

    LoadMessagesTask(LoadMessagesCallback<Boolean, Integer> callback) {
        setCallback(callback);
    }
    
    /**
     * Wrapper class that serves as a union of a result value and an exception. When the
     * task has completed, either the result value or exception can be a non-null value.
     */
    class Result {
        public boolean mIsPrevMessages;
        public int mMessagesLoadedCount =0;
        public Exception mException;
        
        public Result(boolean result) {
            mIsPrevMessages = result;
        }

        public Result(Exception exception) {
            mException = exception;
        }
    }

    /**
     * Set the callback that receives the results.
     * @param callback
     */
    void setCallback(LoadMessagesCallback<Boolean, Integer> callback) {
        mCallback = callback;
    }

    /**
     * Before making the call to load messages, ensure that the device is
     * actually connected to the network.
     */
    @Override
    protected void onPreExecute() {
        if (mCallback != null) {
            NetworkInfo networkInfo = mCallback.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected() ||
                    (networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                            && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)) {
                // If no connectivity, cancel task and update Callback with null data.
                mCallback.updateFromMessages(null, 0);
                // The empty onCancelled then runs instead of onPostExecute, so
                // finishLoadingMessages is not called for this run.
                cancel(true);
            }
        }
    }

    /**
     * Defines work to perform on the background thread.
     */
    @Override
    protected Result doInBackground(String... params) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }

        // Fallback for missing parameters: not a previous-page load, with count 0. It is still
        // delivered to the callback.
        Result result = new Result(false);
        if (!isCancelled() && params != null && params.length > 1) {

            String conversationId = params[0];
            // parseBoolean returns false for anything other than a case-insensitive "true",
            // including null.
            Boolean loadPrev = Boolean.parseBoolean(params[1]);

            result = new Result(loadPrev);

            if(loadPrev) {
                // Only the older-page path records a count; a normal load leaves it at 0.
                result.mMessagesLoadedCount = ConversationHelper.getInstance().getServerPreviousChatMessages(conversationId);
            } else {
                ConversationHelper.getInstance().getServerChatMessages(conversationId);
            }
        }
        
        return result;    
    }

    private int generateRandomId() {
        int result = -1;
        int id = new Random().nextInt(100000);
        while(result == -1) {
            result = id;
            id = new Random().nextInt(100000);
        }

        return result;
    }

    /**
     * Updates the Callback with the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (result != null && mCallback != null) {
            // Both fields are primitives, so the callback never gets null here, unlike the offline
            // path.
            mCallback.updateFromMessages(result.mIsPrevMessages, result.mMessagesLoadedCount);
            mCallback.finishLoadingMessages();
        }
    }

    @Override
    protected void onCancelled(Result result) {
    }

}
