/*
 * Legacy location source for API levels below 24, built on the fused location client plus the
 * older GpsStatus NMEA and status listeners. The fused callback caches the last fix and its
 * arrival time and forwards it to an optional LocationUpdateListener. NMEA sentences update the
 * cached PDOP text, and satellite counts come from the GpsStatus satellites marked as used in the
 * fix. The getters read the cache with the same seven-minute staleness rule and the same -1 or 0
 * defaults as the newer provider.
 */
package app.core;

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

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;
import it.fenletec.gea5.smat.R;

import com.google.common.primitives.Doubles;

public class GpsLocationProvider implements GpsStatus.NmeaListener, GpsStatus.Listener
{
    private FusedLocationProviderClient fusedClient;
	private LocationManager locationManager;
	private Location lastLocation;

	private final Context context;
	private long lastLocationTime;

	private int satelliteCount;
	private boolean active;
	private boolean gpsEnabled = false;

	protected String pdop;
	/**
	 * May be null; setListener replaces it, and it is called on every fused result.
	 */
	private LocationUpdateListener listener;
 
	
	
	public interface LocationUpdateListener
	{
		public void onLocation(Location location);
	}

	public GpsLocationProvider(final Context ctx, LocationUpdateListener listener)
	{
		context = ctx;
		this.listener = listener;
		// Updates are requested as soon as a context is present; otherwise start() is left
		// uncalled.
		if(context != null)
			start();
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

	private void updateSatelliteCount()
	{
		int ct = 0;

		// Counts only satellites with usedInFix, so visible but unused ones are excluded; e.g. 9
		// visible with 6 in the fix gives 6.
		for(GpsSatellite s : locationManager.getGpsStatus(null).getSatellites()) 
		{
			if(s.usedInFix()) 
			{
				ct++;
			}
		}
		satelliteCount = ct;
	}


    public double getAccuracy()
    {
        if(lastLocation == null)
    		return 0;

    	// A fix is served for under 420000 ms after it arrived; older fixes read as 0 here and as
    	// -1 for latitude and longitude.
    	if(System.currentTimeMillis() - lastLocationTime  < (7 * 60 * 1000))
    		return lastLocation.getAccuracy();
    	else
    		return 0;
    }

    public double getAltitude()
    {
        if(lastLocation == null)
    		return 0;

    	if(System.currentTimeMillis() - lastLocationTime  < (7 * 60 * 1000))
    		return lastLocation.getAltitude();
    	else
    		return 0;
    }

    public double getLatitude()
    {
        // A latitude of zero or below is reported as -1, the same as no fix.
        if(lastLocation == null || lastLocation.getLatitude() <= 0)
    		return -1;

    	if(System.currentTimeMillis() - lastLocationTime  < (7 * 60 * 1000))
    		return lastLocation.getLatitude();
    	else
    		return -1;
    }

    public double getLongitude()
    {
        if(lastLocation == null || lastLocation.getLongitude() <= 0)
    		return -1;

    	if(System.currentTimeMillis() - lastLocationTime  < (7 * 60 * 1000))
    		return lastLocation.getLongitude();
    	else
    		return -1;
    }

    public double getPdop()
    {
		try
		{
			if(pdop != null)
			    return Doubles.tryParse(pdop);
		}
		catch(Exception e) {}

		return -1;
	}

	/**
	 * Recounts from the current GpsStatus on each call rather than reading the cached field; after
	 * stop() locationManager is null, the resulting NullPointerException is caught, and 0 is
	 * returned.
	 */
	public int getSatelliteCount()
	{
		{
			int ct = 0;
			try
			{
				for(GpsSatellite s : locationManager.getGpsStatus(null).getSatellites()) 
				{
					if(s.usedInFix()) 
					{
						ct++;
					}
				}
			}
			catch(NullPointerException ex) {}
			return ct;
		}
	}


    public boolean isGpsEnabled()
    {
		LocationManager lm = locationManager != null ? locationManager : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean hasLocation() 
    {
    	return (lastLocation != null);
    }
    
    public boolean isActive() 
    {
    	return active;
    }

    private LocationCallback fusedCallback = new LocationCallback()
	{
		@Override
		public void onLocationResult(LocationResult locationResult)
		{
			lastLocation = locationResult.getLastLocation();
			lastLocationTime = System.currentTimeMillis();
			// The listener gets the same Location object that was cached, after the cache and
			// timestamp are updated.
			if(listener != null)
				listener.onLocation(lastLocation);
		}
	};

    public void start()
	{
		active = true;

		if(fusedClient == null)
			fusedClient = LocationServices.getFusedLocationProviderClient(context);

		GeaSystem geaSystem = CommonsDAO.getGeaSystem();

		// Interval and fastest interval both equal the configured update period in seconds times
		// 1000, with 10 s when no system record exists.
		LocationRequest locRequest = new LocationRequest();
		locRequest.setInterval((geaSystem != null ? geaSystem.intervallo_aggiornamento_gps : 10) * 1000);
		locRequest.setFastestInterval((geaSystem !=null ? geaSystem.intervallo_aggiornamento_gps : 10) * 1000);
		locRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		fusedClient.requestLocationUpdates(locRequest,fusedCallback, Looper.myLooper());

		// Skipped on repeated start() calls while a manager is held, so the NMEA and status
		// listeners are added only once until stop() clears it.
		if (locationManager == null)
		{
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			locationManager.addNmeaListener(this);
			locationManager.addGpsStatusListener(this);
			updateSatelliteCount();
		}
	}
	public void setListener(LocationUpdateListener listener)
	{

		this.listener = listener;
	}


	@Override
	public void onNmeaReceived(long timestamp, String nmea)
	{
		if(StringUtils.isBlank(nmea)) return;


		// field 15 of a $GPGSA sentence holds the PDOP
		String[] tokens = nmea.split(",");
		// Only $GPGSA is matched; with fewer than 16 tokens or a blank field, the previous PDOP
		// stays.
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

	public void stop()
	{
		active = false;

		// fusedClient exists only after start(), which stop() relies on.
		fusedClient.removeLocationUpdates(fusedCallback);

		if(locationManager != null)
		{
			try
			{
				locationManager.removeNmeaListener(this);
				locationManager.removeGpsStatusListener(this);
				// Clearing the field makes the next start() add both listeners again and makes
				// getSatelliteCount return 0.
				locationManager = null;
			}
			catch(Exception ex) {ex.printStackTrace();}
		}
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		updateSatelliteCount();
	}
}
