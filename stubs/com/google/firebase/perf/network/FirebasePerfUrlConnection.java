package com.google.firebase.perf.network;

import java.io.IOException;

/**
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf is not served):
 * no tracing, the connection is handed back as it is. Only the members the app calls.
 */
public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
