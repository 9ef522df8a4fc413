package com.google.firebase.iid;

import android.app.Application;
import android.preference.PreferenceManager;

/**
 * Stand-in for firebase-iid's FirebaseInstanceId (the real 21.1.0 throws here: no FirebaseApp is
 * set up, and setting one up would make it fetch a token from Google's servers). getToken() gives
 * the cloud messaging token that the app's FirebaseMessagingService stored on onNewToken (default
 * preferences, key "registration_id"), or null before the first one.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return PreferenceManager.getDefaultSharedPreferences(application).getString("registration_id", null);
        } catch (Exception e) {
            return null;
        }
    }
}
