/*
 * Checks the collection screens opened from the home screen's List menu: Starred, Personal,
 * Library, Inbox and Downloads. For each it checks the listed names, the sort caption, playback,
 * the row actions and the sort choice that is remembered, with m_desktop serving the data. Every
 * test starts from the connected home screen that connectWithAUsername sets up. The private open
 * helper goes through FavoritesJobsTest.openFromList and blocks until the track list shows exactly
 * the expected names, so later assertions read a fully loaded list. Reading and tapping rows reuse
 * FavoritesJobsTest's static helpers, while tracks and sortText find the screen's list and sort
 * caption by view id.
 */
package com.ralteto.android.spotimote;

import static com.ralteto.android.spotimote.FavoritesJobsTest.STARRED;
import static com.ralteto.android.spotimote.FavoritesJobsTest.openFromList;
import static com.ralteto.android.spotimote.FavoritesJobsTest.rowTexts;
import static com.ralteto.android.spotimote.FavoritesJobsTest.rowView;
import static com.ralteto.android.spotimote.FavoritesJobsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.InternalContainer.ActivityInternalContainer;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Jobs J56-J59: Starred, Personal, Library, Inbox and Downloads against the stand-in. */
public class CollectionsJobsTest extends AppTestBase {
	/**
	 * Library names in server order, shared by j56, j59 and the local-file test. Row 4 in this
	 * order is the entry aLocalFileInTheLibraryShowsItsDecodedTags inspects, and j59 expects these
	 * five to sort alphabetically by title.
	 */
	private static final List<String> LIBRARY = List.of("Lamplighter", "Driftwood", "Greenhouse Hymn", "Sleight of Hand", "First Take");
	/**
	 * The names as m_desktop lists Starred. The premium test expects the last one, Vanishing Act,
	 * to be missing, and the URI-less container test expects all six.
	 */
	private static final List<String> STARRED_NAMES = List.of("Salt Wind", "Harbour Lights", "Glass House", "Encore", "Compass Rose", "Vanishing Act");

	/**
	 * Connected home screen from which every collection in these tests is opened.
	 */
	private ActivityState m_home;

	@Before
	public void connectWithAUsername() {
		// The user name is stored before connecting, so the screens opened afterwards find it in
		// the settings.
		FavoritesJobsTest.setUsername();
		// Blocks until the app is connected, then keeps the started home activity.
		m_home = startConnected().get();
	}

	/** Not premium: each list is the collection's URIs, named through the metadata stand-in, in server order. */
	@Test
	public void j56OpenEachCollection() {
		// Map.of gives no iteration order, so the collections open in any order. Each pass opens
		// its own fresh screen, so the checks do not depend on one another.
		Map<Integer, List<String>> collections = Map.of(
				R.string.starred, STARRED_NAMES,
				R.string.personal, List.of("Tidal Maps", "Window Seat", "Parlour Waltz"),
				R.string.library, LIBRARY,
				R.string.inbox, List.of("Kite String", "North Star Radio"),
				R.string.downloads, List.of("Low Tide", "Gulls at Dawn", "Paper Kites"));
		for (Map.Entry<Integer, List<String>> collection : collections.entrySet()) {
			// open only returns once the rows equal the expected names exactly, so a wrong name or
			// order fails inside its wait.
			ActivityInternalContainer screen = open(collection.getKey(), collection.getValue());
			assertEquals(m_app.getString(collection.getKey()), screen.getTitle().toString());
			// The default caption is sorted_by, a space, create_time, a comma and a space, then
			// ascending, all as localized strings.
			assertEquals(m_app.getString(R.string.sorted_by) + " " + m_app.getString(R.string.create_time) + ", "
					+ m_app.getString(R.string.ascending), sortText(screen));
		}
	}

