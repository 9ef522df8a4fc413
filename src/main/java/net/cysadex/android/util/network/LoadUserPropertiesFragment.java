package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment with no view that loads one user's properties. The phone number travels in the
 * arguments bundle, so it is available again when the fragment is recreated.
 */
public class LoadUserPropertiesFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";

    //command parameters
    private static final String COMMAND_PHONE_NUMBER = "COMMAND_PHONE_NUMBER";
    
    private LoadUserPropertiesCallback mCallback;
    private LoadUserPropertiesTask commandsTask;
    private String mPhoneNumber;

    /**
     * Creates a LoadUserPropertiesFragment with the phone number as argument
     * and adds it to the given FragmentManager.
     */
    public static LoadUserPropertiesFragment getInstance(FragmentManager fragmentManager,
                                                       String phoneNumber) {
        LoadUserPropertiesFragment loadUserPropertiesFragment = new LoadUserPropertiesFragment();

        // Pass the phone number as an argument to the Bundle.
        // This will be available during Fragment construction.
        Bundle args = new Bundle();
        args.putString(COMMAND_PHONE_NUMBER, phoneNumber);
        loadUserPropertiesFragment.setArguments(args);
        // Commits even after the host has saved its state, at the cost of this add not being kept
        // in that saved state.
        fragmentManager.beginTransaction().add(loadUserPropertiesFragment, TAG).commitAllowingStateLoss();

        return loadUserPropertiesFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Values passed as arguments.
        Bundle args = getArguments();
        // null when getInstance was given null; it is passed to the task unchanged.
        mPhoneNumber = args.getString(COMMAND_PHONE_NUMBER);
        startCommands();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadUserPropertiesCallback) {
            mCallback = (LoadUserPropertiesCallback) context;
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
     * Start loading the user properties
     */
    public void startCommands() {
        // Any earlier task is cancelled first, so each fragment runs at most one task at a time.
        cancelCommands();
        // onAttach has already run, so the task gets the host callback, or null if the host does
        // not implement it.
        commandsTask = new LoadUserPropertiesTask(mCallback);
        commandsTask.execute(mPhoneNumber);
    }

    /**
     * Cancel (and interrupt if necessary) any ongoing LoadUserPropertiesTask execution.
     */
    public void cancelCommands() {
        if (commandsTask != null) {
            commandsTask.cancel(true);
        }
    }
}
