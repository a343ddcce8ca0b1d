/*
 * Tests the Servers list and its add and edit form, using ConnectionJobsTest helpers to open the
 * screen, fill the form and pick a row's popup item. Each test reads the outcome in up to three
 * places: the list rows through names and rowColor, the saved record through server(m_app, name),
 * and the app's network layer. Green row text marks the default server and white marks the others.
 * Extra servers run as DesktopServer instances on SERVER_PORT plus an offset, so they never share
 * the main server's port.
 */
package com.ralteto.android.spotimote;

import static com.ralteto.android.spotimote.ConnectionJobsTest.addForm;
import static com.ralteto.android.spotimote.ConnectionJobsTest.addServer;
import static com.ralteto.android.spotimote.ConnectionJobsTest.automaticDetection;
import static com.ralteto.android.spotimote.ConnectionJobsTest.connectByHand;
import static com.ralteto.android.spotimote.ConnectionJobsTest.connectionIcon;
import static com.ralteto.android.spotimote.ConnectionJobsTest.loopback;
import static com.ralteto.android.spotimote.ConnectionJobsTest.openServers;
import static com.ralteto.android.spotimote.ConnectionJobsTest.server;
import static com.ralteto.android.spotimote.ConnectionJobsTest.serverMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.Associate.ActivityAssociateProperties;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import greendroid.widget.LoaderActionBarItem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Catalogue;
import standin.DesktopServer;

/** J03-J08 on the Servers screen (connection popup → Servers) and its properties form. */
public class ServersJobsTest extends AppTestBase {

	/** While connected nothing is discovered by itself; Refresh still finds a server started since. */
	@Test
	public void j03RefreshFindsANewServer() throws Exception {
		ActivityAssociate servers = openServers(startConnected().get());
		// A second server named "Laptop" on SERVER_PORT + 1, loaded from the same catalogue file.
		// It differs from Desktop only by name and port.
		DesktopServer laptop = new DesktopServer(Catalogue.load(Path.of("stubs", "catalogue.txt")), SERVER_PORT + 1, "Laptop");
		laptop.start();
		try {
			LoaderActionBarItem refresh = (LoaderActionBarItem) servers.getGDActionBar().getItemFromId(R.integer.action_bar_refresh);
			refresh.getItemView().performClick();
			// The refresh item does not stay in its loading state after the click, so the new row
			// is awaited rather than asserted at once.
			assertFalse(refresh.isLoading());
			// Desktop stays first and the newly found server is appended after it.
			waitFor("Laptop listed", () -> names(servers).equals(Arrays.asList("Desktop", "Laptop")));
			assertEquals(SERVER_PORT + 1, server(m_app, "Laptop").getPort());
		} finally {
			// Stopped in finally so its port is freed even when an assertion fails.
			laptop.stop();
		}
	}

	@Test
	public void j04AddsAServerByHand() {
		ActivityAssociate servers = openServers(startConnected().get());
		// addForm opens the properties form filled with this name, address and port; nothing is
		// saved until OK.
		ActivityAssociateProperties form = addForm(servers, "Laptop", loopback(), SERVER_PORT);
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		assertTrue(form.isFinishing());
		// OK both closes the form and returns the OK result code to the Servers screen.
		assertEquals(ActivityAssociateProperties.ASSOCIATE_PROPERTIES_RESULT_OK, shadowOf(form).getResultCode());
		// The new row shows up asynchronously, so it is awaited rather than asserted right after
		// OK.
		waitFor("Laptop listed", () -> names(servers).equals(Arrays.asList("Desktop", "Laptop")));
		Associate laptop = server(m_app, "Laptop");
		assertEquals(loopback(), laptop.getAddress());
		assertEquals(SERVER_PORT, laptop.getPort());
	}

	@Test
	public void j05EditsASavedServer() {
		ActivityAssociate servers = openServers(startConnected().get());
		serverMenu(servers, "Desktop", R.string.edit);
		// The edit form is started for a result, so its intent comes from
		// getNextStartedActivityForResult and is reused below to send the result back.
		Intent edit = shadowOf(servers).getNextStartedActivityForResult().intent;
		ActivityAssociateProperties form = Robolectric.buildActivity(ActivityAssociateProperties.class, edit).setup().get();
		EditText name = (EditText) form.findViewById(R.id.EditTextAssociatePropertiesName);
		assertEquals("Desktop", name.getText().toString());
		name.setText("Studio");
		((CheckBox) form.findViewById(R.id.CheckBoxAssociatePropertiesTrackInfo)).setChecked(false);
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		assertTrue(form.isFinishing());
		// The form's result is handed to the Servers screen by hand with receiveResult, and the
		// list is checked only after that.
		shadowOf(servers).receiveResult(edit, shadowOf(form).getResultCode(), null);

		// Renaming replaces the row: only Studio is listed and it stays green as the default. The
		// cleared track info box is saved as false, and no record named Desktop remains.
		assertEquals(Arrays.asList("Studio"), names(servers));
		assertEquals(Color.GREEN, rowColor(servers, "Studio"));
		assertFalse(server(m_app, "Studio").getTrackInfo());
		assertNull(server(m_app, "Desktop"));
	}

