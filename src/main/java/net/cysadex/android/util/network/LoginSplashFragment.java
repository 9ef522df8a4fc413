/*
 * Headless fragment that owns one LoginSplashTask and ties it to the host's lifecycle. The host
 * must implement LoginSplashCallback, and startLogin must be called explicitly, because creating
 * the fragment starts nothing.
 */
package net.cysadex.android.util.network;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.cysadex.android.helpers.LoginHelper;

public class LoginSplashFragment extends Fragment {
    private LoginSplashCallback<LoginHelper.ELoginState> mCallback;
    private LoginSplashTask loginTask;
    public static final String TAG = "LoginFragment";
    private static final String USER_NAME = "USER_NAME";
    private static final String USER_PASSWORD = "USER_PASSWORD";


    public static LoginSplashFragment getInstance(FragmentManager fragmentManager){
        LoginSplashFragment fragment = new LoginSplashFragment();
        fragment.setArguments(new Bundle());
        // Added without a container view; commitAllowingStateLoss lets this run after the host
        // saved its state, but the add can then be lost if the host is recreated.
        fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement LoginSplashCallback.
        mCallback = (LoginSplashCallback) context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        mCallback = null;
    }

    @Override
    public void onDestroy(){
        cancelCommands();
        super.onDestroy();
    }

    public void startLogin(){
        cancelCommands();
        // The task keeps the callback held at this moment: called before onAttach it gets null and
        // reports nothing, and onDetach does not clear the task's copy.
        loginTask = new LoginSplashTask(mCallback);
        loginTask.execute();
    }

    public void cancelCommands(){
        if(loginTask!=null){
            loginTask.cancel(true);
        }
    }

}
