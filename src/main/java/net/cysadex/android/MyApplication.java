/*
 * Stores the app context in LifeCycleHelper and registers a MyLifecycleHandler for activity
 * callbacks, so getCurrentActivity can report what that handler tracks.
 */
package net.cysadex.android;

import android.app.Activity;
import android.app.Application;

import net.cysadex.android.helpers.LifeCycleHelper;
import net.cysadex.android.helpers.MyLifecycleHandler;

public class MyApplication extends Application {

    protected MyLifecycleHandler mMyLifecycleHandler;

    @Override
    public void onCreate() {
        LifeCycleHelper.getInstance().setAppContext(this);
        mMyLifecycleHandler = new MyLifecycleHandler();
        registerActivityLifecycleCallbacks(mMyLifecycleHandler);

        super.onCreate();
    }

    public Activity getCurrentActivity() {
        // Returns null when called before onCreate has created the handler.
        return mMyLifecycleHandler != null ? mMyLifecycleHandler.getCurrentActivity() : null;
    }
}
