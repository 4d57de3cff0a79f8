package app.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.prefs.EncryptedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Resolves one UUID per process and keeps it in a static field. Every instance returns that same
 * value, whatever context is passed later.
 */
public class DeviceId {
    protected static UUID deviceUuid;

    /**
     * The constructor is used as a singleton pattern
     *
     * @param context Context This is the application's context
     */
    public DeviceId(Context context) {
        // Checked again inside the lock so that two threads constructing at once compute and store
        // the id only once.
        if (deviceUuid == null) {
            synchronized (DeviceId.class) {
                if (deviceUuid == null) {
                    final EncryptedPreferences prefs = new EncryptedPreferences(context, "device_id_crypt");
                    final String id = prefs.getString(PREFS_DEVICE_ID, "");
                    // A stored value that is not a valid UUID string makes UUID.fromString throw
                    // IllegalArgumentException.
                    if (id != null && !id.isEmpty()) {
                        // Use the ids previously computed and stored in the prefs file
                        deviceUuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        // Use the Android ID unless it's broken, in which case fallback on deviceId,
                        // unless it's not available, then fallback on a random number which we store
                        // to a prefs file
                        try {
                            // The one Android ID value named here is handled the same way as a
                            // missing one.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else {
                                if (isEmulator()) {
                                    deviceUuid = UUID.nameUUIDFromBytes("TEST_EMULATOR".getBytes("utf8"));
                                } else {
                                    final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                    // A random UUID stays the same across runs only because it is
                                    // written to the prefs below.
                                    deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            // Java platforms must support UTF-8, so this branch is not expected to
                            // run.
                            throw new RuntimeException(e);
                        }
                        // Write the value out to the prefs file
                        prefs.putString(PREFS_DEVICE_ID, deviceUuid.toString());
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid(){
        return deviceUuid;
    }

    /**
     * Check whether app is running in an emulator.
     *
     * @return true if this is running on an emulator
     */
    public boolean isEmulator(){
        // Only the exact product names "google_sdk" and "sdk" count as an emulator.
        return "google_sdk".equals( Build.PRODUCT) || "sdk".equals(Build. PRODUCT);
    }

    private static final String PREFS_DEVICE_ID = "device_id";

}
