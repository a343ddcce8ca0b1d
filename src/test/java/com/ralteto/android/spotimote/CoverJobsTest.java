package com.ralteto.android.spotimote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.nio.file.Files;
import java.nio.file.Path;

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
		return ((BitmapDrawable) cover.getDrawable()).getBitmap();
	}

	@Test
	public void j14ShowsTheCoverAndReloadsIt() throws Exception {
		ImageView cover = (ImageView) startConnected().get().findViewById(R.id.stateCover);
		waitFor("the cover from the cover-info service", () -> m_app.getStateMgr().getCover() != null
				&& shown(cover) == m_app.getStateMgr().getCover());
		assertNotNull(shadowOf(shown(cover)).getCreatedFromStream());

		// Turning Premium on makes the app ask for the cover again, now from the desktop server.
		m_desktop.setPremiumForTest(true);
		waitFor("the cover from the desktop server", () -> shadowOf(shown(cover)).getCreatedFromBytes() != null);
		Bitmap premiumCover = shown(cover);
		cover.performLongClick();
		waitFor("the cover reloaded", () -> shown(cover) != premiumCover && shown(cover) == m_app.getStateMgr().getCover());
		assertArrayEquals(Files.readAllBytes(Path.of("stubs", "images", "harbourlights.png")), shadowOf(shown(cover)).getCreatedFromBytes());
	}
}
