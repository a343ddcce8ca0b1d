/*
 * Checks how the app finds, pairs with, connects to and drops the desktop server that AppTestBase
 * starts, as seen from the home screen's connection item, its popup, the select-server dialog and
 * the Servers screens. Some tests rely on automatic detection through startConnected. Others call
 * automaticDetection(false) before startHome and then add a loopback server by hand, so the
 * preference is already written when the home screen starts. The static helpers at the end drive
 * the popup, the Servers list and the properties form through the intents the app actually sends,
 * then build those screens with Robolectric.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.Associate.ActivityAssociateProperties;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

import standin.StandIn;

/** J01, J02, J08-J12 and J63's manual connect, from the home screen's connection popup and its dialogs. */
public class ConnectionJobsTest extends AppTestBase {

	@Test
	public void j01StartsOnTheHomeScreenWithTheWelcomeUntilTheFirstConnection() {
		// The first start shows the welcome dialog, titled with the welcome string.
		startHome();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertEquals(m_app.getString(R.string.welcome), shadowOf(welcome).getTitle().toString());

		// preferences_never_connected is read with a default of true, so the wait only ends once
		// the first connection has written false.
		waitFor("the first connection remembered", () -> !PreferenceManager.getDefaultSharedPreferences(m_app)
				.getBoolean(m_app.getString(R.string.preferences_never_connected), true));
		welcome.dismiss();
		// A second start must show no new dialog, so the latest dialog is still the dismissed
		// welcome.
		startHome();
		assertSame(welcome, ShadowDialog.getLatestDialog());
	}

	@Test
	public void j02DiscoversPairsAndConnectsToTheStandIn() {
		// startConnected relies on discovery, which finds a server named Desktop.
		ActivityState home = startConnected().get();
		assertEquals("Desktop", m_app.getNetworkLayer().getCurrentPeerName());
		// Discovery both saves the server with automatic connection on and makes it the default
		// associate.
		Associate saved = server(m_app, "Desktop");
		assertTrue(saved.getAutoConnect());
		assertEquals(saved.getId(), m_app.getAssociatesMgr().getDefaultAssociate());
		waitFor("connected icon", () -> connectionIcon(home) == R.drawable.gd_action_bar_connected);
	}

	/** J08 (select-server dialog) and J63: with automatic detection off, the server the user picks is connected. */
	@Test
	public void j08ConnectsToTheChosenServerWithAutomaticDetectionOff() {
		automaticDetection(false);
		ActivityState home = startHome().get();
		// The server is added by hand on the loopback address; with detection off, adding it does
		// not connect.
		addServer(openServers(home), "Home PC", SERVER_PORT);
		assertFalse(m_app.getNetworkLayer().isConnected());

		connectionMenu(home, R.string.connect);
		Dialog select = ShadowDialog.getLatestDialog();
		// Tapping a row closes the dialog at once, and the connection follows asynchronously.
		clickServer((ListView) select.findViewById(R.id.listViewServers), "Home PC");
		assertFalse(select.isShowing());
		waitFor("connected to Home PC", () -> m_app.getNetworkLayer().isConnected());
		assertEquals("Home PC", m_app.getNetworkLayer().getCurrentPeerName());
		// Discovery and automatic connection stay off: nothing was discovered or saved meanwhile.
		assertTrue(m_app.getNetworkLayer().getNetworkCore().getConnectionMgr().isConnectingManually());
		// Only the hand-added server is in the database, so nothing found by discovery was saved.
		assertEquals(1, m_app.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates().size());
	}

	@Test
	public void j09ReconnectsByItselfWhenTheServerComesBack() throws Exception {
		ActivityState home = startConnected().get();
		// Stopping the server drops the connection; the icon must follow the state.
		m_standIn.stop();
		waitFor("disconnected", () -> !m_app.getNetworkLayer().isConnected());
		waitFor("disconnected icon", () -> connectionIcon(home) == R.drawable.gd_action_bar_disconnected);

		// A new StandIn starts on the same ports, and m_desktop is replaced because the old handle
		// belongs to the stopped instance.
		m_standIn = StandIn.start(SERVER_PORT, WEB_PORT);
		m_desktop = m_standIn.desktop();
		waitFor("reconnected", () -> m_app.getNetworkLayer().isConnected());
		waitFor("connected icon", () -> connectionIcon(home) == R.drawable.gd_action_bar_connected);
	}

