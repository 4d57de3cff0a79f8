/*
 * Picks one location backend by Android release and forwards every call to it: GPSHelperNewAPI
 * from API 24 (Nougat) upward, GPSHelperOldAPI below. Only the chosen delegate is constructed and
 * the other field stays null, so every method must repeat the same version check as the
 * constructor. The listener is handed to the delegate at construction and through setParent, and
 * each reading comes straight from the delegate.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;

public class GPSHelper {
    private boolean isRegisteredForUpdates;
    private final Context context;
    private Location location;
    private long locationTime;
    private LocationManager locationManager;
    private boolean isGPSEnabled = false;

    private GPSHelperOldAPI.IGPSHelper parent;

    private int satellitesCount;
    private GPSHelperOldAPI gpsHelperOldAPI;
    private FusedLocationProviderClient locationClient;
    protected String latestPdop;
    private GPSHelperNewAPI gpsHelperNewAPI;

    /**
     * A null context still builds the delegate but skips registration here, so registerForUpdates
     * has to be called later.
     */
    public GPSHelper(Context context, GPSHelperOldAPI.IGPSHelper iGPSHelper) {
        this.context = context;
        parent = iGPSHelper;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gpsHelperNewAPI = new GPSHelperNewAPI(context);
        } else {
            gpsHelperOldAPI = new GPSHelperOldAPI(context, iGPSHelper);
        }
        if (context != null) {
            // Below Nougat the GPSHelperOldAPI constructor has already registered, so fused
            // updates are requested a second time with the same callback. Its NMEA and status
            // listeners are still added once, because that step runs only while its manager is
            // null.
            registerForUpdates();
        }
    }

    public boolean isRegisteredForUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.isRegisteredForUpdates();
        } else {
            return gpsHelperOldAPI.isRegisteredForUpdates();
        }
    }

    public int getSatellitesCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getSatellitesCount();
        } else {
            return gpsHelperOldAPI.getSatellitesCount();
        }
    }

    public boolean hasGPSProviderEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.hasGPSProviderEnabled();
        } else {
            return gpsHelperOldAPI.hasGPSProviderEnabled();
        }
    }

    /**
     * Mostra un messaggio di impostazione GPS
     */
    public static void showSettingAlert(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GPSHelperNewAPI.showSettingAlert(ctx);
        } else {
            GPSHelperOldAPI.showSettingAlert(ctx);
        }
    }

    public static void showSettingAlert(Context ctx, String title, String msg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GPSHelperNewAPI.showSettingAlert(ctx, title, msg);
        } else {
            GPSHelperOldAPI.showSettingAlert(ctx, title, msg);
        }
    }

    /**
     * The local field is not read by any method here; what takes effect is the copy passed to the
     * delegate.
     */
    public void setParent(GPSHelperOldAPI.IGPSHelper parent) {
        this.parent = parent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gpsHelperNewAPI.setParent(parent);
        } else {
            gpsHelperOldAPI.setParent(parent);
        }
    }

    /**
     * Request location updates
     */
    public void registerForUpdates() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gpsHelperNewAPI.registerForUpdates();
        } else {
            gpsHelperOldAPI.registerForUpdates();
        }
    }

    /**
     * Remove updates from fused location
     */
    public void unregisterForUpdates() {
        // Below Nougat, unregistering before any registration throws, because GPSHelperOldAPI
        // creates its location client only in registerForUpdates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gpsHelperNewAPI.unregisterForUpdates();
        } else {
            gpsHelperOldAPI.unregisterForUpdates();
        }
    }

    public boolean hasLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.hasLocation();
        } else {
            return gpsHelperOldAPI.hasLocation();
        }
    }

    /**
     * Below Nougat this gives -1 when there is no fix or the last one arrived more than 420000 ms
     * (seven minutes) ago; getLongitude does the same, while getAltitude and getAccuracy fall back
     * to 0.
     */
    public double getLatitude() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getLatitude();
        } else {
            return gpsHelperOldAPI.getLatitude();
        }
    }

    public double getLongitude() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getLongitude();
        } else {
            return gpsHelperOldAPI.getLongitude();
        }
    }

    /**
     * Below Nougat this is the fix's own timestamp, not when it was received, and it skips the
     * seven-minute staleness check.
     */
    public long getLocationTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getLocationTime();
        } else {
            return gpsHelperOldAPI.getLocationTime();
        }
    }

    public double getAltitude() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getAltitude();
        } else {
            return gpsHelperOldAPI.getAltitude();
        }
    }

    public double getAccuracy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getAccuracy();
        } else {
            return gpsHelperOldAPI.getAccuracy();
        }
    }

    /**
     * Below Nougat this parses the latest PDOP taken from NMEA GSA sentences, giving -1 when none
     * has arrived or it cannot be parsed.
     */
    public double getPdop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return gpsHelperNewAPI.getPdop();
        } else {
            return gpsHelperOldAPI.getPdop();
        }
    }

}
