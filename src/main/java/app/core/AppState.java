/*
 * Keeps process-wide state in static fields that any code reads and replaces directly. The static
 * block runs once when the class loads, after the field initializers, so VolumeSettings already
 * exists when it is linked into UserSettings. Device, operator, UUID and GPS session stay null
 * until loadAppContext runs, and it falls back to empty entities when none are stored.
 */
package app.core;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import it.fenletec.gea5.activities.main.FirebaseSettings;
import it.fenletec.gea5.common.StorageEngine;
import it.fenletec.gea5.common.reading.ReadingFilters;
import it.fenletec.gea5.config.user.UserSettings;
import it.fenletec.gea5.config.user.VolumeSettings;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.Dispositivo;
import it.fenletec.gea5.db.entities.Letturista;

import org.apache.commons.net.ftp.FTPClient;

public class AppState {

    /**
     * Each field shares its type's name; in an expression such as UserSettings.load, the simple
     * name means the field, so these are instance calls.
     */
    public static StorageEngine StorageEngine = new StorageEngine();
    public static UserSettings UserSettings = new UserSettings();
    public static VolumeSettings VolumeSettings = new VolumeSettings();
    public static FirebaseSettings FirebaseSettings = new FirebaseSettings();
    public static ReadingFilters Filters;
    public static ReadingFilters OldFilters;

    public static Dispositivo Dispositivo;
    public static Letturista Letturista;
    public static String DeviceUUID;
    public static BluetoothSession gpsHelper;
    public static LatLng lastManualCoordinates;
    public static FTPClient client;

    public static Context mainActivity;

    public static void loadUserSettings(Context context){
        UserSettings.load(context);
    }

    public static void loadAppContext(Context context) {
        // Resolved first because the device record is looked up by this UUID.
        DeviceUUID = new DeviceId(context).getDeviceUuid().toString();
        UserSettings.load(context);

        Dispositivo = CommonsDAO.getDispositivoById(DeviceUUID);
        if (Dispositivo == null) Dispositivo = new Dispositivo();
        Letturista = CommonsDAO.getLetturista();
        if (Letturista == null) Letturista = new Letturista();

        gpsHelper = new BluetoothSession(context, null);

        FirebaseSettings.load(context);
    }

    static {
        UserSettings.volumeSettings = VolumeSettings;

        Filters = new ReadingFilters();
        Filters.clearAll();

        OldFilters = new ReadingFilters();
        OldFilters.clearAll();
    }
}
