/*
 * Picks one of two location back ends by API level and forwards its calls to it:
 * GnssLocationProvider on API 24 and up, GpsLocationProvider below. Only the provider matching the
 * running API level is constructed. Each forwarding method repeats the same SDK_INT test, so the
 * unused field stays null and is not touched. The static dialog helpers dispatch the same way, and
 * location reads return whatever the chosen provider last cached from its own callbacks.
 */
package app.core;

import android.content.Context;
import android.os.Build;

public class BluetoothSession
{
	private final Context context;
	private GnssLocationProvider gnssProvider;
	private GpsLocationProvider legacyProvider;
	private GpsLocationProvider.LocationUpdateListener listener;

	private boolean active = false;

	public BluetoothSession(Context context, GpsLocationProvider.LocationUpdateListener listener)
	{
		this.context = context;
		this.listener = listener;
		// The update listener reaches only the legacy provider; GnssLocationProvider is built
		// without it, so on API 24 and up this session produces no onLocation callbacks.
		if(Build.VERSION.SDK_INT >= 24) 
			gnssProvider = new GnssLocationProvider(context);
		else 
			legacyProvider = new GpsLocationProvider(context, listener);
		// Updates are requested here only when a context is present.
		if(context != null) 
			start();
	}

	public static void showGpsDisabledDialog(Context context)
	{
		if(Build.VERSION.SDK_INT >= 24)
			GnssLocationProvider.showGpsDisabledDialog(context);
		else
			GpsLocationProvider.showGpsDisabledDialog(context);
	}

	public static void showGpsPrompt(Context context, String title, String text)
	{
		if(Build.VERSION.SDK_INT >= 24)
			GnssLocationProvider.showGpsPrompt(context, title, text);
		else 
			GpsLocationProvider.showGpsPrompt(context, title, text);
	}

	public double getAccuracy()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getAccuracy();
		else 
			return legacyProvider.getAccuracy();
	}

	public double getAltitude()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getAltitude();
		else 
			return legacyProvider.getAltitude();
	}

	public double getLatitude()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getLatitude();
		else 
			return legacyProvider.getLatitude();
	}

	public double getLongitude()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getLongitude();
		else 
			return legacyProvider.getLongitude();
	}

	public double getPdop()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getPdop();
		else 
			return legacyProvider.getPdop();
	}

	public int getSatelliteCount()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.getSatelliteCount();
		else 
			return legacyProvider.getSatelliteCount();
	}

	public boolean isGpsEnabled()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.isGpsEnabled();
		else 
			return legacyProvider.isGpsEnabled();
	}

	public boolean hasLocation()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.hasLocation();
		else 
			return legacyProvider.hasLocation();
	}

	public boolean isActive()
	{
		if(Build.VERSION.SDK_INT >= 24)
			return gnssProvider.isActive();
		else 
			return legacyProvider.isActive();
	}

	public void start()
	{
		if(Build.VERSION.SDK_INT >= 24) 
			gnssProvider.start();
		else 
			legacyProvider.start();
	}
	/**
	 * Has no effect on API 24 and up, matching the constructor, where only the legacy provider
	 * takes a listener.
	 */
	public void setListener(GpsLocationProvider.LocationUpdateListener listener)
	{
		if(Build.VERSION.SDK_INT < 24)
			legacyProvider.setListener(listener);
	}



	public void stop()
	{
		if(Build.VERSION.SDK_INT >= 24) 
			gnssProvider.stop();
		else 
			legacyProvider.stop();
	}

}
