/*
 * Opens each screen under Robolectric with onWifi false, so the app never connects and each screen
 * shows its not-connected state. open builds an activity from an explicit intent, runs it through
 * setup and fails if the activity finished at once. The view helpers fail when a looked-up id is
 * missing or belongs to another widget type. The tests then walk the home screen's popups and
 * dialogs, the large-screen panel, popup placement, the settings and the list screens.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.gesture.GestureOverlayView;
import android.preference.Preference;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.Associate.ActivityAssociateProperties;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.InternalContainer.ActivityInternalContainer;
import com.ralteto.android.spotimote.Playlists.ActivityPlaylists;
import com.ralteto.android.spotimote.Queue.ActivityQueue;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.StateMgr.ActivityState;



import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each screen opens, under Robolectric, from the intent the app itself sends it, and shows its
 * layout with the views the code looks up.
 */
public class ScreensTest extends AppTestBase {

	/** Off Wi-Fi the app stays unconnected, so each screen shows its not-connected state. */
	@Override
	protected boolean onWifi() {
		return false;
	}

	private Spotimote m_application;

	@Before
	public void setUp() {
		// The application Robolectric created, cast to the app's class so that isWideScreen can be
		// called.
		m_application = (Spotimote) RuntimeEnvironment.getApplication();
	}

	private <T extends Activity> T open(Class<T> activityClass, String... extras) {
		Intent intent = new Intent(m_application, activityClass);
		// Extras come as key and value pairs; an odd count would index past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		// setup runs create, start and resume, so a screen that finishes during any of them fails
		// here.
		assertFalse(activityClass.getSimpleName() + " finished", activity.isFinishing());
		return activity;
	}

