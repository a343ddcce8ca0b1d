/*
 * Drives the search screen through its own views under Robolectric. Each test opens ActivitySearch
 * from the intent the home screen started, types keywords, presses Search and reads the ListView
 * rows. Results arrive asynchronously, so the helpers wait for the progress dialog to close, or
 * for the adapter count to reach a value, instead of asserting at once. Reaching the last row asks
 * for the next page, which the paging tests see as the count growing from 10 to 11, or staying at
 * 4 on a short last page. Tapping a row opens a popup whose item is picked by its text, and its
 * play, queue or info action is checked against m_desktop or the started intent.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** The search screen against the stand-in metadata service (J25-J29). */
public class SearchJobsTest extends AppTestBase {

	/**
	 * The home activity each test starts first. openSearch reads the next activity it started, so
	 * it must be set before any search helper runs.
	 */
	private ActivityState m_home;

	/** Opens the search of that kind from the home screen's Search popup, as the app starts it. */
	private ActivitySearch openSearch(int kind) {
		actionBarMenu(m_home, R.integer.action_bar_search, kind);
		// getNextStartedActivity takes the intent the popup item sent, so ActivitySearch is built
		// with the same extras the app passed.
		Intent intent = shadowOf(m_home).getNextStartedActivity();
		// setup runs create, start and resume, so the views exist before the helpers look them up.
		return Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
	}

	/** Types the keywords, presses Search and waits for the progress dialog to close. */
	private ListView search(ActivitySearch activity, String keywords) {
		((EditText) activity.findViewById(R.id.EditTextKeywords)).setText(keywords);
		activity.findViewById(R.id.ButtonSearch).performClick();
		// The latest dialog is taken right after the click, so it is the progress dialog this
		// search showed. Waiting on that object avoids mistaking a later dialog for it.
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("search results", () -> !progress.isShowing());
		return (ListView) activity.findViewById(R.id.listViewSearch);
	}

