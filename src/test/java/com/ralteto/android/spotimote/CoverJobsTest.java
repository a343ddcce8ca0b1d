/*
 * Checks where the home screen's cover bitmap comes from and how CoverMgr answers cover requests.
 * The tests tell the two sources apart with Robolectric's shadow of the bitmap: a bitmap made from
 * a stream came from the cover-info service, one made from bytes from the desktop reply. They
 * compare the ImageView's bitmap by identity with StateMgr.getCover. The second test calls
 * CoverMgr directly and counts its callbacks in a synchronized list, because the answers arrive
 * away from the test thread.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralteto.android.spotimote.StateMgr.CoverMgr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The home screen's cover (J14): from the cover-info service's image for a user who is not
 * Premium, from the desktop server's getTrackCover reply for a Premium one. Legacy graphics keep
 * what each bitmap was decoded from: an HTTP stream or the reply's bytes.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CoverJobsTest extends AppTestBase {

	private static Bitmap shown(ImageView cover) {
		// The bitmap object the cover view currently shows.
		return ((BitmapDrawable) cover.getDrawable()).getBitmap();
	}

	@Test
	public void j14ShowsTheCoverAndReloadsIt() throws Exception {
		ImageView cover = (ImageView) startConnected().get().findViewById(R.id.stateCover);
		// Identity comparison confirms the view shows the very bitmap StateMgr holds, not just
		// some cover.
		waitFor("the cover from the cover-info service", () -> m_app.getStateMgr().getCover() != null
				&& shown(cover) == m_app.getStateMgr().getCover());
		assertNotNull(shadowOf(shown(cover)).getCreatedFromStream());

		// Turning Premium on makes the app ask for the cover again, now from the desktop server.
		m_desktop.setPremiumForTest(true);
		// The switch of source is detected by the bitmap now having been made from bytes.
		waitFor("the cover from the desktop server", () -> shadowOf(shown(cover)).getCreatedFromBytes() != null);
		Bitmap premiumCover = shown(cover);
		// A long click reloads the cover, which yields a new bitmap object that StateMgr also
		// holds.
		cover.performLongClick();
		waitFor("the cover reloaded", () -> shown(cover) != premiumCover && shown(cover) == m_app.getStateMgr().getCover());
		// The reloaded bytes must equal that image file byte for byte.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs", "images", "harbourlights.png")), shadowOf(shown(cover)).getCreatedFromBytes());
	}

	/** Asks the cover manager for Lamplighter's cover and its album's, noting which request is answered. */
	private void askCovers(List<String> got, String request) {
		CoverMgr covers = m_app.getCoverMgr();
		// Both requests report which round they belong to, so pushed answers can be told from
		// direct ones.
		covers.getCover("Northern Lanterns", "Lamplighter", "spotify:track:lamplighter", o -> got.add("track " + request), false);
		covers.getAlbumCover("Northern Lanterns", "Harbour Lights", "spotify:album:harbourlights", o -> got.add("album " + request));
	}

	/** Premium covers answered at once leave nothing waiting: covers pushed later reach the later requests. */
	@Test
	public void coversAskedAgainWhileThePlayerIsClosedArriveWhenItStarts() {
		m_desktop.setPremiumForTest(true);
		startConnected();
		waitFor("Premium", () -> m_app.getIdentityMgr().isPremiumUser());
		// Synchronized because the callbacks add to the list from threads other than the test
		// thread.
		List<String> got = Collections.synchronizedList(new ArrayList<String>());
		askCovers(got, "1");
		// With the player open, both covers come back as direct replies.
		waitFor("the covers from the direct replies", () -> got.size() == 2);
		// With the player closed, the round-2 requests get no direct answer and stay pending.
		m_desktop.closePlayer();
		askCovers(got, "2");
		// Requests run in order: once a cover from the cover-info service has come, both were sent.
		m_app.getCoverMgr().getCover("Northern Lanterns", "Salt Wind", null, o -> got.add("asked"), false);
		waitFor("asked", () -> got.contains("asked"));
		m_desktop.launchPlayer();
		// Once the player starts, the covers pushed then must reach the round-2 callbacks.
		waitFor("the pushed covers", () -> got.containsAll(List.of("track 2", "album 2")));
		// Five callbacks in all: two from round 1, one for the asked marker and two pushed for
		// round 2, so neither round was answered twice.
		assertEquals(5, got.size());
	}
}
