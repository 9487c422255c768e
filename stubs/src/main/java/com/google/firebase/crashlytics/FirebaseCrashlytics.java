// Stand-in for Firebase Crashlytics' FirebaseCrashlytics (not the real library): custom log messages
// are written to the log (tag "FirebaseCrashlytics").
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) instance = new FirebaseCrashlytics();
        return instance;
    }

    public void log(String message) {
        // Only logs to Logcat, not to any crash report.
        Log.d(TAG, message);
    }
}
