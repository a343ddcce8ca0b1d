/*
 * Drives the home screen's secondary controls and checks the result both on `m_desktop` and in the
 * app's views: the star button, drawn gestures, the popups on the title and artist, and the
 * status-bar notification. Gestures skip touch input: `perform` hands a built `Gesture` straight
 * to the main screen's listener. Popups go through `menu`, which returns the activity an entry
 * started, or null when it started none. Server state changes arrive through pushes, so most
 * checks poll with `waitFor` rather than asserting at once.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Associate.ActivityAssociate;
import com.ralteto.android.spotimote.Associate.ActivityAssociateProperties;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.IntFunction;

/**
 * The home screen's other remote-control jobs (J21-J24): starring, gestures, the title and artist
 * menus and the status-bar notification, against the stand-in desktop server.
 */
public class NowPlayingActionsJobsTest extends NowPlayingTestBase {
	/**
	 * The notification checks read the notification posted under this id, so the app must post
	 * under the same one.
	 */
	private static final int NOTIFICATION_ID = 18111982;

	/** Taps the view, then an entry of the popup it shows; returns the activity that entry started. */
	private Intent menu(int viewId, int itemText) {
		click(viewId);
		clickMenuItem(itemText);
		// The result is null when the entry started no activity, and the track-info test relies on
		// that.
		return shadowOf(m_home).getNextStartedActivity();
	}

	private String extra(Intent intent, int key) {
		return intent.getStringExtra(m_app.getString(key));
	}

	/** A one-stroke gesture drawn on the screen with a little wobble, as in ResourcesTest. */
	private static Gesture stroke(int count, IntFunction<float[]> point) {
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < count; i++) {
			float[] p = point.apply(i);
			// The offset flips sign on every point, so even straight strokes come out slightly
			// jagged rather than perfectly straight.
			float wobble = (i % 2 == 0 ? 1 : -1) * 1.5f;
			// The points are 16 ms apart, so a stroke of 15 points spans 224 ms.
			points.add(new GesturePoint(60 + 150 * p[0] + wobble, 200 + 150 * p[1] - wobble, i * 16));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		return gesture;
	}

	private static Gesture repeat() {
		// The angle starts at −π/2 and steps by π/12 over 25 points, which is 24 steps or one full
		// turn. The loop starts and ends at unit point (0, −1), which is (60, 50) on the screen,
		// and passes (0, 1), which is (60, 350), at i = 12.
		return stroke(25, i -> new float[] { (float) Math.cos(-Math.PI / 2 + Math.PI * i / 12), (float) Math.sin(-Math.PI / 2 + Math.PI * i / 12) });
	}

	/** Delivers the gesture as the home screen's overlay does to its listener. */
	private void perform(Gesture gesture) {
		GestureOverlayView overlay = (GestureOverlayView) m_home.findViewById(R.id.mainGestures);
		// This calls the main screen's listener with the real overlay view, just as the overlay
		// itself would.
		m_app.getMain().onGesturePerformed(overlay, gesture);
	}

