/*
 * Checks Online's two predicates against Robolectric's shadow ConnectivityManager and WifiManager.
 * isOnline follows whether the active network is connected, and HaveWifi needs wifi enabled and a
 * connection address other than 0.0.0.0. Each case changes one thing from the case before, and the
 * last one changes the address on the WifiInfo already handed to the shadow, without handing it
 * over again.
 */
package com.ralteto.networkcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class OnlineTest {

	@Test
	public void onlineFollowsTheActiveNetworkAndWifiNeedsAnAddress() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A mobile network counts too: isOnline does not ask for wifi.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Online.isOnline(context));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(Online.isOnline(context));
		// No active network at all gives false rather than an exception.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(Online.isOnline(context));

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		assertTrue(Online.HaveWifi(context));
		wifi.setWifiEnabled(false);
		assertFalse(Online.HaveWifi(context));
		wifi.setWifiEnabled(true);
		shadowOf(info).setInetAddress(InetAddress.getByName("0.0.0.0"));
		assertFalse(Online.HaveWifi(context));
	}
}
