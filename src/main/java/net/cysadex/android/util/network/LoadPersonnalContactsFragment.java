/*
 * Runs a viewless fragment that starts a LoadPersonnalContactsTask as soon as it is created and
 * cancels it when destroyed. onAttach takes the host as the callback if it implements
 * LoadPersonnalContactsCallback, and onCreate then starts the task with that callback. onDetach
 * clears the field, but a task already started keeps the callback it was given.
 */
package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class LoadPersonnalContactsFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";

    //command parameters
    private static final String COMMAND_KEY = "CommandKey";
    private static final String COMMAND_VALUE = "CommandValue";
    
    private LoadPersonnalContactsCallback<Boolean> mCallback;
    private LoadPersonnalContactsTask commandsTask;

    /**
     * Creates a LoadPersonnalContactsFragment and adds it to the given FragmentManager.
     */
    public static LoadPersonnalContactsFragment getInstance(FragmentManager fragmentManager) {
        LoadPersonnalContactsFragment loadPersonnalContactsFragment = new LoadPersonnalContactsFragment();

        Bundle args = new Bundle();
        loadPersonnalContactsFragment.setArguments(args);
        // commitAllowingStateLoss lets the add proceed even after the host has saved its state.
        fragmentManager.beginTransaction().add(loadPersonnalContactsFragment, TAG).commitAllowingStateLoss();

        return loadPersonnalContactsFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach has already run, so mCallback is set here, or null if the host lacks the
        // interface, in which case the task reports nothing back.
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadPersonnalContactsCallback) {
            mCallback = (LoadPersonnalContactsCallback<Boolean>) context;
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
     * Start loading the personal contacts
     */
    public void startCommands() {
        // Cancelling first means a restart leaves at most one task owned by this fragment.
        cancelCommands();
        commandsTask = new LoadPersonnalContactsTask(mCallback);
        commandsTask.execute();
    }

    /**
     * Cancel (and interrupt if necessary) any ongoing LoadPersonnalContactsTask execution.
     */
    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
