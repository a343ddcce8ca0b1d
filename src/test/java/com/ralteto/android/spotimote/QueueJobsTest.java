/*
 * Drives the play-queue screen. openQueue connects the home screen, enters the user name, starts
 * the queue screen from the intent the home screen sends, and waits until the rows match the
 * desktop server's starred queue. Each test then acts through the action-bar Queue popup, a row's
 * long-press popup or a row click, and waits again through waitShown, which also needs loading to
 * have stopped and every name to have been looked up. homeListWithUsername, pressAndHold and the
 * user constants are shared with the playlists tests.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Queue.ActivityQueue;
import com.ralteto.android.spotimote.Queue.ArrayAdapterQueue;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import greendroid.widget.LoaderActionBarItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The play queue screen (J33-J38), opened from the home screen's List menu after the user name
 * is entered in the dialog that menu opens, against the stand-in desktop server's queue.
 */
public class QueueJobsTest extends AppTestBase {
	static final String USER = "deskuser";
	/**
	 * The context uri that m_desktop.queue is read with, built from the same user name the dialog
	 * is given.
	 */
	static final String STARRED = "spotify:user:" + USER + ":starred";

	private ActivityState m_home;
	private ActivityQueue m_queue;

	/** Connects, opens the home List menu and enters the user name in the dialog it shows. */
	static ListView homeListWithUsername(ActivityState home) {
		home.getGDActionBar().getItemFromId(R.integer.action_bar_playlists).getItemView().performClick();
		// The popup is captured before the dialog is handled, since the latest dialog is then the
		// user name prompt that opened with it.
		ListView menu = popupMenu();
		Dialog username = ShadowDialog.getLatestDialog();
		((EditText) username.findViewById(R.id.EditTextEditUsername)).setText(USER);
		username.findViewById(R.id.ButtonEditUsernameOk).performClick();
		return menu;
	}

	/** Home List → Queue, then waits until the screen shows the stand-in's queue. */
	private void openQueue() {
		m_home = startConnected().get();
		clickMenuItem(homeListWithUsername(m_home), R.string.queue);
		Intent intent = shadowOf(m_home).getNextStartedActivity();
		assertEquals(ActivityQueue.class.getName(), intent.getComponent().getClassName());
		m_queue = Robolectric.buildActivity(ActivityQueue.class, intent).setup().get();
		waitShown();
	}

	private ArrayAdapterQueue rows() {
		// The rows come from the app's queue manager, the adapter behind the screen's list.
		return m_app.getQueueMgr().getQueueAdapter();
	}

