/*
 * Checks WifiInfo's static helpers against wifi state set through Robolectric's ShadowWifiManager:
 * the broadcast address built from the DHCP address and netmask, and the wifi IP read from the
 * connection info.
 */
package com.ralteto.NetworkMgr.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class WifiInfoTest {
	private Context m_context;
	private ShadowWifiManager m_wifi;

	@Before
	public void setUp() {
		m_context = RuntimeEnvironment.getApplication();
		m_wifi = shadowOf((WifiManager) m_context.getSystemService(Context.WIFI_SERVICE));
	}

	/** DhcpInfo and WifiInfo keep the first octet in the low byte. */
	private static int lowByteFirst(String dotted) throws Exception {
		return Integer.reverseBytes(ByteBuffer.wrap(InetAddress.getByName(dotted).getAddress()).getInt());
	}

	/**
	 * Replaces the connection info, so each call overrides the address the previous one set.
	 */
	private void setWifiAddress(String dotted) throws Exception {
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(dotted));
		m_wifi.setConnectionInfo(info);
	}

	@Test
	public void broadcastAddressKeepsTheNetworkAndSetsTheHostBits() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = lowByteFirst("10.0.5.7");
		dhcp.netmask = lowByteFirst("255.255.252.0");
		m_wifi.setDhcpInfo(dhcp);
		assertEquals("10.0.7.255", WifiInfo.getWifiBroadcastAddress(m_context).getHostAddress());

		m_wifi.setDhcpInfo(null);
		// With no DHCP info there is no broadcast address.
		assertNull(WifiInfo.getWifiBroadcastAddress(m_context));
	}

	@Test
	public void wifiIpIsGivenOnlyWhenAnInterfaceHoldsIt() throws Exception {
		setWifiAddress("127.0.0.1");
		assertEquals("127.0.0.1", WifiInfo.getWifiIp(m_context));
		// The all-zero address counts as no wifi IP.
		setWifiAddress("0.0.0.0");
		assertNull(WifiInfo.getWifiIp(m_context));
	}
}