	/** Premium: Starred comes whole from getStarred, sorted by date added, without the unavailable track. */
	@Test
	public void j56PremiumStarredComesFromGetStarred() {
		// Premium is switched on and awaited before opening Starred, so the screen is built while
		// the app already counts the user as Premium.
		m_desktop.setPremiumForTest(true);
		waitFor("premium", () -> m_app.getIdentityMgr().isPremiumUser());
		ActivityInternalContainer starred = openFromList(m_home, R.string.starred, ActivityInternalContainer.class);
		// "Date added, ascending" puts the most recently starred first.
		waitFor("the starred tracks", () -> rowTexts(tracks(starred)).equals(
				List.of("Compass Rose", "Encore", "Glass House", "Harbour Lights", "Salt Wind")));
		// The unavailable track is still starred on m_desktop; only the list the app shows leaves
		// it out.
		assertTrue(m_desktop.isStarred("spotify:track:vanishingact"));
	}

	/** A URI container asked for without its URI shows Starred, the default. */
	@Test
	public void aUriContainerWithoutItsUriShowsStarred() {
		// An intent that names the URI container type but carries no URI extra.
		Intent intent = new Intent(m_app, ActivityInternalContainer.class);
		intent.putExtra(m_app.getString(R.string.extra_internal_container_type), m_app.getString(R.string.extra_internal_container_uri));
		ActivityInternalContainer screen = Robolectric.buildActivity(ActivityInternalContainer.class, intent).setup().get();
		waitFor("starred listed", () -> rowTexts(tracks(screen)).equals(STARRED_NAMES));
	}

	@Test
	public void j57PlayATrackFromACollection() {
		ActivityInternalContainer personal = open(R.string.personal, List.of("Tidal Maps", "Window Seat", "Parlour Waltz"));
		// Row 2 is Parlour Waltz, the third name; its play button should make m_desktop play
		// exactly that track.
		rowView(tracks(personal), 2).findViewById(R.id.RowImagePlay).performClick();
		waitFor("Parlour Waltz playing", () -> m_desktop.isPlaying() && "spotify:track:parlourwaltz".equals(m_desktop.currentTrack()));
	}

	@Test
	public void j58ActOnACollectionTrack() {
		ActivityInternalContainer inbox = open(R.string.inbox, List.of("Kite String", "North Star Radio"));
		ListView list = tracks(inbox);

		// Info on row 0 is expected to start ActivityInfoTrack, carrying the row's name and URI in
		// the favourite extras.
		clickMenuItem(tapRow(list, 0), R.string.info);
		Intent info = shadowOf(m_app).getNextStartedActivity();
		assertEquals(ActivityInfoTrack.class.getName(), info.getComponent().getClassName());
		assertEquals("Kite String", info.getStringExtra(m_app.getString(R.string.extra_favorite_name)));
		assertEquals("spotify:track:kitestring", info.getStringExtra(m_app.getString(R.string.extra_favorite_uri)));

		// The player is closed first so that Queue has to launch it; the last two waits below
		// check the launch and the launching toast.
		m_desktop.closePlayer();
		waitFor("the player closed", () -> !m_app.getStateMgr().isSpotifyLaunched());
		clickMenuItem(tapRow(list, 1), R.string.queue);
		// The track must end up in the queue that m_desktop keeps under the user's starred URI.
		waitFor("queued", () -> m_desktop.queue(STARRED).contains("spotify:track:northstarradio"));
		waitFor("the player launched", () -> m_desktop.isLaunched());
		waitFor("the launching toast", () -> m_app.getString(R.string.launching_spotify).equals(ShadowToast.getTextOfLatestToast()));

		// Search on row 0 asks for a track search on the row's name.
		clickMenuItem(tapRow(list, 0), R.string.search);
		Intent search = shadowOf(m_app).getNextStartedActivity();
		assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
		assertEquals(m_app.getString(R.string.extra_search_track), search.getStringExtra(m_app.getString(R.string.extra_search_type)));
		assertEquals("Kite String", search.getStringExtra(m_app.getString(R.string.extra_search_string)));

		// The Add favourite intent is handed to a freshly built ActivityFavorites, which is
		// expected to open its edit dialog already filled in.
		clickMenuItem(tapRow(list, 0), R.string.add_favorite);
		Intent add = shadowOf(m_app).getNextStartedActivity();
		Robolectric.buildActivity(ActivityFavorites.class, add).setup();
		// Other dialogs may be showing as well, so the dialog is picked by its favourite-name
		// field rather than by being the latest.
		Dialog dialog = ShadowDialog.getShownDialogs().stream()
				.filter(shown -> shown.findViewById(R.id.EditTextEditFavoriteName) != null).findFirst().get();
		// The prefilled name is the track name joined to a second value by " - ".
		assertEquals("Kite String - Paper Kites", ((EditText) dialog.findViewById(R.id.EditTextEditFavoriteName)).getText().toString());
		dialog.findViewById(R.id.ButtonEditFavoriteOk).performClick();
		// Pressing OK must leave m_desktop holding exactly this one favourite.
		waitFor("stored", () -> m_desktop.favorites().equals(Map.of("Kite String - Paper Kites", "spotify:track:kitestring")));
	}

