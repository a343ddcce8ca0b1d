/*
 * Opens the track, album and artist info screens on URIs that the metadata service knows or does
 * not know, and checks both the fields shown and what the row and title popups do. Each screen is
 * built with the intent extras that `open` sets, and the checks poll with `awaitText` because the
 * lookups answer asynchronously. Popup entries are picked through `clickMenuItem` from the base
 * class. Any activity a popup starts is read from the shadow's started-activity queue, because
 * Robolectric does not launch it.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.spotimote.Lookup.ActivityInfoAlbum;
import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The track, album and artist info screens against the stand-in metadata service (J30-J32). */
public class InfoJobsTest extends AppTestBase {

	/** Opens an info screen with the extras every Info action sends: a name and a URI. */
	private <T extends Activity> T open(Class<T> activityClass, String name, String uri) {
		// The intent names the screen class directly, so the screen starts with no resolving.
		Intent intent = new Intent(m_app, activityClass);
		// The name and URI extras use string-resource keys, the same keys the checks below read
		// back from started intents.
		intent.putExtra(m_app.getString(R.string.extra_favorite_name), name);
		intent.putExtra(m_app.getString(R.string.extra_favorite_uri), uri);
		// `setup()` runs the whole create, start and resume sequence, so each screen has sent its
		// lookup before this returns.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	private static TextView text(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	private static void awaitText(Activity activity, int id, String expected) {
		// The label is read fresh on every poll, so the wait ends as soon as the lookup's answer
		// has been written into the view.
		waitFor(expected + " shown", () -> expected.equals(text(activity, id).getText().toString()));
	}

	private static String rowText(ListView list, int position) {
		// A null convert view makes the adapter inflate a new row, so the text read always belongs
		// to this position rather than to a reused view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.RowTextView)).getText().toString();
	}

	/** Taps a row, then the popup item with that text. */
	private void clickRow(ListView list, int position, int item) {
		// The position is passed as the item id as well, so a handler that reads either value gets
		// the same row.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		clickMenuItem(item);
	}

	/** Opens the screen on a URI the service does not know, then waits for a lookup asked after it. */
	private Activity openUnknown(Class<? extends Activity> activityClass, String uri) {
		Activity activity = open(activityClass, "Nothing", uri);
		// A known track is opened after the unknown URI and waited on, so the earlier lookup has
		// had its turn by the time this returns, and the empty fields checked later are not a race
		// against a late answer.
		awaitText(open(ActivityInfoTrack.class, "Salt Wind", "spotify:track:saltwind"), R.id.TextViewTrackName, "Salt Wind");
		return activity;
	}