	/** With automatic detection off, so that the stand-in is not found and saved again at once. */
	@Test
	public void j06DeletesTheLastServerAndDisconnects() {
		automaticDetection(false);
		// connectByHand gives a connection to a server saved as "Home PC" without discovery.
		ActivityState home = connectByHand(startHome().get());
		ActivityAssociate servers = openServers(home);
		serverMenu(servers, "Home PC", R.string.delete);
		assertTrue(names(servers).isEmpty());
		// Deleting the only row also empties the database table, not just the list.
		assertTrue(m_app.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates().isEmpty());
		assertFalse(m_app.getNetworkLayer().isConnected());
		// With no connection, the action bar shows the plain server icon again.
		assertEquals(R.drawable.gd_action_bar_server, connectionIcon(servers));
	}

	@Test
	public void j07MakesAServerTheDefault() {
		ActivityAssociate servers = openServers(startConnected().get());
		addServer(servers, "Laptop", SERVER_PORT);
		// Before the change Desktop is the default, so only its row is green.
		assertEquals(Color.GREEN, rowColor(servers, "Desktop"));

		serverMenu(servers, "Laptop", R.string.set_default);
		assertEquals(Color.GREEN, rowColor(servers, "Laptop"));
		assertEquals(Color.WHITE, rowColor(servers, "Desktop"));
		// The default is stored as the server's id under preferences_default_associate. The -1
		// fallback makes a missing key fail the comparison.
		assertEquals(server(m_app, "Laptop").getId(), PreferenceManager.getDefaultSharedPreferences(m_app)
				.getLong(m_app.getString(R.string.preferences_default_associate), -1));
	}

	@Test
	public void j08ConnectsToTheServerChosenOnTheServersScreen() {
		ActivityAssociate servers = openServers(startConnected().get());
		addServer(servers, "Laptop", SERVER_PORT);
		serverMenu(servers, "Laptop", R.string.connect);
		// Both conditions sit in one waitFor, so the connection must be up and to Laptop at the
		// same moment.
		waitFor("connected to Laptop", () -> m_app.getNetworkLayer().isConnected()
				&& "Laptop".equals(m_app.getNetworkLayer().getCurrentPeerName()));
		// The toast text is the connected_to string, one space and the server name.
		waitFor("connected toast", () -> ShadowToast.showedToast(m_app.getString(R.string.connected_to) + " Laptop"));
	}

	@Test
	public void aServerNeedsANameAndAnAddress() {
		ActivityAssociate servers = openServers(startHome().get());
		// The name is left empty first, so the name check is hit before the address check.
		ActivityAssociateProperties form = addForm(servers, "", loopback(), SERVER_PORT);
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		assertEquals(m_app.getString(R.string.server_name_required), ShadowToast.getTextOfLatestToast());

		((EditText) form.findViewById(R.id.EditTextAssociatePropertiesName)).setText("Laptop");
		((EditText) form.findViewById(R.id.EditTextAssociatePropertiesAddress)).setText("");
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		assertEquals(m_app.getString(R.string.server_address_required), ShadowToast.getTextOfLatestToast());
		// Neither failed OK closed the form or saved a record under either name.
		assertFalse(form.isFinishing());
		assertNull(server(m_app, "Laptop"));
		assertNull(server(m_app, ""));
	}

	@Test
	public void aServerNameCanBeUsedOnlyOnce() {
		ActivityAssociate servers = openServers(startConnected().get());
		// Same name but a different port, SERVER_PORT + 2, so an overwrite of the saved record
		// would show in its port.
		ActivityAssociateProperties form = addForm(servers, "Desktop", loopback(), SERVER_PORT + 2);
		form.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		assertEquals(m_app.getString(R.string.associate_name_already_exists), ShadowToast.getTextOfLatestToast());
		assertEquals(1, m_app.getAssociatesMgr().getAssociatesDbAdapter().getAllAssociates().size());
		// The one Desktop record keeps its original port.
		assertEquals(SERVER_PORT, server(m_app, "Desktop").getPort());
	}

	/** The server names in the Servers list, in its order. */
	private static List<String> names(ActivityAssociate servers) {
		// Reads adapter items rather than row views, so rows off screen are counted too; each item
		// is an Associate.
		ListView list = (ListView) servers.findViewById(R.id.ListViewAssociateSelect);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Associate) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/**
	 * Finds the row position by name through names, builds that row's view from the adapter and
	 * returns the text colour of its first text view.
	 */
	private static int rowColor(ActivityAssociate servers, String name) {
		ListView list = (ListView) servers.findViewById(R.id.ListViewAssociateSelect);
		int position = names(servers).indexOf(name);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.RowTextView)).getCurrentTextColor();
	}
}
