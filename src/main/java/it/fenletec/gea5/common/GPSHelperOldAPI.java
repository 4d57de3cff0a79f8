/*
 * Tracks the device position on releases before Nougat by combining two sources. Fused location
 * updates supply the fix and the time it was received, while LocationManager NMEA and GPS status
 * listeners supply PDOP and satellite counts. registerForUpdates starts both and
 * unregisterForUpdates stops both and clears the manager, so the pair can be repeated. Getters
 * treat a fix received more than seven minutes ago as absent, and the parent is told of each new
 * fix on the looper of the registering thread.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.common.primitives.Doubles;

import it.fenletec.gea5.R;
import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

/**
 * Classe utilizzata per istanziare un GPS consumer che notifica gli aggiornamenti della posizione
 */
public class GPSHelperOldAPI implements GpsStatus.NmeaListener, GpsStatus.Listener {

    /**
     * Tutti i client che usano questa classe devono implementare questa interfaccia per inviare
     * le notifiche di aggiornamento della posizione.
     */
    public interface IGPSHelper{
        void OnLocationChanged(Location location);
    }

    private final Context context;
    private Location location;
    /**
     * Wall-clock time at which the fix was delivered, used only for the seven-minute staleness
     * check.
     */
    private long locationTime;
    private LocationManager locationManager;
    private boolean isGPSEnabled = false;

    private IGPSHelper parent;

    private int satellitesCount;
    private FusedLocationProviderClient locationClient;
    private boolean isRegisteredForUpdates;
    /**
     * Raw PDOP text from the last GPGSA sentence that carried one; it is parsed only when getPdop
     * is called.
     */
    protected String latestPdop;

    public GPSHelperOldAPI(Context context, IGPSHelper iGPSHelper) {
        this.context = context;
        parent = iGPSHelper;
        if (context != null) {
            registerForUpdates();
        }
    }

    public boolean isRegisteredForUpdates(){
        return isRegisteredForUpdates;
    }