	@Test
	public void j30ShowsATrackAndPlaysItStartingThePlayer() {
		// The player is closed only after connecting, so the Play below has to launch the desktop
		// player before it can play.
		startConnected();
		m_desktop.closePlayer();
		// This waits for the app's own state to see the closed player, so the Play below takes the
		// launching path.
		waitFor("the player shown closed", () -> !m_app.getStateMgr().isSpotifyLaunched());
		ActivityInfoTrack track = open(ActivityInfoTrack.class, "Low Tide", "spotify:track:lowtide");
		awaitText(track, R.id.TextViewTrackName, "Low Tide");
		assertEquals("3m 21s", text(track, R.id.TextViewTrackLength).getText().toString());
		assertEquals("Northern Lanterns", text(track, R.id.TextViewArtistName).getText().toString());
		assertEquals("Harbour Lights", text(track, R.id.TextViewAlbumName).getText().toString());

		// Tapping the track name opens the popup whose Play entry is chosen next.
		text(track, R.id.TextViewTrackName).performClick();
		clickMenuItem(R.string.play);
		// The check covers all three facts: the player was launched, it is playing, and its
		// current track is the one this screen shows.
		waitFor("the stand-in plays the track", () -> m_desktop.isLaunched() && m_desktop.isPlaying()
				&& "spotify:track:lowtide".equals(m_desktop.currentTrack()));
		waitFor("the launching toast", () -> m_app.getString(R.string.launching_spotify).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void j31ShowsAnAlbumAndQueuesOneOfItsTracks() {
		startConnected();
		// The queue checked at the end is keyed by this username, in the form
		// `spotify:user:deskuser:starred`.
		m_app.getIdentityMgr().setUsername("deskuser");
		ActivityInfoAlbum album = open(ActivityInfoAlbum.class, "Harbour Lights", "spotify:album:harbourlights");
		awaitText(album, R.id.TextViewAlbumName, "Harbour Lights");
		assertEquals("Northern Lanterns", text(album, R.id.TextViewArtistName).getText().toString());
		assertEquals("2009", text(album, R.id.TextViewReleaseDate).getText().toString());
		ListView tracks = (ListView) album.findViewById(R.id.listViewTracks);
		// There are 6 tracks, and row 1 is the second of them, Lamplighter.
		assertEquals(6, tracks.getAdapter().getCount());
		assertEquals("Lamplighter", rowText(tracks, 1));
		// Its rows read light on the dark list.
		assertEquals(Color.WHITE, ((TextView) tracks.getAdapter().getView(1, null, tracks).findViewById(R.id.RowTextView)).getCurrentTextColor());
		clickRow(tracks, 1, R.string.info);
		// The started intent's name joins the track and the album with " - ".
		assertEquals("Lamplighter - Harbour Lights",
				shadowOf(album).getNextStartedActivity().getStringExtra(m_app.getString(R.string.extra_favorite_name)));

		// The same row is used again, now through the Queue entry.
		clickRow(tracks, 1, R.string.queue);
		waitFor("the stand-in queues the track", () -> m_desktop.queue("spotify:user:deskuser:starred").contains("spotify:track:lamplighter"));
	}

	@Test
	public void j32ShowsAnArtistsAlbumsAndOpensOne() {
		// Only the home screen is started and there is no desktop connection, so this test covers
		// the info screens without a connected server.
		startHome();
		ActivityInfoArtist artist = open(ActivityInfoArtist.class, "Mira Vale", "spotify:artist:miravale");
		awaitText(artist, R.id.TextViewArtistName, "Mira Vale");
		ListView albums = (ListView) artist.findViewById(R.id.listViewAlbums);
		assertEquals(2, albums.getAdapter().getCount());
		// Album rows read as the name followed by the year in brackets.
		assertEquals("Glass House (2015)", rowText(albums, 0));
		assertEquals("Paper Kites (2018)", rowText(albums, 1));

		clickRow(albums, 0, R.string.info);
		Intent intent = shadowOf(artist).getNextStartedActivity();
		assertEquals(ActivityInfoAlbum.class.getName(), intent.getComponent().getClassName());
		// Album names from an artist screen join the album and the artist, which is the reverse
		// order of the track rows on an album screen.
		assertEquals("Glass House - Mira Vale", intent.getStringExtra(m_app.getString(R.string.extra_favorite_name)));
		// The started intent is built into an activity by hand, because Robolectric only records
		// it.
		Activity album = Robolectric.buildActivity(ActivityInfoAlbum.class, intent).setup().get();
		awaitText(album, R.id.TextViewAlbumName, "Glass House");
		assertEquals(4, ((ListView) album.findViewById(R.id.listViewTracks)).getAdapter().getCount());
	}

	@Test
	public void unknownUrisLeaveTheInfoScreensOpenAndEmpty() {
		startHome();
		// Each of the three screens is opened through `openUnknown`, so all their lookups have
		// finished before the loop checks them.
		Activity track = openUnknown(ActivityInfoTrack.class, "spotify:track:nosuchtrack");
		Activity[] screens = { track, openUnknown(ActivityInfoAlbum.class, "spotify:album:nosuchalbum"),
				openUnknown(ActivityInfoArtist.class, "spotify:artist:nosuchartist") };
		for (Activity screen : screens) {
			// An unknown URI must neither close the screen nor fill in an artist.
			assertFalse(screen.isFinishing());
			assertEquals("", text(screen, R.id.TextViewArtistName).getText().toString());
		}
		text(track, R.id.TextViewTrackName).performClick();
		// With no track loaded, tapping the name opens no popup at all.
		assertNull(shadowOf(m_app).getLatestPopupWindow());
	}
}
