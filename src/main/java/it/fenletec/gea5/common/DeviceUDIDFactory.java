/*
 * Derives one UUID for the device and keeps it in a static field shared by every instance, so only
 * the first construction in a process does any work. getDeviceUuid returns null until that first
 * construction. The first construction reads the value saved in the device_id_crypt preferences.
 * If there is none, it builds one from the Android ID, a fixed emulator name, the telephony device
 * ID or, last, a random UUID, and saves it so later launches reuse it.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import it.fenletec.gea5.utils.SharedPreferencesStorage;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceUDIDFactory {


    protected static UUID uuid;
    protected static final String PREFS_FILE = "device_id_crypt";
    protected static final String PREFS_DEVICE_ID = "device_id";

    public DeviceUDIDFactory(Context context) {
        if (uuid == null) {
            // uuid is checked again inside the class lock, so two threads constructing at once
            // compute and save only one value.
            synchronized (DeviceUDIDFactory.class) {
                if (uuid == null) {
                    SharedPreferencesStorage prefs = new SharedPreferencesStorage(context, PREFS_FILE);
                    // The empty default marks a first run. A stored value that is not a valid UUID
                    // string makes UUID.fromString throw IllegalArgumentException.
                    final String id = prefs.get(PREFS_DEVICE_ID, "");
                    if (id != null && !id.isEmpty()) {
                        // Use the ids previously computed and stored in the prefs file
                        uuid = UUID.fromString(id);
                    } else {
                        final String androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                        // Use the Android ID unless it's broken; otherwise use a fixed id on an emulator,
                        // else the IMEI, else a random UUID
                        try {
                            // nameUUIDFromBytes is deterministic, so the same Android ID always
                            // yields the same UUID. The one literal value listed here is handled
                            // like a missing ID.
                            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            } else if (isEmulator()) {
                                uuid = UUID.nameUUIDFromBytes("TEST_EMULATOR".getBytes("utf8"));
                            } else  {
                                final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                                // Only the random fallback would change if recomputed; saving it
                                // below keeps it stable across launches.
                                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                            }
                        } catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }
                        // Write the value out to the prefs file
                        prefs.set(PREFS_DEVICE_ID, uuid.toString());
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

    /**
     * True only when Build.PRODUCT is exactly google_sdk or sdk.
     */
    public boolean isEmulator() {
        return ("google_sdk".equals(Build.PRODUCT) ||
                "sdk".equals(Build.PRODUCT));
    }

}
