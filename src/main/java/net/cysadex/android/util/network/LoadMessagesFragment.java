package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment with no view for loading chat messages. Created without an id, it stays idle until
 * startLoadMessages is called; created with an id, it loads that conversation's current messages
 * in onCreate.
 */
public class LoadMessagesFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";

    //command parameters
    private static final String CONV_ID = "CONV_ID";

    private static final String LAUNCH = "LAUNCH";
    
    private LoadMessagesCallback<Boolean, Integer> mCallback;
    private LoadMessagesTask commandsTask;

    private String mConversationID;

    /**
     * Creates a LoadMessagesFragment without a conversation
     * and adds it to the given FragmentManager.
     */
    public static LoadMessagesFragment getInstance(FragmentManager fragmentManager) {
        LoadMessagesFragment loadMessageFragment = new LoadMessagesFragment();

        // The empty bundle keeps getArguments non-null in onCreate, where args.getString would
        // otherwise throw a NullPointerException.
        Bundle args = new Bundle();
        loadMessageFragment.setArguments(args);
        fragmentManager.beginTransaction().add(loadMessageFragment, TAG).commitAllowingStateLoss();

        return loadMessageFragment;
    }

    /**
     * Creates a LoadMessagesFragment with the conversation id as argument
     * and adds it to the given FragmentManager.
     */
    public static LoadMessagesFragment getInstance(FragmentManager fragmentManager, String conversationId) {
        LoadMessagesFragment loadMessageFragment = new LoadMessagesFragment();

        // Pass the conversation id as an argument to the Bundle.
        // This will be available during Fragment construction.
        Bundle args = new Bundle();
        args.putString(CONV_ID, conversationId);
        loadMessageFragment.setArguments(args);
        fragmentManager.beginTransaction().add(loadMessageFragment, TAG).commitAllowingStateLoss();

        return loadMessageFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Values passed as arguments.
        Bundle args = getArguments();
        mConversationID = args.getString(CONV_ID);

        // if there is a conversation then load its history
        if(mConversationID != null) {
            // false requests the current messages rather than an older page.
            startLoadMessages(mConversationID, false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadMessagesCallback) {
            mCallback = (LoadMessagesCallback<Boolean, Integer>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear reference to host Activity to avoid memory leak
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        cancelCommands();
        super.onDestroy();
    }

    /**
     * Start loading the messages
     */
    public void startLoadMessages(String conversationId, Boolean loadPrev) {
        // Any earlier task is cancelled first, so a new request replaces one still in flight.
        cancelCommands();
        commandsTask = new LoadMessagesTask(mCallback);
        // AsyncTask parameters are Strings, so loadPrev is sent as "true" or "false" and parsed
        // back in the task. A null loadPrev throws here.
        commandsTask.execute(conversationId, loadPrev.toString());
    }

    /**
     * Cancel (and interrupt if necessary) any ongoing LoadMessagesTask execution.
     */
    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