	/** With automatic detection off nothing reconnects behind the user's back (J10 SUSPECT otherwise). */
	@Test
	public void j10DisconnectsFromTheConnectionPopup() {
		automaticDetection(false);
		ActivityState home = connectByHand(startHome().get());
		// Waits until a track name is shown, so the empty text checked after disconnecting proves
		// it was cleared.
		waitFor("the playing track shown", () -> text(home, R.id.stateCurrentTrack).length() > 0);

		connectionMenu(home, R.string.disconnect);
		// Disconnect takes effect synchronously: the state, the icon and the track text are
		// asserted without waiting.
		assertFalse(m_app.getNetworkLayer().isConnected());
		assertEquals(R.drawable.gd_action_bar_disconnected, connectionIcon(home));
		assertEquals("", text(home, R.id.stateCurrentTrack));

		// The Info dialog hides the rows without a value: no connection address nor server any more.
		connectionMenu(home, R.string.gd_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(m_app.getString(R.string.not_connected), text(info, R.id.TextViewConnectionState));
		assertEquals(View.GONE, info.findViewById(R.id.tableRowConnectedToAddress).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.tableRowServer).getVisibility());
	}

	@Test
	public void j11ShowsTheConnectionStateAndTheServerDetails() {
		ActivityState home = startConnected().get();
		waitFor("connected icon", () -> connectionIcon(home) == R.drawable.gd_action_bar_connected);

		connectionMenu(home, R.string.gd_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(m_app.getString(R.string.server_info), shadowOf(info).getTitle().toString());
		assertEquals(m_app.getString(R.string.connected), text(info, R.id.TextViewConnectionState));
		assertEquals("Desktop", text(info, R.id.TextViewServerName));
		// The address row reads host:port, with the host being the loopback address that discovery
		// found.
		assertEquals(loopback() + ":" + SERVER_PORT, text(info, R.id.TextViewServerAddress));
		assertEquals(server(m_app, "Desktop").getAssociateUniqueId(), text(info, R.id.TextViewServerId));
		assertTrue(text(info, R.id.TextViewConnectionAddress).length() > 0);
		// After a clean connection the last-error row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.tableRowLastError).getVisibility());
	}

	@Test
	public void j12WarnsWhenTheServerVersionDoesNotMatch() {
		// m_desktop reports a server version the app is expected to reject, which should produce
		// the update-required toast.
		m_desktop.setVersionForTest(5);
		startConnected();
		waitFor("update toast", () -> ShadowToast.showedToast(m_app.getString(R.string.server_update_required)));
	}

	@Test
	public void j12DoesNotWarnWhenTheServerVersionMatches() {
		startConnected();
		waitFor("connected toast", () -> ShadowToast.showedToast(m_app.getString(R.string.connected_to) + " Desktop"));
		// The version check runs on the app's callback thread: wait until a later callback has run there.
		boolean[] checked = new boolean[1];
		m_app.callAsyncCallback(arg -> checked[0] = true, null);
		waitFor("version checked", () -> checked[0]);
		// Runs anything already posted to the main looper, so a toast sent from the check would
		// show before the assertion.
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowToast.showedToast(m_app.getString(R.string.server_update_required)));
	}

