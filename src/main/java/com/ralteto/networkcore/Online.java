/*
 * Two static checks that query system services on every call and keep no state; each returns false
 * instead of failing when a service or its info is missing.
 */
package com.ralteto.networkcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/*
 * Tells whether the device has a network connection, and whether it is on wifi.
 * */
public class Online {

	/** true when a data connection is up */
	public static boolean isOnline(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			return false;
		NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** true when wifi is on and the device has an address on it */
	public static boolean HaveWifi(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// An IP of 0 means no address is assigned, so wifi that is enabled but not yet connected
		// counts as absent.
		return wifi != null && wifi.isWifiEnabled() && wifi.getConnectionInfo() != null
				&& wifi.getConnectionInfo().getIpAddress() != 0;
	}
}