	@Test
	public void j59SortACollectionAndKeepTheChoice() {
		ActivityInternalContainer library = open(R.string.library, LIBRARY);
		String byTitle = m_app.getString(R.string.sorted_by) + " " + m_app.getString(R.string.title) + ", ";
		sortBy(library, R.string.sort_by_title);
		assertEquals(byTitle + m_app.getString(R.string.ascending), sortText(library));
		assertEquals(List.of("Driftwood", "First Take", "Greenhouse Hymn", "Lamplighter", "Sleight of Hand"), rowTexts(tracks(library)));
		sortBy(library, R.string.sort_by_title);
		List<String> descending = List.of("Sleight of Hand", "Lamplighter", "Greenhouse Hymn", "First Take", "Driftwood");
		assertEquals(descending, rowTexts(tracks(library)));

		// A second screen opened afterwards must show the last choice, descending by title, in
		// both its caption and its rows.
		ActivityInternalContainer again = openFromList(m_home, R.string.library, ActivityInternalContainer.class);
		assertEquals(byTitle + m_app.getString(R.string.descending), sortText(again));
		assertEquals(descending, rowTexts(tracks(again)));

		// A reload keeps the sort.
		again.getGDActionBar().getItemFromId(R.integer.action_bar_refresh).getItemView().performClick();
		// Checked right after the click: the refresh item is already loading, which proves a
		// reload started before the wait below.
		assertTrue(FavoritesJobsTest.refreshItem(again).isLoading());
		waitFor("reloaded", () -> !FavoritesJobsTest.refreshItem(again).isLoading());
		assertEquals(descending, rowTexts(tracks(again)));
	}

	/** A spotify:local: URI in a collection is shown from its own decoded parts. */
	@Test
	public void aLocalFileInTheLibraryShowsItsDecodedTags() {
		ListView library = tracks(open(R.string.library, LIBRARY));
		// The second text line of row 4 is built from the parts encoded in its spotify:local: URI,
		// not from the metadata lookup.
		assertEquals("Garage Demos - The Basement Tapes",
				((TextView) rowView(library, 4).findViewById(R.id.RowTextView2)).getText().toString());
		// The adapter's Track object for that row carries the length taken from the same URI.
		assertEquals(187, ((Track) library.getAdapter().getItem(4)).m_length);
	}

	/** Opens the collection from the home List menu and waits for its tracks' names. */
	private ActivityInternalContainer open(int item, List<String> names) {
		ActivityInternalContainer screen = openFromList(m_home, item, ActivityInternalContainer.class);
		// The wait is labelled with the collection's localized name, so a timeout names the
		// collection that did not load.
		waitFor(m_app.getString(item) + " listed", () -> rowTexts(tracks(screen)).equals(names));
		return screen;
	}

	private void sortBy(ActivityInternalContainer screen, int item) {
		// Picks the given item from the action bar's sort menu.
		actionBarMenu(screen, R.integer.action_bar_sort, item);
	}

	private static ListView tracks(ActivityInternalContainer screen) {
		// The track list of a collection screen.
		return (ListView) screen.findViewById(R.id.listViewInternalContainerTracks);
	}

	private static String sortText(ActivityInternalContainer screen) {
		// The caption above the list that shows the current sort field and direction.
		return ((TextView) screen.findViewById(R.id.textViewInternalContainerSorting)).getText().toString();
	}
}
