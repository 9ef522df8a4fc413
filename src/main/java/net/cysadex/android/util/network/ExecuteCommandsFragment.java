package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ExecuteCommandsFragment extends Fragment {

    // Fragment tag
    public static final String TAG = "ExecuteCommandsFragment";
    private static final String COMMAND_KEY = "CommandKey";
    private static final String COMMAND_VALUE = "CommandValue";

    // Host implementing the callback
    private CommandsCallback<ArrayList<String>> mCallback;

    // To know which command will execute
    private String mCommandKey;
    private String[] mCommandToExecuteArray;

    private ExecuteCommandsTask commandsTask;

    /**
     * Create instance of the calling fragment and execute async task
     *
     * @param fragmentManager      The calling fragment manager
     * @param commandToExecuteKey  The key to identify actually what is executed
     * @param commandToExecuteArray    Arguments for commands
     * @return ExecuteCommandsFragment
     */
    public static ExecuteCommandsFragment getInstance(FragmentManager fragmentManager, String commandToExecuteKey, String[] commandToExecuteArray) {
        ExecuteCommandsFragment executeCommandsFragment = new ExecuteCommandsFragment();

        Bundle args = new Bundle();
        args.putString(COMMAND_KEY, commandToExecuteKey);
        args.putStringArray(COMMAND_VALUE, commandToExecuteArray);
        executeCommandsFragment.setArguments(args);

        fragmentManager.beginTransaction().add(executeCommandsFragment, TAG).commitAllowingStateLoss();
        return executeCommandsFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCommandKey = getArguments().getString(COMMAND_KEY);
        mCommandToExecuteArray = getArguments().getStringArray(COMMAND_VALUE);
        startCommands();

    }

    // Fragment lifecycle
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // To Activity implement CommandsCallback interface.
        if (context instanceof CommandsCallback) {
            mCallback = (CommandsCallback<ArrayList<String>>) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear reference to host
        mCallback = null;
    }

    @Override
    public void onDestroy() {
        // Cancel task if it's running
        cancelCommands();
        super.onDestroy();
    }

    /**
     * Execute async task
     */
    public void startCommands() {
        cancelCommands();
        commandsTask = new ExecuteCommandsTask(mCommandKey, mCallback);
        commandsTask.execute(mCommandToExecuteArray);
    }

    /**
     * Cancel task if it's running
     */
    public void cancelCommands() {
        if (commandsTask != null)
            commandsTask.cancel(true);
    }

}