	private Notification notification() {
		// This is null when nothing is posted under the id, so it also serves as the check that
		// the notification was cancelled.
		return shadowOf((NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
	}

	@Test
	public void j21StarsAndUnstarsTheCurrentTrack() {
		// The star button belongs to premium accounts, so premium is switched on before
		// connecting.
		m_desktop.setPremiumForTest(true);
		connectedHome();
		// The star stays hidden until something plays.
		assertEquals(View.GONE, m_home.findViewById(R.id.actionStarTrack).getVisibility());
		click(R.id.actionPlayPause);
		waitFor("star shown while playing", () -> m_home.findViewById(R.id.actionStarTrack).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.star, icon(R.id.actionStarTrack));

		// The current track starts out starred, so the first tap unstars it and the second stars
		// it again.
		click(R.id.actionStarTrack);
		waitFor("unstarred", () -> !m_desktop.isStarred("spotify:track:saltwind"));
		waitFor("icon not starred", () -> icon(R.id.actionStarTrack) == R.drawable.not_starred);
		click(R.id.actionStarTrack);
		waitFor("starred again", () -> m_desktop.isStarred("spotify:track:saltwind"));
		waitFor("icon starred", () -> icon(R.id.actionStarTrack) == R.drawable.star);
	}

	@Test
	public void j22GesturesControlThePlayer() {
		connectedHome();
		// The library must be loaded before the gestures below can be recognized.
		assertTrue(m_app.getStateMgr().gestureLibraryLoaded());
		int volume = m_desktop.volume();
		// This is a left-to-right arc bowing upward, with y going down to −0.25 at the middle, and
		// it should go to the next track.
		perform(stroke(15, i -> new float[] { i / 14f, -0.25f * (float) Math.sin(Math.PI * i / 14) }));
		waitFor("next track", () -> "Lamplighter".equals(text(R.id.stateCurrentTrack)));
		// The same arc drawn right to left should go back to the previous track.
		perform(stroke(15, i -> new float[] { 1 - i / 14f, -0.25f * (float) Math.sin(Math.PI * i / 14) }));
		waitFor("previous track", () -> "Salt Wind".equals(text(R.id.stateCurrentTrack)));
		// A vertical line drawn from bottom to top should raise the volume by 10.
		perform(stroke(15, i -> new float[] { 0, 1 - i / 14f }));
		waitFor("volume up", () -> m_desktop.volume() == volume + 10);
		// Five points zigzag between y = 0 and y = 0.4, and this shape should turn shuffle on.
		perform(stroke(5, i -> new float[] { i / 4f, (i % 2) * 0.4f }));
		waitFor("shuffle on", () -> m_desktop.isShuffle());
		perform(repeat());
		waitFor("repeat on", () -> m_desktop.isRepeat());
		// Next followed by previous leaves the player on the track it started with.
		assertEquals("spotify:track:saltwind", m_desktop.currentTrack());
	}

	@Test
	public void anUnsureGestureDoesNothing() {
		connectedHome();
		int volume = m_desktop.volume();
		// The point i = 1 maps to (0.5, 1), and the whole sequence jumps around with no single
		// shape.
		Gesture scribble = stroke(9, i -> new float[] { (i * 7 % 5) / 4f, (i * 3 % 4) / 3f });
		// The library's best match for the scribble must score at most 4.0, which keeps the test
		// about a weak match and not about one that clearly fits.
		assertTrue(m_app.getStateMgr().getGestureLibrary().recognize(scribble).get(0).score <= 4.0);
		perform(scribble);
		// Actions are sent in order: once the repeat gesture has landed, the scribble would have too.
		perform(repeat());
		waitFor("repeat on", () -> m_desktop.isRepeat());
		// Each of these checks rules out one gesture action the scribble might have triggered.
		assertFalse(m_desktop.isShuffle());
		assertEquals(volume, m_desktop.volume());
		assertEquals("spotify:track:saltwind", m_desktop.currentTrack());
	}

	@Test
	public void j23SearchesShowsInfoAndAddsTheCurrentTrackToFavourites() {
		connectedHome();
		Intent search = menu(R.id.stateCurrentTrack, R.string.search);
		assertEquals(ActivitySearch.class.getName(), search.getComponent().getClassName());
		// A search started from the title is typed as a track search and carries the title.
		assertEquals(m_app.getString(R.string.extra_search_track), extra(search, R.string.extra_search_type));
		assertEquals("Salt Wind", extra(search, R.string.extra_search_string));

		Intent artist = menu(R.id.stateCurrentArtist, R.string.search);
		assertEquals(m_app.getString(R.string.extra_search_artist), extra(artist, R.string.extra_search_type));
		assertEquals("Northern Lanterns", extra(artist, R.string.extra_search_string));

		Intent info = menu(R.id.stateCurrentTrack, R.string.gd_info);
		assertEquals(ActivityInfoTrack.class.getName(), info.getComponent().getClassName());
		// The info name joins the track and the artist, and the URI is the one the server pushed.
		assertEquals("Salt Wind - Northern Lanterns", extra(info, R.string.extra_favorite_name));
		assertEquals("spotify:track:saltwind", extra(info, R.string.extra_favorite_uri));

		Intent favorite = menu(R.id.stateCurrentTrack, R.string.add_favorite);
		// The favourites screen is built from the captured intent, which makes it open its edit
		// dialog.
		Robolectric.buildActivity(ActivityFavorites.class, favorite).setup();
		Dialog dialog = null;
		// The edit dialog is picked by its OK button, so other dialogs that were shown earlier are
		// skipped.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown.isShowing() && shown.findViewById(R.id.ButtonEditFavoriteOk) != null)
				dialog = shown;
		assertEquals("Salt Wind - Northern Lanterns", ((TextView) dialog.findViewById(R.id.EditTextEditFavoriteName)).getText().toString());
		dialog.findViewById(R.id.ButtonEditFavoriteOk).performClick();
		// Favourites on `m_desktop` are keyed by name, so this checks both the name that was kept
		// and the URI.
		waitFor("favourite added", () -> "spotify:track:saltwind".equals(m_desktop.favorites().get("Salt Wind - Northern Lanterns")));
	}

	@Test
	public void trackInfoIsUnavailableWhenTheServerSendsNoTrackUri() {
		connectedHome();
		// The saved server's Track info box is turned off on the Servers screen; Connect then tells
		// the server, which leaves the track out of its pushes.
		ActivityAssociate servers = Robolectric.buildActivity(ActivityAssociate.class, new Intent(m_app, ActivityAssociate.class)).setup().get();
		ListView rows = (ListView) servers.findViewById(R.id.ListViewAssociateSelect);
		// Row 0 is the saved server, and tapping it opens the popup that offers Edit.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		clickMenuItem(R.string.edit);
		Intent edit = shadowOf(servers).getNextStartedActivity();
		Activity properties = Robolectric.buildActivity(ActivityAssociateProperties.class, edit).setup().get();
		((CheckBox) properties.findViewById(R.id.CheckBoxAssociatePropertiesTrackInfo)).setChecked(false);
		properties.findViewById(R.id.ButtonAssociatePropertiesOk).performClick();
		// Robolectric does not pass results between activities built by hand, so the properties
		// screen's result code is handed to the servers screen here.
		shadowOf(servers).receiveResult(edit, shadowOf(properties).getResultCode(), null);
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		clickMenuItem(R.string.connect);
		// Toggling play makes the server push a new state, so the wait below sees a push sent
		// under the new setting.
		m_desktop.playPause();
		waitFor("reconnected, with pushes that leave out the track",
				() -> m_app.getStateMgr().isPlaying() && "".equals(text(R.id.stateCurrentTrack)));

		// With no track URI the Info entry starts nothing and shows a toast instead.
		assertNull(menu(R.id.stateCurrentTrack, R.string.gd_info));
		assertEquals(m_app.getString(R.string.unavailable_activate_get_track_info), ShadowToast.getTextOfLatestToast());
		// Adding a favourite needs the URI too, so it also starts nothing.
		assertNull(menu(R.id.stateCurrentTrack, R.string.add_favorite));
	}

	@Test
	public void j24NotifiesTheCurrentTrackUntilTurnedOff() {
		connectedHome();
		// The ticker reads artist then track, while the title and text below carry each part on
		// its own.
		waitFor("notification", () -> notification() != null && "Northern Lanterns - Salt Wind".equals(String.valueOf(notification().tickerText)));
		assertEquals("Salt Wind", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Northern Lanterns", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens the state screen.
		assertEquals(ActivityState.class.getName(),
				shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
		m_desktop.nextTrack();
		waitFor("notification follows", () -> "Northern Lanterns - Lamplighter".equals(String.valueOf(notification().tickerText)));

		Preferences settings = Robolectric.buildActivity(Preferences.class, new Intent(m_app, Preferences.class)).setup().get();
		((CheckBoxPreference) settings.getPreferenceScreen().findPreference(m_app.getString(R.string.preferences_allow_notifications)))
				.setChecked(false);
		// Idling the looper runs whatever the preference change queued before the notification is
		// checked.
		ShadowLooper.idleMainLooper();
		assertNull(notification());
	}
}
