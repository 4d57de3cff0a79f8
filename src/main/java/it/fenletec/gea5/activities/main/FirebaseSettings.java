/*
 * Caches two numeric limits from Firebase Remote Config in an encrypted preferences store and
 * exposes them through getters. save copies the remote values into the store and reloads the
 * fields from it, while load only reads the store. Until either succeeds, the fields hold the
 * defaults, and failures in both are reported through DialogUtils rather than thrown.
 */
package it.fenletec.gea5.activities.main;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.DialogUtils;
import app.prefs.EncryptedPreferences;

public class FirebaseSettings {

    private static final String FIREBASE_SETTINGS_PREFS_NAME = "firebase_settings_crypt";

    /**
     * Each key string names both the Remote Config parameter and the stored preference entry.
     */
    private static final String MAX_NOT_SENT_SNIFFER_KEY = "maxNotSentSnifferGENERIC";
    public static final long MAX_NOT_SENT_SNIFFER_KEY_DEFAULT = 1000L;
    private static final String MAX_DAYS_FROM_SENDING_SNIFFER_KEY = "maxDaysFromSendingSnifferGENERIC";
    private static final long APP_VERSION_KEY_DEFAULT = 0L;
    public static final long MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT = 20L;

    private long maxNotSentSniffer = MAX_NOT_SENT_SNIFFER_KEY_DEFAULT;
    private long maxDaysFromSendingSniffer = MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT;


    public void load (Context context) {
        try {
            EncryptedPreferences sharedPreferences =
                    new EncryptedPreferences(context, FIREBASE_SETTINGS_PREFS_NAME);

            loadValues(sharedPreferences);

        } catch (Exception e) {
            DialogUtils.showError(context, e, DialogUtils.MessageType.None);
        }
    }

    public void save (FirebaseRemoteConfig mFirebaseRemoteConfig, Context context) {
        try {
            EncryptedPreferences sharedPreferences =
                    new EncryptedPreferences(context, FIREBASE_SETTINGS_PREFS_NAME);

            sharedPreferences.set(MAX_NOT_SENT_SNIFFER_KEY,
                    mFirebaseRemoteConfig.getLong(MAX_NOT_SENT_SNIFFER_KEY));
            sharedPreferences.set(MAX_DAYS_FROM_SENDING_SNIFFER_KEY,
                    mFirebaseRemoteConfig.getLong(MAX_DAYS_FROM_SENDING_SNIFFER_KEY));

            // Fields are read back from the store rather than taken from the remote values, so
            // they always match what load would later return.
            loadValues(sharedPreferences);

        } catch (Exception e) {
            DialogUtils.showError(context, e, DialogUtils.MessageType.None);
        }
    }

    /**
     * A key missing from the store yields its default, so a first run gives 1000 and 20.
     */
    private void loadValues(EncryptedPreferences sharedPreferences) {
        maxNotSentSniffer = sharedPreferences.get(MAX_NOT_SENT_SNIFFER_KEY,
                MAX_NOT_SENT_SNIFFER_KEY_DEFAULT);
        maxDaysFromSendingSniffer = sharedPreferences.get(MAX_DAYS_FROM_SENDING_SNIFFER_KEY,
                MAX_DAYS_FROM_SENDING_SNIFFER_KEY_DEFAULT);
    }

    public long getMaxNotSentSniffer() {
        return maxNotSentSniffer;
    }

    public long getMaxDaysFromSendingSniffer() {
        return maxDaysFromSendingSniffer;
    }
}
