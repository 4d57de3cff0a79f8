/*
 * Holds the user's preferences in public fields and copies them to and from an encrypted
 * preference store. load fills the fields from stored keys with fixed defaults. save writes them
 * back under the same keys, including the three fields of the nested VolumeSettings.
 */
package it.fenletec.gea5.config.user;

import android.content.Context;

import app.core.DialogUtils;
import app.prefs.EncryptedPreferences;

/**
 * User preferences kept in EncryptedPreferences under USER_PREFS_NAME. Keys must match between
 * load and save, or values are lost.
 */
public class UserSettings {

    /**
     * Store name shared by load and save; changing it leaves existing values behind under the old
     * name.
     */
    private static final String USER_PREFS_NAME = "userprefs_usersetting_crypt";

    public boolean cameraAutoClosePreview;
    public String deviceName;
    public VolumeSettings volumeSettings;
    public int matricolaSearchMode;
    public int maddalenaRadio;
    public int messaggioId;

    /**
     * Missing keys fall back to defaults: false, an empty name, 0 for the ints and true for both
     * sounds. volumeSettings must already be set, since only its fields are assigned.
     */
    public void load(Context context) {
        try {
            EncryptedPreferences storage = new EncryptedPreferences(context, USER_PREFS_NAME);

            cameraAutoClosePreview = storage.get("cameraAutoClosePreview", false);
            deviceName = storage.get("deviceName", "");
            matricolaSearchMode = storage.get("matricolaSearchMode", 0);
            // The stored key differs from the field name; the key is what must stay unchanged.
            messaggioId = storage.get("pref_messagio_id", 0);

            volumeSettings.volumeMode = storage.get("volumeSetting.volumeMode", 0);
            volumeSettings.letturaSound = storage.get("volumeSetting.letturaSound", true);
            volumeSettings.disconnectedBluetoothSound = storage.get("volumeSetting.disconnectedBluetoothSound", true);

            maddalenaRadio = storage.get("maddalenaRadio", 0);
        } catch (Exception ex) {
            DialogUtils.showError(context, ex, DialogUtils.MessageType.None);
        }
    }

    /**
     * Writes each field in turn through a fresh store instance; if an error occurs, keys written
     * before it stay saved.
     */
    public void save(Context context) {
        try {
            EncryptedPreferences storage = new EncryptedPreferences(context, USER_PREFS_NAME);

            storage.set("cameraAutoClosePreview", cameraAutoClosePreview);
            storage.set("deviceName", deviceName);
            storage.set("matricolaSearchMode", matricolaSearchMode);
            storage.set("pref_messagio_id", messaggioId);

            storage.set("volumeSetting.volumeMode", volumeSettings.volumeMode);
            storage.set("volumeSetting.letturaSound", volumeSettings.letturaSound);
            storage.set("volumeSetting.disconnectedBluetoothSound", volumeSettings.disconnectedBluetoothSound);

            storage.set("maddalenaRadio", maddalenaRadio);
        } catch (Exception ex) {
            DialogUtils.showError(context, ex, DialogUtils.MessageType.None);
        }
    }
}
