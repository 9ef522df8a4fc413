package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Fragment with no view that loads one conversation's properties. The id travels in the arguments
 * bundle, so it is available again when the fragment is recreated.
 */
public class LoadConvPropertiesFragment extends Fragment {
    public static final String TAG = "ExecuteCommandsFragment";

    //command parameters
    private static final String COMMAND_CONVID = "COMMAND_CONVID";
    
    private LoadConvPropertiesCallback mCallback;
    private LoadConvPropertiesTask mConvPropertiesTask;
    private String mConvID;

    /**
     * Creates a LoadConvPropertiesFragment with the conversation id as argument
     * and adds it to the given FragmentManager.
     */
    public static LoadConvPropertiesFragment getInstance(FragmentManager fragmentManager,
                                                       String CONVID) {
        LoadConvPropertiesFragment loadConvPropertiesFragment = new LoadConvPropertiesFragment();

        // Pass the conversation id as an argument to the Bundle.
        // This will be available during Fragment construction.
        Bundle args = new Bundle();
        args.putString(COMMAND_CONVID, CONVID);
        loadConvPropertiesFragment.setArguments(args);
        // Commits even after the host has saved its state, at the cost of this add not being kept
        // in that saved state.
        fragmentManager.beginTransaction().add(loadConvPropertiesFragment, TAG).commitAllowingStateLoss();

        return loadConvPropertiesFragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve Values passed as arguments.
        Bundle args = getArguments();
        mConvID = args.getString(COMMAND_CONVID);
        // onAttach has already run, so mCallback is set, or null if the host does not implement
        // the callback. A null id is passed through and the task then reports false with no id.
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoadConvPropertiesCallback) {
            mCallback = (LoadConvPropertiesCallback) context;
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
     * Start loading the conversation properties
     */
    public void startCommands() {
        // Any earlier task is cancelled first, so each fragment runs at most one task at a time.
        cancelCommands();
        mConvPropertiesTask = new LoadConvPropertiesTask(mCallback);
        mConvPropertiesTask.execute(mConvID);
    }

    /**
     * Cancel (and interrupt if necessary) any ongoing LoadConvPropertiesTask execution.
     */
    public void cancelCommands() {
        if (mConvPropertiesTask != null) {
            mConvPropertiesTask.cancel(true);
        }
    }
}
