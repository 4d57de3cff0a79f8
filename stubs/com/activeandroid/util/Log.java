package com.activeandroid.util;

/** Part of the ActiveAndroid stand-in: its log, written to android.util.Log under the tag "ActiveAndroid". */
public final class Log {
    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    /**
     * This stub always writes the message, unlike ActiveAndroid, which logs only when logging has
     * been enabled.
     */
    public static int w(String msg) {
        return android.util.Log.w(TAG, msg);
    }

    public static int e(String msg, Throwable tr) {
        return android.util.Log.e(TAG, msg, tr);
    }
}