    public int getSatellitesCount() {
        // Counts satellites used in the fix straight from the manager instead of returning
        // satellitesCount. With no manager, before registration or after unregistering, the
        // NullPointerException is swallowed and 0 is returned.
        int sats = 0;
        try {
            for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
                if (sat.usedInFix())
                    sats++;
            }
        }catch (NullPointerException ignored){
        }
        return sats;
    }

    /**
     * Uses the existing manager or a fresh one without storing it, so a later registerForUpdates
     * still adds the listeners.
     */
    public boolean hasGPSProviderEnabled() {
        // getting GPS status
        LocationManager manager = locationManager;
        if(manager ==null)
            manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Mostra un messaggio di impostazione GPS
     */
    public static void showSettingAlert(Context ctx) {
        // Back and outside touches cannot dismiss the dialog, and its only button opens the system
        // location settings.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        alertDialog.setTitle(R.string.map_gps_disabled_title);
        alertDialog.setMessage(R.string.map_gps_disabled_text);

        alertDialog.setPositiveButton(R.string.map_gps_open_settings,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ctx.startActivity(intent);
                    }
                });

        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    public static void showSettingAlert(Context ctx, String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);

        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton(R.string.map_gps_open_settings,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ctx.startActivity(intent);
                    }
                });

        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    public void setParent(IGPSHelper parent) {
        this.parent = parent;
    }

    /**
     * Request location updates
     */
    public void registerForUpdates(){
        // Set before the request. Calling this twice re-requests fused updates with the same
        // callback.
        isRegisteredForUpdates = true;
        if(locationClient ==null)
            locationClient = LocationServices.getFusedLocationProviderClient(context);

        GeaSystem geaSystem = CommonsDAO.getGeaSystem();

        LocationRequest locationRequest = new LocationRequest();
        // The stored setting is in seconds and is turned into milliseconds; with no settings row
        // it is 10 * 1000 = 10000 ms. The fastest interval equals it, so updates never come more
        // often.
        locationRequest.setInterval((geaSystem != null ? geaSystem.intervallo_aggiornamento_gps: 10)*1000);
        locationRequest.setFastestInterval((geaSystem != null ? geaSystem.intervallo_aggiornamento_gps: 10)*1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Callbacks, and so the parent notifications, run on the looper of the thread that calls
        // this.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        // Listeners are added only while no manager is held. unregisterForUpdates resets it to
        // null, so each register after an unregister adds them exactly once again.
        if(locationManager==null) {

            // getting GPS status
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Registra questa classe come nmea listener
            locationManager.addNmeaListener(this);

            // Registra un statusListener per l'aggiornamento dello stato del GPS (utilizzato per aggiornare il satellitesCount)
            locationManager.addGpsStatusListener(this);

            // Aggiorna subito il satellitesCount
            updateSatellitesCount();
        }
    }

    /**
     * Remove updates from fused location
     */
    public void unregisterForUpdates() {
        isRegisteredForUpdates=false;
        // Requires an earlier registerForUpdates, since locationClient is created only there.
        locationClient.removeLocationUpdates(locationCallback);

        // Rimuove le nmea updates (@PDOP)
        if (locationManager != null) {
            try {
                locationManager.removeNmeaListener(this);
                locationManager.removeGpsStatusListener(this);
                // Clearing the manager makes the next registerForUpdates re-add the listeners and
                // makes getSatellitesCount return 0. If removal throws, the manager is kept and
                // the error is only printed.
                locationManager = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback used to execute action when a location update is triggered
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // The fix and its receipt time are stored before the parent is notified, so getters
            // called from OnLocationChanged already see the new fix.
            location = locationResult.getLastLocation();
            locationTime = System.currentTimeMillis();

            if (parent != null) {
                parent.OnLocationChanged(location);
            }

        }
    };

    public boolean hasLocation() {
        return location != null;
    }

    public double getLatitude() {
        // 420000 ms is seven minutes: a fix received at time t is returned until t + 419999 ms,
        // then -1 as if there were none.
        if (location != null && (System.currentTimeMillis() - locationTime < 420000)) {
            return location.getLatitude();
        }

        return -1;
    }

    public double getLongitude() {
        if (location != null && (System.currentTimeMillis() - locationTime < 420000)) {
            return location.getLongitude();
        }

        return -1;
    }

    public long getLocationTime() {
        return location != null ? location.getTime(): -1;
    }

    public double getAltitude() {
        if (location != null && (System.currentTimeMillis() - locationTime < 420000)) {
            return location.getAltitude();
        }

        // Altitude and accuracy fall back to 0, not -1, when there is no recent fix.
        return 0;
    }

    public double getAccuracy() {
        if (location != null && (System.currentTimeMillis() - locationTime < 420000)) {
            return location.getAccuracy();
        }

        return 0;
    }

    public double getPdop() {
        if (latestPdop != null) {
            try{
                String val = latestPdop;
                // tryParse returns null for text that is not a number, and unboxing that null
                // throws, which the catch turns into -1; "1.8" gives 1.8.
                return Doubles.tryParse(val);
            } catch (Exception ignored){
                // do nothing
            }
        }

        return -1;
    }

    @Override
    public void onNmeaReceived(long l, String s) {
        if (JavaHelper.isNullOrEmpty(s))
            return;

        String[] tok = s.split(",");
        String temp;

        // Only sentences whose first field is $GPGSA, in any case, are read; in an NMEA 0183 GSA
        // sentence the field at index 15 is PDOP. split drops trailing empty fields, so a sentence
        // cut short before that field has too few tokens and is skipped.
        if (tok[0].equalsIgnoreCase("$GPGSA") && tok.length > 15) {
            temp = tok[15];
            if (!JavaHelper.isNullOrEmpty(temp)) {
                // An empty field keeps the previous value, so PDOP may be older than the current
                // fix.
                latestPdop = temp;

            }
        }
    }

    @Override
    public void onGpsStatusChanged(int i) {
        updateSatellitesCount();
    }

    /**
     * Aggiorna la variabile satellitesCount con il nuovo numero di satelliti.
     */
    private void updateSatellitesCount(){
        // There is no null check: this runs only while locationManager is set, from
        // registerForUpdates right after the manager is obtained and from the status listener,
        // which is removed before the manager is cleared.
        int count = 0;
        for (GpsSatellite sat : locationManager.getGpsStatus(null).getSatellites()) {
            if (sat.usedInFix()) {
                count++;
            }
        }
        satellitesCount = count;
    }
}
