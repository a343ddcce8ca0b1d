/*
 * Drives the playlists screen through Robolectric. Each test connects the home screen, opens the
 * screen from the List menu, and then browses, plays, queues, sorts or sets account details,
 * checking the desktop server (m_desktop) for the effect. The rows are read from the app's
 * playlists manager rather than from the activity, so they survive the screen being rebuilt by
 * reopen from the intent kept from the home screen. The desktop answers asynchronously, so most
 * steps end in waitFor on names(). The credentials dialog appears on every open and must be
 * dismissed or filled before the list is used.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Playlists.ActivityPlaylists;
import com.ralteto.android.spotimote.Playlists.ArrayAdapterPlaylist;
import com.ralteto.android.spotimote.Playlists.PlaylistEntry;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The playlists screen (J39-J46), opened from the home screen's List menu after the user name is
 * entered, against the stand-in desktop server's playlists and account.
 */
public class PlaylistsJobsTest extends AppTestBase {
	private static final String MORNING_COFFEE = "spotify:user:deskuser:playlist:morningcoffee";

	private ActivityState m_home;
	/**
	 * Kept so that reopen can build a fresh screen from the same intent after the first one is
	 * destroyed.
	 */
	private Intent m_playlistsIntent;
	private ActivityController<ActivityPlaylists> m_controller;
	private ActivityPlaylists m_playlists;

	/** Home List → Playlists; returns the credentials dialog the screen pops up (not premium). */
	private Dialog openPlaylists() {
		m_home = startConnected().get();
		clickMenuItem(QueueJobsTest.homeListWithUsername(m_home), R.string.playlists);
		// The home screen only records the intent, and the screen is built from it below so the
		// test controls its lifecycle.
		m_playlistsIntent = shadowOf(m_home).getNextStartedActivity();
		assertEquals(ActivityPlaylists.class.getName(), m_playlistsIntent.getComponent().getClassName());
		return reopen();
	}

