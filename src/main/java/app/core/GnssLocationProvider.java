/*
 * Supplies location, accuracy, altitude, PDOP and satellite count on API 24 and up from three
 * sources that run side by side. A fused location client's callback stores the last fix and its
 * arrival time, an NMEA listener keeps the latest PDOP text from GPGSA sentences, and a GnssStatus
 * callback records the satellite count. The location getters only read these cached fields and
 * treat a fix older than seven minutes as missing. start() registers the sources, while stop()
 * removes them and drops locationManager, so a later start() rebuilds the manager and registers
 * again.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.smat.R;

import com.google.common.primitives.Doubles;

public class GnssLocationProvider extends GnssStatus.Callback implements LocationListener
{
	private FusedLocationProviderClient fusedClient;
	private Context context;
	private Location lastLocation;
	private long lastLocationTime;
	/**
	 * Total satellites in the last GnssStatus report, not only those used in the fix.
	 */
	private int satelliteCount;
	LocationManager locationManager;

	private boolean requested;
	private boolean gpsEnabled = false;
	private String bestProvider;
	/**
	 * Set once the constructor has registered the status callback, so that a start() after stop()
	 * knows to register it and the location updates again.
	 */
	private boolean statusRegistered;

	protected String pdop;
 
	public interface LocationCallback
	{
	}

	@SuppressLint("MissingPermission")
	public GnssLocationProvider(Context ctx)
	{
		context = ctx;
		// start() runs before locationManager is assigned below, so it creates a manager and adds
		// the NMEA listener. It skips the status registration because statusRegistered is still
		// false, and the constructor then fetches the manager and does that registration itself.
		if(context != null)
			start();

		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		Criteria cr = new Criteria();
		cr.setAccuracy(Criteria.ACCURACY_FINE);

		// With enabledOnly true, only enabled providers are chosen; the result is null when none
		// fits, and then no LocationManager updates are requested.
		bestProvider = locationManager.getBestProvider(cr,true);
		locationManager.registerGnssStatusCallback(this);
		statusRegistered = true;
		if(bestProvider != null)
			locationManager.requestLocationUpdates(bestProvider,1000, 0, this);
	}


	public static void showGpsDisabledDialog(final Context context)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(R.string.map_gps_disabled_title);
		dialogBuilder.setMessage(R.string.map_gps_disabled_text);
		dialogBuilder.setPositiveButton(R.string.map_gps_open_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}

	public static void showGpsPrompt(final Context context, final String title, String text)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(text);
		dialogBuilder.setPositiveButton(R.string.map_gps_open_settings, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				context.startActivity(intent);
			}
		});
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}

    public double getAccuracy()
    {
        if(lastLocation == null)
    		return 0;

    	// A fix is valid for 420000 ms (7 minutes): a fix stored at time t is returned up to t +
    	// 419999 ms, after which 0 is returned as if no fix existed.
    	if(System.currentTimeMillis() - lastLocationTime < (7 * 60 * 1000))
    		return lastLocation.getAccuracy();
    	else
    		return 0;
    }

    public double getAltitude()
    {
        if(lastLocation == null)
    		return 0;

    	if(System.currentTimeMillis() - lastLocationTime < (7 * 60 * 1000))
    		return lastLocation.getAltitude();
    	else
    		return 0;
    }

    public double getLatitude()
    {
        // A latitude of zero or below yields -1, the same value as a missing or stale fix;
        // longitude below follows the same rule.
        if(lastLocation == null || lastLocation.getLatitude() <= 0)
    		return -1;

    	if(System.currentTimeMillis() - lastLocationTime < (7 * 60 * 1000))
    		return lastLocation.getLatitude();
    	else
    		return -1;
    }

    public double getLongitude()
    {
        if(lastLocation == null || lastLocation.getLongitude() <= 0)
    		return -1;

    	if(System.currentTimeMillis() - lastLocationTime < (7 * 60 * 1000))
    		return lastLocation.getLongitude();
    	else
    		return -1;
    }

    public double getPdop()
    {
		try
		{
			// Doubles.tryParse returns null for text it cannot parse; unboxing that null throws,
			// the catch swallows it and -1 is returned, while "1.8" gives 1.8.
			if(pdop != null)
			    return Doubles.tryParse(pdop);
		}
		catch(Exception e) {}

		return -1;
	}

	public int getSatelliteCount()
	{
		return satelliteCount;
	}


    public boolean isGpsEnabled()
    {
		// Falls back to a fresh system service lookup after stop() has cleared the field.
		LocationManager lm = locationManager != null ? locationManager : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocation() 
    {
    	return (lastLocation != null);
    }
    
    public boolean isActive() 
    {
    	return requested;
    }

    private com.google.android.gms.location.LocationCallback fusedCallback = new com.google.android.gms.location.LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			// This is the only place a fix is stored; onLocationChanged from the LocationManager
			// updates is empty, so those updates never change lastLocation.
			lastLocation = locationResult.getLastLocation();
			lastLocationTime = System.currentTimeMillis();
		}
	};

    @SuppressLint("MissingPermission")
	public void start()
	{
		requested = true;

		if(fusedClient == null)
			fusedClient = LocationServices.getFusedLocationProviderClient(context);

		GeaSystem geaSystem = CommonsDAO.getGeaSystem();

		LocationRequest locRequest = LocationRequest.create();
		// The interval comes from the stored system setting in seconds and defaults to 10, so 10
		// becomes 10000 ms; interval and fastest interval are equal.
		locRequest.setInterval((geaSystem != null ? geaSystem.intervallo_aggiornamento_gps : 10) * 1000);
		locRequest.setFastestInterval((geaSystem !=null ? geaSystem.intervallo_aggiornamento_gps : 10) * 1000);
		locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Results are delivered on the looper of the thread that calls start().
		fusedClient.requestLocationUpdates(locRequest,fusedCallback, Looper.myLooper());

		if (locationManager == null)
		{
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			if (Build.VERSION.SDK_INT >= 30)
				locationManager.addNmeaListener(context.getMainExecutor(), nmeaListener);
			else
				locationManager.addNmeaListener(nmeaListener);

			// This is true only on a restart after stop(), since the constructor sets it after its
			// own start() call.
			if (statusRegistered)
			{
				locationManager.registerGnssStatusCallback(this);
				if (bestProvider != null)
					locationManager.requestLocationUpdates(bestProvider,1000, 0, this);
			}
		}
	}

	public void stop()
	{
		requested = false;

		// fusedClient is created in start(), so stop() relies on start() having run.
		fusedClient.removeLocationUpdates(fusedCallback);

		if(locationManager != null)
		{
			try
			{
				locationManager.removeNmeaListener(nmeaListener);
				locationManager.unregisterGnssStatusCallback(this);
				locationManager.removeUpdates(this);
				locationManager = null;
			}
			catch(Exception ex) {ex.printStackTrace();}
		}
	}


	@Override
	public void onProviderEnabled(String p1)
	{
	}

	@Override
	public void onProviderDisabled(String p1)
	{
	}

	@Override
	public void onStatusChanged(String p1, int p2, Bundle p3)
	{
	}

	@Override
	public void onLocationChanged(Location l) {
	}

	private OnNmeaMessageListener nmeaListener = new OnNmeaMessageListener()
	{
		@Override
		public void onNmeaMessage(String message, long timestamp)
		{
			if(StringUtils.isBlank(message)) return;


			// field 15 of a $GPGSA sentence holds the PDOP
			String[] tokens = message.split(",");
			// Only the exact $GPGSA talker matches; the length check guards tokens[15], and a
			// blank field keeps the previous PDOP.
			if(tokens[0].equalsIgnoreCase("$GPGSA"))
			{
				if(tokens.length > 15)
				{
					if(!StringUtils.isBlank(tokens[15]))
					{
						pdop = tokens[15];
					}
				}
			}
		}
	};

	@Override
	public void onSatelliteStatusChanged(GnssStatus status)
	{
		super.onSatelliteStatusChanged(status);
		satelliteCount = status.getSatelliteCount();
	}
}
