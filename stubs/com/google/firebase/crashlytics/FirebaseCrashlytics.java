package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (firebase-crashlytics is not served): there is no crash report
 * to attach breadcrumbs to, so log() writes them to the Android log under tag "FirebaseCrashlytics".
 * Only the members the app calls.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}