	private List<String> shownUris() {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < rows().getCount(); i++)
			uris.add(rows().getItem(i).m_uri);
		return uris;
	}

	private LoaderActionBarItem refreshItem() {
		return (LoaderActionBarItem) m_queue.getGDActionBar().getItemFromId(R.integer.action_bar_refresh);
	}

	/** Until the list, loaded and with every name looked up, shows what the stand-in's queue holds. */
	private void waitShown() {
		waitFor("the queue shown as the stand-in holds it", () -> {
			if (refreshItem().isLoading() || !shownUris().equals(m_desktop.queue(STARRED)))
				return false;
			for (int i = 0; i < rows().getCount(); i++)
				if (rows().getItem(i).m_name.equals(rows().getItem(i).m_uri))
					return false;
			return true;
		});
	}

	/** Action bar Queue item → that entry of its popup. */
	private void queueMenu(int item) {
		actionBarMenu(m_queue, R.integer.action_bar_queue, item);
	}

	/** Long-press on a row → that entry of its popup. */
	private void rowMenu(int row, int item) {
		pressAndHold((ListView) m_queue.findViewById(R.id.listViewQueue), row);
		clickMenuItem(item);
	}

	/** A finger held on the row past the long-press time, then lifted: no item click may follow. */
	static void pressAndHold(ListView list, int row) {
		// setSelection brings the row into view, and idling lays the list out so that the row's
		// child view exists.
		list.setSelection(row);
		ShadowLooper.idleMainLooper();
		// Children are indexed from the first visible row, so the adapter position is offset by
		// it.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		AdapterView.OnItemClickListener click = list.getOnItemClickListener();
		// Any item click during the gesture fails the test; the listener saved above is put back
		// at the end.
		list.setOnItemClickListener((parent, view, position, id) -> fail("an item click after the long press"));
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twice the long-press timeout lets the long-press callback fire before the finger lifts.
		ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		// The up event keeps the down time, so the two events form one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		list.setOnItemClickListener(click);
	}

	/** Fills the queue through the queue menu with the starred collection (5 tracks). */
	private void queueStarred() {
		queueMenu(R.string.queue_starred);
		waitShown();
	}

	@Test
	public void j33ShowsAndRefreshesTheQueue() {
		openQueue();
		// Before anything is queued, the list holds one row: Salt Wind, the queue's current track.
		assertEquals(1, rows().getCount());
		View row = rows().getView(0, null, (ListView) m_queue.findViewById(R.id.listViewQueue));
		assertEquals("Salt Wind", ((TextView) row.findViewById(R.id.RowTextView)).getText().toString());
		assertEquals("Harbour Lights - Northern Lanterns", ((TextView) row.findViewById(R.id.RowTextView2)).getText().toString());

		m_desktop.nextTrack();
		m_queue.getGDActionBar().getItemFromId(R.integer.action_bar_refresh).getItemView().performClick();
		// The refresh item shows that it is loading as soon as it is clicked, before the desktop
		// answers.
		assertTrue(refreshItem().isLoading());
		waitShown();
		// After nextTrack, the first row is the new current track.
		assertEquals("Lamplighter", rows().getItem(0).m_name);
	}

	@Test
	public void j34PlaysATrackFromTheQueue() {
		openQueue();
		// Six rows: the current track plus the five starred tracks.
		queueStarred();
		// Row 2 of 6, before the middle: the desktop jumps there and drops the entries before it.
		ListView list = (ListView) m_queue.findViewById(R.id.listViewQueue);
		list.performItemClick(rows().getView(2, null, list), 2, 2);
		waitFor("the desktop plays the queued track", () -> "spotify:track:harbourlights".equals(m_desktop.currentTrack()));
		assertTrue(m_desktop.isPlaying());
		// Dropping rows 0 and 1 leaves 4 of the 6 entries on the desktop.
		assertEquals(4, m_desktop.queue(STARRED).size());
		waitShown();
	}

	@Test
	public void playingPastTheMiddleSendsTheOffsetFromTheEnd() {
		openQueue();
		queueStarred();
		queueStarred();
		// 11 rows: the current track, then the starred tracks twice. Row 8 is the second
		// "Glass House"; sent as 8 - 11 = -3, it plays that copy, not the first one.
		rows().getView(8, null, null).findViewById(R.id.RowImagePlay).performClick();
		waitFor("the desktop plays the queued track", () -> "spotify:track:glasshouse".equals(m_desktop.currentTrack()));
		assertEquals(List.of("spotify:track:glasshouse", "spotify:track:encore", "spotify:track:compassrose"),
				m_desktop.queue(STARRED));
		waitShown();
	}

	@Test
	public void j35RemovesATrackFromTheQueue() {
		openQueue();
		queueStarred();
		queueStarred();
		// Copied from the desktop so that the expected list uses the same indexes as the rows.
		List<String> expected = new ArrayList<String>(m_desktop.queue(STARRED));
		// Row 7 of 11 (the second "Harbour Lights") is past the middle: only that copy goes.
		expected.remove(7);
		rowMenu(7, R.string.delete);
		waitShown();
		assertEquals(expected, m_desktop.queue(STARRED));
		assertEquals(expected, shownUris());
	}

	@Test
	public void j36OpensTheInfoOfAQueuedTrack() {
		openQueue();
		rowMenu(0, R.string.info);
		Intent intent = shadowOf(m_queue).getNextStartedActivity();
		assertEquals(ActivityInfoTrack.class.getName(), intent.getComponent().getClassName());
		assertEquals("spotify:track:saltwind", intent.getStringExtra(string(R.string.extra_favorite_uri)));
		ActivityInfoTrack info = Robolectric.buildActivity(ActivityInfoTrack.class, intent).setup().get();
		waitFor("the track's info shown",
				() -> "Salt Wind".equals(((TextView) info.findViewById(R.id.TextViewTrackName)).getText().toString()));
	}

	@Test
	public void j37ClearsTheQueue() {
		openQueue();
		queueStarred();
		queueMenu(R.string.clean);
		waitShown();
		// Clearing keeps only the current track.
		assertEquals(List.of("spotify:track:saltwind"), m_desktop.queue(STARRED));
		assertEquals(1, rows().getCount());
	}

	@Test
	public void j38QueuesEachCollection() {
		openQueue();
		int[] items = { R.string.queue_starred, R.string.queue_personal, R.string.queue_downloads, R.string.queue_library,
				R.string.queue_inbox };
		// Starred 5, personal 3, downloads 3, library 5 (a local file among them), inbox 2.
		int[] sizes = { 6, 9, 12, 17, 19 };
		for (int i = 0; i < items.length; i++) {
			queueMenu(items[i]);
			waitShown();
			assertEquals(sizes[i], rows().getCount());
		}
		// Index 16 is the last of the five library rows, which run from 12 to 16; its album is
		// carried in the queue rows as well.
		assertEquals("First Take", rows().getItem(16).m_name);
		assertEquals("Garage Demos", rows().getItem(16).m_album);
	}

	@Test
	public void queueWideActionsAreRefusedWhileTheQueueLoads() {
		openQueue();
		queueStarred();
		// The refresh puts the queue into loading, so the clean that follows is refused with a
		// toast.
		m_queue.getGDActionBar().getItemFromId(R.integer.action_bar_refresh).getItemView().performClick();
		queueMenu(R.string.clean);
		assertEquals(string(R.string.unavailable_when_queue_is_loading), ShadowToast.getTextOfLatestToast());
		waitShown();
		// The desktop still holds all six entries, so nothing was cleared.
		assertEquals(6, m_desktop.queue(STARRED).size());
	}

	@Test
	public void queueWideActionsAreRefusedOnAnEmptyQueue() {
		openQueue();
		// The desktop server goes away: the list is emptied.
		m_standIn.stop();
		waitFor("the queue emptied", () -> rows().getCount() == 0 && !m_app.getNetworkLayer().isConnected());
		queueMenu(R.string.queue_starred);
		// Queuing the starred collection is refused with a toast, and no load starts, so the
		// refresh item stays idle.
		assertEquals(string(R.string.unavailable_when_queue_is_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(refreshItem().isLoading());
	}
}
