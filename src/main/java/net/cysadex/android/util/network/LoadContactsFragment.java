package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment added with a tag and no container, so it has no view. It starts a LoadContactsTask in
 * onCreate and cancels it in onDestroy.
 */
public class LoadContactsFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";

    //command parameters
    private static final String COMMAND_KEY = "CommandKey";
    private static final String COMMAND_VALUE = "CommandValue";
    
    private LoadContactsCallback<Boolean> mCallback;
    private LoadContactsTask commandsTask;

    private String mCommandKey;

    /**
     * Creates a LoadContactsFragment with the command key as argument
     * and adds it to the given FragmentManager.
     */
    public static LoadContactsFragment getInstance(FragmentManager fragmentManager, String commandKey) {
        LoadContactsFragment loadContactsFragment = new LoadContactsFragment();

        // Pass the command key as an argument to the Bundle.
        // This will be available during Fragment construction.
        Bundle args = new Bundle();
        args.putString(COMMAND_KEY, commandKey);
        loadContactsFragment.setArguments(args);
        // Commits even after the host has saved its state, at the cost of this add not being kept
        // in that saved state.
        fragmentManager.beginTransaction().add(loadContactsFragment, TAG).commitAllowingStateLoss();

        return loadContactsFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Values passed as arguments.
        Bundle args = getArguments();
        mCommandKey = args.getString(COMMAND_KEY);

        // onAttach has already run, so mCallback is either the host or null, depending on whether
        // the host implements the callback, when the task is built.
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadContactsCallback) {
            mCallback = (LoadContactsCallback<Boolean>) context;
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
     * Start loading the contacts
     */
    public void startCommands() {
        // Any earlier task is cancelled first, so each fragment runs at most one task at a time.
        cancelCommands();
        // The task keeps its own reference to the callback, so clearing mCallback in onDetach does
        // not reach a task that is already running.
        commandsTask = new LoadContactsTask(mCommandKey, mCallback);
        commandsTask.execute();
    }

    /**
     * Cancel (and interrupt if necessary) any ongoing LoadContactsTask execution.
     */
    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