	private Dialog reopen() {
		m_controller = Robolectric.buildActivity(ActivityPlaylists.class, m_playlistsIntent).setup();
		m_playlists = m_controller.get();
		// The screen pops up the credentials dialog while it is set up, so that dialog is the
		// latest one here; the title check fails at once if something else opened.
		Dialog credentials = ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.spotify_user_account), shadowOf(credentials).getTitle().toString());
		return credentials;
	}

	/** Opens the screen, closes the credentials dialog and waits for the top level. */
	private void openRoot() {
		openPlaylists().findViewById(R.id.ButtonEditUserDataCancel).performClick();
		// Waits for the top level, with these exact names in this order, before any row is read.
		waitRows("Road Trips", "Morning Coffee", "Empty Crate");
	}

	private ArrayAdapterPlaylist rows() {
		// Read from the app rather than the activity, so the same rows are seen after reopen.
		return m_app.getPlaylistsMgr().getPlaylistsAdapter();
	}

	private ListView list() {
		return (ListView) m_playlists.findViewById(R.id.listViewPlaylists);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++)
			names.add(rows().getItem(i).getName());
		return names;
	}

	private void waitRows(String... names) {
		// List.equals checks order as well as content, so the wait also pins down the sort.
		waitFor("rows " + List.of(names), () -> names().equals(List.of(names)));
	}

	private int row(String name) {
		int row = names().indexOf(name);
		// Fails the test instead of returning -1, which would make the getView calls that follow
		// read a wrong row.
		assertTrue(name + " shown", row >= 0);
		return row;
	}

	private String rowText(String name, int id) {
		// getView with no recycled view builds a fresh row bound to that entry, so its text can be
		// read without the list having laid itself out.
		return ((TextView) rows().getView(row(name), null, list()).findViewById(id)).getText().toString();
	}

	private String label(int id) {
		return ((TextView) m_playlists.findViewById(id)).getText().toString();
	}

	private void tap(String name) {
		int row = row(name);
		// The row index doubles as the item id; idling the main looper runs whatever the click
		// posted before the caller checks.
		list().performItemClick(rows().getView(row, null, list()), row, row);
		ShadowLooper.idleMainLooper();
	}

	private void longPress(String name) {
		QueueJobsTest.pressAndHold(list(), row(name));
	}

	/** Root → Morning Coffee, tracks in their original order. */
	private void openMorningCoffee() {
		openRoot();
		tap("Morning Coffee");
		waitRows("Salt Wind", "Glass House", "Parlour Waltz", "Kite String");
	}

	@Test
	public void j39BrowsesPlaylistsAndFolders() {
		openRoot();
		// A folder row's second line counts its playlists and a playlist row counts its tracks,
		// keeping the singular word for zero, as Empty Crate shows.
		assertEquals("Folder - 2 playlists", rowText("Road Trips", R.id.RowTextView2));
		assertEquals("4 tracks", rowText("Morning Coffee", R.id.RowTextView2));
		assertEquals("0 track", rowText("Empty Crate", R.id.RowTextView2));
		// Rows read light on the dark list.
		assertEquals(Color.WHITE, ((TextView) rows().getView(row("Road Trips"), null, list()).findViewById(R.id.RowTextView)).getCurrentTextColor());
		tap("Road Trips");
		waitRows("Highway Songs", "Night Drive");
		assertEquals("5 tracks", rowText("Highway Songs", R.id.RowTextView2));
		assertEquals("Road Trips", label(R.id.textViewPlaylistEntry));
		// imageUp climbs one level back to the root, and the header label, which named the folder,
		// goes empty.
		m_playlists.findViewById(R.id.imageUp).performClick();
		waitRows("Road Trips", "Morning Coffee", "Empty Crate");
		assertEquals("", label(R.id.textViewPlaylistEntry));
	}

	@Test
	public void j40OpensAPlaylistAndSeesItsTracks() {
		openRoot();
		tap("Road Trips");
		waitRows("Highway Songs", "Night Drive");
		tap("Night Drive");
		// Vanishing Act is unavailable, so it is not shown.
		waitRows("Harbour Lights", "Window Seat", "Sunday Glass");
		assertEquals("Night Drive", label(R.id.textViewPlaylistEntry));
		assertEquals("Glass House - Mira Vale", rowText("Window Seat", R.id.RowTextView2));
		// The sorting line stays hidden while the playlist is in its original order.
		assertEquals(View.GONE, m_playlists.findViewById(R.id.textViewPlaylistSorting).getVisibility());
	}

	@Test
	public void j41PlaysAPlaylistOrATrackInIt() {
		openRoot();
		// The play button on a playlist row plays the playlist from its first track, Salt Wind.
		rows().getView(row("Morning Coffee"), null, list()).findViewById(R.id.RowImagePlay).performClick();
		waitFor("the desktop plays the playlist", () -> m_desktop.isPlaying() && "spotify:track:saltwind".equals(m_desktop.currentTrack()));
		// Pausing here means the later isPlaying check proves that the track command started
		// playback again.
		m_desktop.playPause();
		tap("Morning Coffee");
		waitRows("Salt Wind", "Glass House", "Parlour Waltz", "Kite String");
		// Row 3 of 4 is past the middle and goes as -1.
		tap("Kite String");
		clickMenuItem(R.string.play);
		waitFor("the desktop plays the track", () -> m_desktop.isPlaying() && "spotify:track:kitestring".equals(m_desktop.currentTrack()));
	}

	/** A playlist opened as the user leaves shows its tracks on return, and its play buttons work. */
	@Test
	public void aPlaylistOpenedBeforeLeavingTheScreenIsShownOnReturn() {
		openRoot();
		// The desktop answers only once the screen is back.
		synchronized (m_desktop) {
			int row = row("Morning Coffee");
			list().performItemClick(rows().getView(row, null, list()), row, row);
			m_controller.pause().stop().start().resume();
		}
		waitRows("Salt Wind", "Glass House", "Parlour Waltz", "Kite String");
		// Row 1 is Glass House in the original order; performClick returns true only because the
		// button has a click listener.
		assertTrue(rows().getView(1, null, list()).findViewById(R.id.RowImagePlay).performClick());
		waitFor("the desktop plays the track", () -> m_desktop.isPlaying() && "spotify:track:glasshouse".equals(m_desktop.currentTrack()));
	}

	@Test
	public void j42QueuesAPlaylistOrATrack() {
		openRoot();
		// Its tracks are not loaded yet: the app offers to queue the playlist itself.
		longPress("Morning Coffee");
		clickMenuItem(R.string.queue);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.queue_playlist), shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Salt Wind appears twice because the queue already held it before the four playlist
		// tracks were added behind it.
		List<String> queue = List.of("spotify:track:saltwind", "spotify:track:saltwind", "spotify:track:glasshouse",
				"spotify:track:parlourwaltz", "spotify:track:kitestring");
		waitFor("the playlist queued", () -> m_desktop.queue(QueueJobsTest.STARRED).equals(queue));
		tap("Morning Coffee");
		waitRows("Salt Wind", "Glass House", "Parlour Waltz", "Kite String");
		tap("Glass House");
		clickMenuItem(R.string.queue);
		// Six entries now, with the single track added at the end, index 5.
		waitFor("the track queued", () -> m_desktop.queue(QueueJobsTest.STARRED).size() == 6);
		assertEquals("spotify:track:glasshouse", m_desktop.queue(QueueJobsTest.STARRED).get(5));
	}

	@Test
	public void j43OpensTheInfoOfAPlaylistTrack() {
		openMorningCoffee();
		tap("Parlour Waltz");
		clickMenuItem(R.string.gd_info);
		Intent intent = shadowOf(m_playlists).getNextStartedActivity();
		assertEquals(ActivityInfoTrack.class.getName(), intent.getComponent().getClassName());
		// The info screen receives the track's uri and name as string extras keyed by resource
		// strings.
		assertEquals("spotify:track:parlourwaltz", intent.getStringExtra(string(R.string.extra_favorite_uri)));
		assertEquals("Parlour Waltz", intent.getStringExtra(string(R.string.extra_favorite_name)));
	}

	@Test
	public void j44SortsAPlaylistAndKeepsTheChoice() {
		openMorningCoffee();
		actionBarMenu(m_playlists, R.integer.action_bar_sort, R.string.sort_by_title);
		// The first pick of a key sorts ascending, here alphabetical by title.
		assertEquals(List.of("Glass House", "Kite String", "Parlour Waltz", "Salt Wind"), names());
		// Back to the original order, which drops the stored choice, then a new choice.
		actionBarMenu(m_playlists, R.integer.action_bar_sort, R.string.original_order);
		actionBarMenu(m_playlists, R.integer.action_bar_sort, R.string.sort_by_title);
		actionBarMenu(m_playlists, R.integer.action_bar_sort, R.string.sort_by_title);
		// Picking title twice in a row flips the sort to descending, which reverses the previous
		// list.
		assertEquals(List.of("Salt Wind", "Parlour Waltz", "Kite String", "Glass House"), names());
		assertEquals("Sorted by title, descending", label(R.id.textViewPlaylistSorting));

		// Back to the top level, then out of the screen; in again and back into the playlist.
		while (!m_playlists.isFinishing()) {
			m_playlists.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			m_playlists.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		// The sort choice outlives this destroyed screen; reopen builds a new screen from the
		// saved intent.
		m_controller.pause().stop().destroy();
		reopen().findViewById(R.id.ButtonEditUserDataCancel).performClick();
		waitRows("Road Trips", "Morning Coffee", "Empty Crate");
		tap("Morning Coffee");
		// The playlist comes back sorted by title, descending, so the choice was kept across the
		// new screen.
		waitRows("Salt Wind", "Parlour Waltz", "Kite String", "Glass House");
		assertEquals("Sorted by title, descending", label(R.id.textViewPlaylistSorting));
	}

	@Test
	public void sortsByEachKeyBothWays() {
		openMorningCoffee();
		// Pairs of a sort menu entry's string id and a comparator for the order that key's
		// ascending pick must show.
		Object[][] keys = {
			{ R.string.sort_by_title, Comparator.comparing((PlaylistEntry e) -> e.getName().toLowerCase()) },
			{ R.string.sort_by_artist, Comparator.comparing((PlaylistEntry e) -> e.getArtist().toLowerCase().replaceFirst("^the ", "")) },
			{ R.string.sort_by_album, Comparator.comparing((PlaylistEntry e) -> e.getAlbum().toLowerCase()) },
			{ R.string.sort_by_length, Comparator.comparingInt(PlaylistEntry::getLength) },
			// Every track has the same creator, so the name decides.
			{ R.string.sort_by_creator, Comparator.comparing((PlaylistEntry e) -> e.getCreator() + e.getName().toLowerCase()) },
			// "Ascending" by date added shows the most recently added first.
			{ R.string.sort_by_add_time, Comparator.comparingInt(PlaylistEntry::getCreateTime).reversed() },
			{ R.string.original_order, Comparator.comparingInt(PlaylistEntry::getIndex) },
		};
		// Each key is picked twice. The first pick is checked against the comparator and the
		// second against its reverse, and the sorting line must end in the matching word each
		// time.
		for (Object[] key : keys) {
			@SuppressWarnings("unchecked")
			Comparator<PlaylistEntry> order = (Comparator<PlaylistEntry>) key[1];
			actionBarMenu(m_playlists, R.integer.action_bar_sort, (Integer) key[0]);
			assertSorted(string((Integer) key[0]), order);
			assertTrue(label(R.id.textViewPlaylistSorting).endsWith(", " + string(R.string.ascending)));
			actionBarMenu(m_playlists, R.integer.action_bar_sort, (Integer) key[0]);
			assertSorted(string((Integer) key[0]) + " descending", order.reversed());
			assertTrue(label(R.id.textViewPlaylistSorting).endsWith(", " + string(R.string.descending)));
		}
		// The loop ended on original order picked twice, which is descending, so the sorting line
		// still shows.
		assertEquals(View.VISIBLE, m_playlists.findViewById(R.id.textViewPlaylistSorting).getVisibility());
		// A third pick of original order returns to ascending, the one state whose sorting line is
		// hidden.
		actionBarMenu(m_playlists, R.integer.action_bar_sort, R.string.original_order);
		assertEquals(List.of("Salt Wind", "Glass House", "Parlour Waltz", "Kite String"), names());
		assertEquals(View.GONE, m_playlists.findViewById(R.id.textViewPlaylistSorting).getVisibility());
	}

	private void assertSorted(String what, Comparator<PlaylistEntry> order) {
		// Requiring four rows keeps a list emptied by the sort from passing the loop without any
		// comparison.
		assertEquals(4, rows().getCount());
		for (int i = 1; i < rows().getCount(); i++)
			assertTrue(what + ": " + names(), order.compare(rows().getItem(i - 1), rows().getItem(i)) <= 0);
	}

	@Test
	public void j45GivesTheDesktopPlayerAccountCredentials() {
		Dialog credentials = openPlaylists();
		((EditText) credentials.findViewById(R.id.EditTextUserName)).setText("deskuser  ");
		((EditText) credentials.findViewById(R.id.EditTextPassword)).setText("secret");
		credentials.findViewById(R.id.ButtonEditUserDataOk).performClick();
		// OK closes the dialog at once, before the desktop confirms the login.
		assertFalse(credentials.isShowing());
		waitFor("the desktop logged in", () -> "deskuser".equals(m_desktop.userName()));
		// The identity manager stores the account state the desktop reports; because the account
		// is not premium, isPremiumUser stays false.
		waitFor("the account state received",
				() -> "Logged in as deskuser: not a Premium account".equals(m_app.getIdentityMgr().getSpotifyState()));
		assertFalse(m_app.getIdentityMgr().isPremiumUser());
	}

	@Test
	public void aBlankUserNameIsSentTrimmedToEmpty() {
		openRoot();
		actionBarMenu(m_playlists, R.integer.action_bar_tools, R.string.set_user_info);
		Dialog credentials = ShadowDialog.getLatestDialog();
		((EditText) credentials.findViewById(R.id.EditTextUserName)).setText("deskuser");
		credentials.findViewById(R.id.ButtonEditUserDataOk).performClick();
		waitFor("the desktop logged in", () -> "deskuser".equals(m_desktop.userName()));

		actionBarMenu(m_playlists, R.integer.action_bar_tools, R.string.set_user_info);
		credentials = ShadowDialog.getLatestDialog();
		((EditText) credentials.findViewById(R.id.EditTextUserName)).setText("  ");
		credentials.findViewById(R.id.ButtonEditUserDataOk).performClick();
		assertFalse(credentials.isShowing());
		waitFor("the desktop got the empty user name", () -> "".equals(m_desktop.userName()));
	}

	@Test
	public void j46ShowsTheDesktopPlayerAccountState() {
		openRoot();
		actionBarMenu(m_playlists, R.integer.action_bar_tools, R.string.spotify_info);
		// With no login, the menu entry shows a toast of the state label followed by " Not logged
		// in".
		assertEquals(string(R.string.spotify_state) + " Not logged in", ShadowToast.getTextOfLatestToast());
	}
}
