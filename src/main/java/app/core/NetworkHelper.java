/*
 * Reports whether any mobile or Wi-Fi network is in the CONNECTED state, using the connectivity
 * service of the stored context.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper
{
	private Context context;
	
	public NetworkHelper(Context context)
	{
		this.context = context;
	}
	
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null)
		{
			NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
			if (networkInfos != null) {
				for( NetworkInfo ni : networkInfos)
				{
					// Other network types, such as Ethernet, are ignored; the first connected
					// mobile or Wi-Fi entry ends the scan.
					switch(ni.getType())
					{
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_WIFI:
						if (ni.getState() == NetworkInfo.State.CONNECTED)
							return true;
					}
				}
			}
		}

        return false;
	}
}
