/*
 * Shared setup for tests that start real activities. Before each test it starts the StandIn
 * servers and fakes a connected loopback Wi-Fi through Robolectric shadows; after each test it
 * shuts down the app's network core and stops the servers. Subclasses start screens with startHome
 * or startConnected, click popup rows by their text, and use waitFor to idle the main looper until
 * a condition holds.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;

import com.ralteto.android.spotimote.StateMgr.ActivityState;
import com.ralteto.networkcore.NetworkCoreShutdown;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.DesktopServer;
import standin.StandIn;

/**
 * Runs the app as Android would (its Application, then its activities from intents) on a Wi-Fi
 * connection on loopback, against the stand-in servers of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final int SERVER_PORT = 5117;
	public static final int WEB_PORT = 80;

	protected StandIn m_standIn;
	protected DesktopServer m_desktop;
	protected Spotimote m_app;

	@Before
	public void startStandInOnLoopbackWifi() throws Exception {
		m_standIn = StandIn.start(SERVER_PORT, WEB_PORT);
		m_desktop = m_standIn.desktop();
		// The cast relies on the manifest's Application being Spotimote, which this class leaves
		// in place, unlike the NetworkMgr tests that configure a plain Application.
		m_app = (Spotimote) RuntimeEnvironment.getApplication();
		if (onWifi())
			wifiOnLoopback(m_app);
	}

	/** Whether the phone is on the loopback Wi-Fi, where it finds the stand-in by itself. */
	protected boolean onWifi() {
		// Subclasses return false to leave the shadowed network state untouched.
		return true;
	}

	@After
	public void stopAppAndStandIn() throws Throwable {
		// Runs after every test, even a failed one, shutting the app's network core down before
		// the servers stop.
		NetworkCoreShutdown.shutdown(m_app.getNetworkLayer().getNetworkCore());
		m_standIn.stop();
	}

	/** Wi-Fi connected with address 127.0.0.1/8, so discovery broadcasts to 127.255.255.255. */
	public static void wifiOnLoopback(Context context) throws Exception {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Together these make Online.isOnline and Online.HaveWifi true: the active network is a
		// connected wifi, wifi is enabled and the connection info has a nonzero address.
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("loopback");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Lists this process as the only running one, at foreground importance.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				context.getPackageName(), android.os.Process.myPid(), null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	/** Starts the home screen as the launcher does. */
	protected ActivityController<ActivityState> startHome() {
		// setup runs the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(ActivityState.class, new Intent(m_app, ActivityState.class)).setup();
	}

	/** Starts the home screen and waits until the app has found, paired with and connected to the stand-in. */
	protected ActivityController<ActivityState> startConnected() {
		ActivityController<ActivityState> home = startHome();
		waitFor("connected to the stand-in", () -> m_app.getNetworkLayer().isConnected());
		return home;
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The list of the popup menu on show. */
	protected static ListView popupMenu() {
		// Takes the popup window shown last and requires it to be a showing PopupMenu before
		// reading its list.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window instanceof PopupMenu);
		assertTrue(window.isShowing());
		return (ListView) window.getContentView().findViewById(R.id.listViewMenuItems);
	}

	/** Clicks the row with that text in the popup menu on show. */
	protected static void clickMenuItem(int textId) {
		clickMenuItem(popupMenu(), textId);
	}

	/** Clicks the row with that text in a popup menu's list. */
	protected static void clickMenuItem(ListView menu, int textId) {
		String text = string(textId);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row, whose itemText is compared to
			// the wanted string; the match is clicked with its adapter position and id.
			View row = menu.getAdapter().getView(i, null, menu);
			if (text.equals(((TextView) row.findViewById(R.id.itemText)).getText().toString())) {
				menu.performItemClick(row, i, menu.getAdapter().getItemId(i));
				// Idling the main looper runs what the click posted before the caller checks the
				// result.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Taps the item of the screen's action bar, then the row with that text in the popup it shows. */
	protected static void actionBarMenu(ActivityActionBar screen, int itemId, int textId) {
		// Clicking the item's view opens the popup that clickMenuItem then reads.
		screen.getGDActionBar().getItemFromId(itemId).getItemView().performClick();
		clickMenuItem(textId);
	}

	/** Taps the connection item of the screen's action bar, then the popup row with that text. */
	protected static void connectionMenu(ActivityActionBar screen, int textId) {
		actionBarMenu(screen, R.integer.action_bar_connection_state_item, textId);
	}

	/** Runs the main looper until the condition holds, for at most 45 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Each round idles the main looper first, so even a condition that holds at entry runs
		// pending main-thread work once. Rounds are 20 ms apart, and fail throws an AssertionError
		// after 45 s.
		long deadline = System.currentTimeMillis() + 45000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting: " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt is turned into an unchecked exception, since the method declares
				// none.
				throw new RuntimeException(e);
			}
		}
	}
}