	@Test
	public void connectingToAnUnreachableServerStaysDisconnectedAndShowsTheError() throws Exception {
		automaticDetection(false);
		ActivityState home = startHome().get();
		ActivityAssociate servers = openServers(home);
		// A port other than SERVER_PORT, where the test expects the connection to be refused.
		addServer(servers, "Nowhere", SERVER_PORT + 3);
		serverMenu(servers, "Nowhere", R.string.connect);
		// The failure is recorded asynchronously, so the test waits for the stored exception
		// before checking the state.
		waitFor("the connection failed", () -> m_app.getNetworkLayer().getLastConnectionException() != null);
		assertFalse(m_app.getNetworkLayer().isConnected());

		connectionMenu(home, R.string.gd_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(m_app.getString(R.string.not_connected), text(info, R.id.TextViewConnectionState));
		// The error text doubles as the assertion message, so a failure shows what was recorded.
		assertTrue(text(info, R.id.TextViewLastConnectionError), text(info, R.id.TextViewLastConnectionError).contains("ConnectException"));
		assertEquals(View.GONE, info.findViewById(R.id.tableRowServer).getVisibility());
	}

	// Steps shared with ServersJobsTest.

	/** Adds "Home PC" at the stand-in by hand and connects to it from the select-server dialog. */
	static ActivityState connectByHand(ActivityState home) {
		// These helpers are static, so the application comes from RuntimeEnvironment rather than
		// from m_app.
		Spotimote app = (Spotimote) RuntimeEnvironment.getApplication();
		addServer(openServers(home), "Home PC", SERVER_PORT);
		connectionMenu(home, R.string.connect);
		// The latest dialog at this point is the select-server dialog the Connect item opened.
		clickServer((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listViewServers), "Home PC");
		waitFor("connected to Home PC", () -> app.getNetworkLayer().isConnected());
		return home;
	}

	static void automaticDetection(boolean on) {
		// commit writes synchronously, so the value is stored before any screen started afterwards
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preferences_automatic_server_detection), on).commit();
	}

	static String loopback() {
		// The loopback host as text, matching the address the app shows for a server on this
		// machine.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The drawable the action bar's connection item shows. */
	static int connectionIcon(ActivityActionBar screen) {
		// The connection item's view is a group whose first child is a TextView that carries the
		// icon.
		ViewGroup item = (ViewGroup) screen.getGDActionBar().getItemFromId(R.integer.action_bar_connection_state_item).getItemView();
		// Index 1 of the compound drawables is the top one; its shadow gives the resource id it
		// was loaded from.
		return shadowOf(((TextView) item.getChildAt(0)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	/** Taps the server's row on the Servers screen, then the popup row with that text. */
	static void serverMenu(ActivityAssociate servers, String name, int textId) {
		clickServer((ListView) servers.findViewById(R.id.ListViewAssociateSelect), name);
		clickMenuItem(textId);
	}

	/** Taps the row of a server list (Servers screen or select-server dialog). */
	static void clickServer(ListView list, String name) {
		// Idles the main looper before reading so the adapter reflects servers just saved, and
		// again after the click so the dialog dismissal and the click handlers run.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Associate) list.getAdapter().getItem(i)).getName())) {
				// Rows are matched on the Associate name in the adapter, not on the view text.
				list.performItemClick(list, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails the test when no row has that name.
		throw new AssertionError("no server " + name);
	}

	/** Connection popup → Servers: the Servers screen from the intent the app sends. */
	static ActivityAssociate openServers(ActivityActionBar from) {
		connectionMenu(from, R.string.servers);
		// The app's own intent is taken from the Robolectric queue of started activities and built
		// into a real screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(ActivityAssociate.class, intent).setup().get();
	}

	/** Servers → Add: the properties form from the intent the app sends, filled in; OK is not pressed. */
	static ActivityAssociateProperties addForm(ActivityAssociate servers, String name, String address, int port) {
		servers.getGDActionBar().getItemFromId(R.integer.action_bar_add).getItemView().performClick();
		// Add starts the form for a result, so it is taken from the for-result queue.
		Intent intent = shadowOf(servers).getNextStartedActivityForResult().intent;
		ActivityAssociateProperties form = Robolectric.buildActivity(ActivityAssociateProperties.class, intent).setup().get();
		((EditText) form.findViewById(R.id.EditTextAssociatePropertiesName)).setText(name);
		((EditText) form.findViewById(R.id.EditTextAssociatePropertiesAddress)).setText(address);
		((EditText) form.findViewById(R.id.EditTextAssociatePropertiesPort)).setText(Integer.toString(port));
		return form;
	}

	/** Servers → Add → form on the loopback address → OK. */
	static void addServer(ActivityAssociate servers, String name, int port) {
		ActivityAssociateProperties form = addForm(servers, name, loopback(), port);
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		// The form finishing shows that the input was accepted and saved.
		assertTrue(form.isFinishing());
		// Lets the Servers list catch up with the new server before the caller reads it.
		ShadowLooper.idleMainLooper();
	}

	/** The saved server of that name, from the app's database. */
	static Associate server(Spotimote app, String name) {
		for (Associate associate : app.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates())
			if (name.equals(associate.getName()))
				return associate;
		// Returns null when no saved server has that name.
		return null;
	}
}
