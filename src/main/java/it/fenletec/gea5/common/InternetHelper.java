/*
 * Reports whether a mobile or Wi-Fi network is connected by scanning every network
 * ConnectivityManager lists. Other network types are ignored, and false comes back when the
 * service or the list is missing.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetHelper {

    private Context context;

    public InternetHelper(Context context) {
        this.context = context;
    }

    public boolean isAccessToInternet() {
        boolean result = false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] netInfos = cm.getAllNetworkInfo();
            if (netInfos != null) {
                for (NetworkInfo ni : netInfos) {
                    // result is only ever set to true, so one connected network of either type is
                    // enough.
                    if ((ni.getType() == ConnectivityManager.TYPE_MOBILE)
                            ||(ni.getType() == ConnectivityManager.TYPE_WIFI))
                        if (ni.getState()== NetworkInfo.State.CONNECTED)
                            result = true;
                }
            }
        }
        return result;
    }
}