	private static <T extends View> T view(Activity activity, int id, Class<T> type) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		// Class.cast throws if the view has another type, so each call also checks the layout's
		// widget type.
		return type.cast(view);
	}

	private static <T extends View> T view(Dialog dialog, int id, Class<T> type) {
		View view = dialog.findViewById(id);
		assertNotNull(view);
		return type.cast(view);
	}

	/** Clicks the action-bar item and returns the popup menu it shows. */
	private ListView popup(ActivityActionBar activity, int itemId) {
		activity.getGDActionBar().getItemFromId(itemId).getItemView().performClick();
		return popupMenu();
	}

	@Test
	public void homeScreenShowsThePlayer() {
		ActivityState activity = open(ActivityState.class);
		view(activity, R.id.mainGestures, GestureOverlayView.class);
		view(activity, R.id.stateCover, ImageView.class);
		view(activity, R.id.stateOptional, View.class);
		view(activity, R.id.stateCurrentTrack, TextView.class);
		view(activity, R.id.stateCurrentArtist, TextView.class);
		view(activity, R.id.statePos, SeekBar.class);
		view(activity, R.id.stateVolumeLevel, SeekBar.class);
		for (int id : new int[] { R.id.actionStarTrack, R.id.actionLockTrackInfo, R.id.actionShuffle, R.id.actionPrev,
				R.id.actionPlayPause, R.id.actionNext, R.id.actionRepeat, R.id.actionSound }) {
			view(activity, id, ImageButton.class);
		}
		// A first start (never connected) shows the welcome dialog.
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertEquals(string(R.string.welcome), shadowOf(welcome).getTitle().toString());
		view(welcome, R.id.TextViewDialog, TextView.class);
		view(welcome, R.id.TextViewDialogCenter, TextView.class);
		view(welcome, R.id.ButtonTextViewDialogOk, Button.class).performClick();
		assertFalse(welcome.isShowing());
		// At the default test screen size the app does not count as wide, unlike under the large
		// qualifier below.
		assertFalse(m_application.isWideScreen());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeHomeScreenShowsOnePanelBesideThePlayer() {
		ActivityState activity = open(ActivityState.class);
		// The large qualifier makes the app report a wide screen and show a panel beside the
		// player.
		assertTrue(m_application.isWideScreen());
		view(activity, R.id.stateCover, ImageView.class);
		view(activity, R.id.currentScreeOption, View.class);
		TextView option = view(activity, R.id.textViewMainScreenOption, TextView.class);
		// The panel starts on search, with the search layout shown and the starred one gone.
		assertEquals(string(R.string.search), option.getText().toString());
		assertEquals(View.VISIBLE, view(activity, R.id.searchLayout, View.class).getVisibility());
		assertEquals(View.GONE, view(activity, R.id.starredLayout, View.class).getVisibility());
		view(activity, R.id.listViewSearch, ListView.class);
		view(activity, R.id.listViewPlaylists, ListView.class);
		view(activity, R.id.listViewFavorites, ListView.class);
		view(activity, R.id.listViewInternalContainerTracks, ListView.class);

		view(activity, R.id.ScreenTools, ImageButton.class).performClick();
		// Choosing starred from the tools popup swaps which layout shows and changes the panel's
		// title.
		clickMenuItem(R.string.starred);
		assertEquals(string(R.string.starred), option.getText().toString());
		assertEquals(View.GONE, view(activity, R.id.searchLayout, View.class).getVisibility());
		assertEquals(View.VISIBLE, view(activity, R.id.starredLayout, View.class).getVisibility());
	}

	@Test
	public void homeScreenPopupsAndDialogsOpen() {
		ActivityState activity = open(ActivityState.class);
		// The first-start welcome dialog is dismissed so that later getLatestDialog calls return
		// the dialogs opened below.
		ShadowDialog.getLatestDialog().dismiss();

		ListView search = popup(activity, R.integer.action_bar_search);
		// Three search kinds; picking album sends the search screen the type "album" as an extra.
		assertEquals(3, search.getAdapter().getCount());
		clickMenuItem(search, R.string.search_album);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), started.getComponent().getClassName());
		assertEquals("album", started.getStringExtra(string(R.string.extra_search_type)));

		// With no username yet, the List item also asks for it.
		ListView list = popup(activity, R.integer.action_bar_playlists);
		// Eight entries in the List popup; with no user name yet, a user name dialog opens along
		// with it.
		assertEquals(8, list.getAdapter().getCount());
		Dialog username = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.spotify_username), shadowOf(username).getTitle().toString());
		view(username, R.id.EditTextEditUsername, EditText.class);
		view(username, R.id.not_facebook_account, TextView.class);
		view(username, R.id.ButtonEditUsernameCancel, Button.class);
		view(username, R.id.ButtonEditUsernameOk, Button.class).performClick();
		assertFalse(username.isShowing());

		ListView servers = popup(activity, R.integer.action_bar_connection_state_item);
		// Seven entries in the connection popup; connect opens the server choice dialog.
		assertEquals(7, servers.getAdapter().getCount());
		clickMenuItem(servers, R.string.connect);
		Dialog select = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.select_server), shadowOf(select).getTitle().toString());
		view(select, R.id.listViewServers, ListView.class);
		view(select, R.id.buttonDismiss, Button.class).performClick();

		connectionMenu(activity, R.string.gd_info);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.server_info), shadowOf(info).getTitle().toString());
		// While unconnected, the info dialog says so and hides the server row.
		assertEquals(string(R.string.not_connected), view(info, R.id.TextViewConnectionState, TextView.class).getText().toString());
		assertEquals(View.GONE, view(info, R.id.tableRowServer, TableRow.class).getVisibility());
		view(info, R.id.buttonDismiss, Button.class).performClick();

		connectionMenu(activity, R.string.help);
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals(string(R.string.kind_of_help), shadowOf(help).getMessage().toString());

		connectionMenu(activity, R.string.gd_settings);
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Under a 20-pixel status bar, a menu too tall for either side fills the room above its anchor. */
	@Test
	public void aTallPopupAboveItsAnchorStartsBelowTheStatusBar() {
		ActivityState activity = open(ActivityState.class);
		View anchor = activity.findViewById(R.id.statePos);
		int[] at = new int[2];
		anchor.getLocationOnScreen(at);
		// The visible display frame starts at y = 20 and ends 10 pixels below the anchor, which
		// leaves almost no room below and forces the menu above the anchor.
		View frame = new View(activity) {
			@Override
			public void getWindowVisibleDisplayFrame(Rect outRect) {
				outRect.set(0, 20, 320, at[1] + anchor.getHeight() + 10);
			}
		};
		PopupMenu menu = new PopupMenu(activity);
		// Twenty items make the menu taller than the room above as well.
		for (int i = 0; i < 20; i++)
			menu.addMenuItem(i, "Item " + i, R.drawable.track);
		menu.show(anchor, frame);
		WindowManager.LayoutParams placed = (WindowManager.LayoutParams) menu.getContentView().getRootView().getLayoutParams();
		// The menu's window starts at the frame's top, 20, and its bottom meets the anchor's top,
		// so its height is cut to at[1] - 20.
		assertEquals(20, placed.y);
		assertEquals(at[1], placed.y + menu.getHeight());
	}

	@Test
	public void settingsOpenTheColourPicker() {
		Preferences activity = open(Preferences.class);
		// The settings screen must hold the country preference.
		assertNotNull(activity.getPreferenceScreen().findPreference(string(R.string.preferences_country)));
		Preference colour = activity.getPreferenceScreen().findPreference(string(R.string.preferences_ui_color));
		// The colour preference handles its own click, returns true and shows the picker dialog.
		assertTrue(colour.getOnPreferenceClickListener().onPreferenceClick(colour));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listScreensOpen() {
		// The search screen needs a search type extra, here the track type.
		view(open(ActivitySearch.class, string(R.string.extra_search_type), string(R.string.extra_search_track)),
				R.id.listViewSearch, ListView.class);
		view(open(ActivityQueue.class), R.id.listViewQueue, ListView.class);
		view(open(ActivityFavorites.class), R.id.listViewFavorites, ListView.class);
		view(open(ActivityAssociate.class), R.id.ListViewAssociateSelect, ListView.class);

		Activity playlists = open(ActivityPlaylists.class);
		view(playlists, R.id.listViewPlaylists, ListView.class);
		view(playlists, R.id.textViewPlaylistEntry, TextView.class);
		view(playlists, R.id.textViewPlaylistSorting, TextView.class);
		for (int id : new int[] { R.id.imageHome, R.id.imageBack, R.id.imageUp, R.id.imageRefresh }) {
			view(playlists, id, ImageView.class);
		}

		// The internal container screen needs its type extra; starred is used here.
		Activity starred = open(ActivityInternalContainer.class, string(R.string.extra_internal_container_type),
				string(R.string.extra_internal_container_starred));
		view(starred, R.id.listViewInternalContainerTracks, ListView.class);
		view(starred, R.id.textViewInternalContainerSorting, TextView.class);
	}

	@Test
	public void serverPropertiesOpenForANewServer() {
		// ActivityAssociate's add button sends the id as an int.
		Intent add = new Intent(m_application, ActivityAssociateProperties.class);
		// An id of -1 asks for a new server.
		add.putExtra(string(R.string.associate_id), -1);
		Activity activity = Robolectric.buildActivity(ActivityAssociateProperties.class, add).setup().get();
		view(activity, R.id.EditTextAssociatePropertiesName, EditText.class);
		view(activity, R.id.EditTextAssociatePropertiesAddress, EditText.class);
		// A new server's port field starts filled in with 5116.
		assertEquals("5116", view(activity, R.id.EditTextAssociatePropertiesPort, EditText.class).getText().toString());
		view(activity, R.id.CheckBoxAssociatePropertiesAutoConnect, CheckBox.class);
		view(activity, R.id.CheckBoxAssociatePropertiesTrackInfo, CheckBox.class);
		view(activity, R.id.CheckBoxAssociatePropertiesForceConnect, CheckBox.class);
		view(activity, R.id.ButtonAssociatePropertiesCancel, Button.class);
		view(activity, R.id.ButtonAssociatePropertiesOk, Button.class);
	}
}
