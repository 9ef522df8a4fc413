package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Headless fragment that owns one LoginTask and cancels it on destroy, so a running login does not
 * outlive its host.
 */
public class LoginFragment extends Fragment {
    private LoginCallback<Boolean> mCallback;
    private LoginTask loginTask;
    public static final String TAG = "LoginFragment";

    private String[] mCommandToExecuteArray;
    private String mCommandKey;

    private static final String ARG_COMMAND_KEY = "commandKey";
    private static final String ARG_COMMAND_ARRAY = "commandToExecuteArray";

    /**
     * Method to create a new fragment and add it to the given manager
     * @param fragmentManager The manager the fragment is added to
     * @return The new fragment
     */
    public static LoginFragment getInstance(FragmentManager fragmentManager, String commandKey, String[] commandToExecuteArray){
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COMMAND_KEY, commandKey);
        args.putStringArray(ARG_COMMAND_ARRAY, commandToExecuteArray);
        fragment.setArguments(args);
        // The commit is asynchronous, so onCreate and the task start run after this method
        // returns. State loss is allowed so this can be called after the host saved its state.
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null){
            mCommandKey = args.getString(ARG_COMMAND_KEY);
            mCommandToExecuteArray = args.getStringArray(ARG_COMMAND_ARRAY);
        }
        // onAttach runs before onCreate, so mCallback is already set when the task captures it.
        startCommands();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement LoginCallback, or this throws ClassCastException.
        mCallback = (LoginCallback) context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Only the fragment's reference is cleared; a task created earlier keeps its own callback.
        mCallback = null;
    }

    @Override
    public void onDestroy(){
        cancelCommands();
        super.onDestroy();
    }

    /**
     * Method to cancel any running login task and start a new one
     */
    public void startCommands(){
        // At most one task runs per fragment; the previous one is cancelled before a new one
        // starts.
        cancelCommands();
        loginTask = new LoginTask(mCallback);
        loginTask.execute(mCommandToExecuteArray);
    }

    /**
     * Method to cancel the login task if is necessary
     */
    public void cancelCommands(){
        if(loginTask!=null){
            loginTask.cancel(true);
        }
    }
}
