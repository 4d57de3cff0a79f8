package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (firebase-config is not served): with no config service,
 * no key has a fetched or default value, and getLong gives what the library gives then, 0.
 * Only the members the app calls.
 */
public class FirebaseRemoteConfig {
    public long getLong(String key) {
        return 0L;
    }
}