	/** Scrolls the list to its last row and lets it lay out. */
	private static void scrollToEnd(ListView list) {
		// Selecting index count - 1 (9 on a 10-row first page) brings the last row on screen,
		// which j26 relies on to load the next page.
		list.setSelection(list.getAdapter().getCount() - 1);
		// Idling the main looper for 100 ms lets layout and the scroll callbacks run before the
		// caller checks anything.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	/** Taps a result row, then the popup item with that text. */
	private void clickResult(ListView list, int position, int item) {
		// The looper runs first so the rows are laid out; without that, getChildAt can find no
		// view for the row.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible one. For example, position 10 with row 3 first on screen is child 7. The
		// position also serves as the item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		clickMenuItem(item);
	}

	/**
	 * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
	 * for rows scrolled away. id picks which text view of the row is read.
	 */
	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void j25OpensTheArtistSearchFromTheHomeScreen() {
		m_home = startHome().get();
		ActivitySearch search = openSearch(R.string.search_artist);
		// The title is the search word and the kind word, joined by one space.
		assertEquals(m_app.getString(R.string.search) + " " + m_app.getString(R.string.artist_l), search.getTitle().toString());
		// With no earlier search in this run, the list starts with no rows.
		assertEquals(0, ((ListView) search.findViewById(R.id.listViewSearch)).getAdapter().getCount());
	}

	@Test
	public void j26SearchesTracksAndLoadsTheNextPageAtTheEnd() {
		m_home = startHome().get();
		ListView list = search(openSearch(R.string.search_track), "northern lanterns");
		// The first page holds 10 rows. Row 0 has the track name in its first text view and two
		// names joined by " - " in its second.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Salt Wind", rowText(list, 0, R.id.RowTextView));
		assertEquals("Harbour Lights - Northern Lanterns", rowText(list, 0, R.id.RowTextView2));
		scrollToEnd(list);
		// Exactly one more row arrives, so a count of 11 shows the second page was appended to the
		// first.
		waitFor("the second page", () -> list.getAdapter().getCount() == 11);
		assertEquals("Last Ferry Home", rowText(list, 10, R.id.RowTextView));
	}

	/** A page that fails to load is reported, and asked for again at the next end of the list. */
	@Test
	public void aFailedPageIsAskedForAgain() throws Exception {
		m_home = startConnected().get();
		ListView list = search(openSearch(R.string.search_track), "northern lanterns");
		// Stopping m_standIn makes the next page request fail while the first page stays in the
		// adapter.
		m_standIn.stop();
		scrollToEnd(list);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the page failed", () -> !progress.isShowing());
		// The failure shows up as the generic error toast, with the list left at 10 rows.
		assertEquals(m_app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		// Restarted on the same ports, so the retried request can reach it.
		m_standIn = StandIn.start(SERVER_PORT, WEB_PORT);
		// Only a fresh layout with the list still at its end follows; no second scroll is made
		// before the page is expected.
		list.requestLayout();
		waitFor("the second page", () -> list.getAdapter().getCount() == 11);
	}

	/** Results that come after the screen is closed are kept for the next one. */
	@Test
	public void resultsAfterTheScreenClosedAreKept() {
		m_home = startHome().get();
		actionBarMenu(m_home, R.integer.action_bar_search, R.string.search_track);
		// The controller is kept, not just the activity, so the screen can be taken through pause,
		// stop and destroy.
		ActivityController<ActivitySearch> search = Robolectric.buildActivity(ActivitySearch.class, shadowOf(m_home).getNextStartedActivity()).setup();
		((EditText) search.get().findViewById(R.id.EditTextKeywords)).setText("northern lanterns");
		search.get().findViewById(R.id.ButtonSearch).performClick();
		// They are handled on the main looper, which runs again only once the screen is gone.
		search.pause().stop().destroy();
		// The count is read from the search manager's tracks adapter, which is still there after
		// the activity is destroyed.
		waitFor("the results", () -> m_app.getSearchMgr().getTracksAdapter().getCount() == 10);
		// A new search screen lists those 10 rows without a new search being run.
		assertEquals(10, ((ListView) openSearch(R.string.search_track).findViewById(R.id.listViewSearch)).getAdapter().getCount());
	}

	@Test
	public void scrollingToTheEndOfTheLastPageRequestsNoOther() {
		m_home = startHome().get();
		ListView list = search(openSearch(R.string.search_track), "glass house");
		// "glass house" gives 4 rows, fewer than the 10 of a full page, so this first page is also
		// the last.
		assertEquals(4, list.getAdapter().getCount());
		Dialog progress = ShadowDialog.getLatestDialog();
		scrollToEnd(list);
		// The same dialog object after scrolling means no new progress dialog was shown, so no
		// page was asked for.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void aSearchWithNoResultsLeavesTheListEmpty() {
		m_home = startHome().get();
		ListView list = search(openSearch(R.string.search_album), "no such album");
		Dialog progress = ShadowDialog.getLatestDialog();
		// Laying out the empty list again (the keyboard closing) reports a scroll at its end.
		list.requestLayout();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(0, list.getAdapter().getCount());
		// The dialog captured before the extra layout is still the latest, so the empty list asked
		// for nothing.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void j27PlaysAnAlbumResult() {
		m_home = startConnected().get();
		ListView list = search(openSearch(R.string.search_album), "glass house");
		// The second text view of an album row holds the artist name.
		assertEquals("Mira Vale", rowText(list, 0, R.id.RowTextView2));
		clickResult(list, 0, R.string.play);
		// Both the playing state and the current track go in one condition so they must hold at
		// the same moment.
		waitFor("the stand-in plays the album", () -> m_desktop.isPlaying() && "spotify:track:glasshouse".equals(m_desktop.currentTrack()));
	}

	@Test
	public void j28QueuesATrackResult() {
		m_home = startConnected().get();
		// The queue checked below is read under a URI that contains this user name.
		m_app.getIdentityMgr().setUsername("deskuser");
		ListView list = search(openSearch(R.string.search_track), "low tide");
		clickResult(list, 0, R.string.queue);
		waitFor("the stand-in queues the track", () -> m_desktop.queue("spotify:user:deskuser:starred").contains("spotify:track:lowtide"));
	}

	@Test
	public void j29OpensTheInfoScreenOfAnArtistResult() {
		m_home = startHome().get();
		ActivitySearch search = openSearch(R.string.search_artist);
		ListView list = search(search, "mira vale");
		clickResult(list, 0, R.string.info);
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(ActivityInfoArtist.class.getName(), intent.getComponent().getClassName());
		// The chosen artist's URI travels as an extra whose key is the extra_favorite_uri string.
		assertEquals("spotify:artist:miravale", intent.getStringExtra(m_app.getString(R.string.extra_favorite_uri)));
		ActivityInfoArtist info = Robolectric.buildActivity(ActivityInfoArtist.class, intent).setup().get();
		TextView name = (TextView) info.findViewById(R.id.TextViewArtistName);
		waitFor("the artist looked up", () -> "Mira Vale".equals(name.getText().toString()));
		// The info screen stays open after the lookup fills in the name.
		assertFalse(info.isFinishing());
	}
}
