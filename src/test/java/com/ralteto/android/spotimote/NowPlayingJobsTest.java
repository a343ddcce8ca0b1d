/*
 * Uses the home screen as a remote control and checks both directions: its buttons, volume bar,
 * position bar and the phone's volume keys change the player on `m_desktop`, and the server's
 * pushes update the labels and icons. Helpers mimic real input at two levels. `slide` calls the
 * seek bar's listener around a `setProgress`, while `drag` sends actual touch events through the
 * window. Because changes arrive by push, most checks poll with `waitFor` or `waitIcon`.
 */
package com.ralteto.android.spotimote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ralteto.android.spotimote.Queue.ActivityQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen as a remote control (J13, J15-J20): its buttons, bars and the phone's volume keys
 * change the stand-in desktop player, and the screen shows what the player's pushes say.
 */
public class NowPlayingJobsTest extends NowPlayingTestBase {

	private void waitIcon(int id, int drawable) {
		// The resource entry name goes into the wait's description, so a timeout says which icon
		// never appeared.
		waitFor("icon " + m_app.getResources().getResourceEntryName(drawable), () -> icon(id) == drawable);
	}

	/** Moves the bar's thumb to progress and lets it go, as a finger would. */
	private void slide(int id, int progress) {
		SeekBar bar = (SeekBar) m_home.findViewById(id);
		// The listener is taken from the shadow, because the bar exposes no getter for it.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		// Wrapping `setProgress` in the start and stop tracking calls makes the change look like a
		// finger drag to code that acts on release.
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	/** Drags the bar's thumb with a finger on the screen, from one fraction of its width to another. */
	private void drag(int id, float from, float to) {
		SeekBar bar = (SeekBar) m_home.findViewById(id);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// The padding is taken off both ends, so fraction 0 is the start of the track and 1 is its
		// end, not the view's edges.
		float left = at[0] + bar.getPaddingLeft(), width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float y = at[1] + bar.getHeight() / 2f;
		View screen = m_home.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		// There are 22 events: DOWN at step 0, MOVEs at steps 1 to 20 and UP at step 21. All of
		// them are 20 ms apart and start at the same down time.
		for (int step = 0; step <= 21; step++) {
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// `Math.min` holds the UP at the same x as the last MOVE. For a drag from 0.3 to 0.8,
			// step 10 lands at 0.55 of the width and steps 20 and 21 both land at 0.8.
			float x = left + width * (from + (to - from) * Math.min(step, 20) / 20);
			// The events are sent to the decor view, so they are hit-tested to the bar as a real
			// touch would be.
			screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, action, x, y, 0));
		}
	}

	private static void pressKey(Activity activity, int keyCode) {
		// A DOWN is followed by its UP so that each press counts once.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	@Test
	public void j13ShowsWhatThePlayerIsPlaying() {
		connectedHome();
		assertEquals("Northern Lanterns", text(R.id.stateCurrentArtist));
		assertEquals(R.drawable.play, icon(R.id.actionPlayPause));
		assertEquals(R.drawable.shuffle_off, icon(R.id.actionShuffle));
		assertEquals(R.drawable.repeat_off, icon(R.id.actionRepeat));
		// The bar starts at the player's volume as first pushed.
		assertEquals(m_desktop.volume(), ((SeekBar) m_home.findViewById(R.id.stateVolumeLevel)).getProgress());

		// Both changes are made on the server side, so only its pushes can update the screen.
		m_desktop.playPause();
		m_desktop.nextTrack();
		waitFor("the next track shown", () -> "Lamplighter".equals(text(R.id.stateCurrentTrack)));
		waitIcon(R.id.actionPlayPause, R.drawable.pause);
	}

	@Test
	public void j15PlaysPausesAndStartsTheDesktopPlayer() {
		connectedHome();
		click(R.id.actionPlayPause);
		waitFor("playing", () -> m_desktop.isPlaying());
		waitIcon(R.id.actionPlayPause, R.drawable.pause);
		click(R.id.actionPlayPause);
		waitFor("paused", () -> !m_desktop.isPlaying());
		waitIcon(R.id.actionPlayPause, R.drawable.play);

		// Closing the player turns the play icon into the not-launched one. The next tap then
		// launches the player rather than playing.
		m_desktop.closePlayer();
		waitIcon(R.id.actionPlayPause, R.drawable.not_launched);
		click(R.id.actionPlayPause);
		// The toast is there at once, before the launch has reached the server.
		assertEquals(m_app.getString(R.string.launching_spotify), ShadowToast.getTextOfLatestToast());
		waitFor("player launched", () -> m_desktop.isLaunched());
		waitIcon(R.id.actionPlayPause, R.drawable.play);
	}

	@Test
	public void j16GoesToTheNextAndPreviousTrack() {
		connectedHome();
		click(R.id.actionNext);
		waitFor("next track shown", () -> "Lamplighter".equals(text(R.id.stateCurrentTrack)));
		assertEquals("spotify:track:lamplighter", m_desktop.currentTrack());
		click(R.id.actionPrev);
		waitFor("previous track shown", () -> "Salt Wind".equals(text(R.id.stateCurrentTrack)));
		assertEquals("spotify:track:saltwind", m_desktop.currentTrack());
	}

	@Test
	public void j17TogglesShuffleAndRepeat() {
		connectedHome();
		click(R.id.actionShuffle);
		waitIcon(R.id.actionShuffle, R.drawable.shuffle);
		assertTrue(m_desktop.isShuffle());
		click(R.id.actionRepeat);
		waitIcon(R.id.actionRepeat, R.drawable.repeat);
		assertTrue(m_desktop.isRepeat());
		click(R.id.actionShuffle);
		waitIcon(R.id.actionShuffle, R.drawable.shuffle_off);
		assertFalse(m_desktop.isShuffle());
	}

	@Test
	public void j18SetsThePlayerOrTheComputerVolumeWithTheSlider() {
		connectedHome();
		SeekBar bar = (SeekBar) m_home.findViewById(R.id.stateVolumeLevel);
		// The slider starts out driving the player volume.
		slide(R.id.stateVolumeLevel, 30);
		waitFor("player volume 30", () -> m_desktop.volume() == 30);

		click(R.id.actionSound);
		// The sound button switches the slider to the computer volume and loads that value into
		// the bar.
		assertEquals(R.drawable.pc_sound, icon(R.id.actionSound));
		assertEquals(m_desktop.computerVolume(), bar.getProgress());
		slide(R.id.stateVolumeLevel, 70);
		waitFor("computer volume 70", () -> m_desktop.computerVolume() == 70);
		// Moving the slider to 70 leaves the player volume at the 30 set earlier.
		assertEquals(30, m_desktop.volume());

		click(R.id.actionSound);
		assertEquals(R.drawable.sound, icon(R.id.actionSound));
		// The player volume shown comes with the server's next state push.
		waitFor("player volume shown", () -> bar.getProgress() == 30);
	}

	@Test
	public void j19VolumeKeysStepTheRemoteVolumeOnEveryActionBarScreen() {
		connectedHome();
		SeekBar bar = (SeekBar) m_home.findViewById(R.id.stateVolumeLevel);
		int volume = m_desktop.volume();
		pressKey(m_home, KeyEvent.KEYCODE_VOLUME_UP);
		// Each key press moves the volume by 10.
		waitFor("volume up", () -> m_desktop.volume() == volume + 10);
		waitFor("bar follows", () -> bar.getProgress() == volume + 10);

		Activity queue = Robolectric.buildActivity(ActivityQueue.class, new Intent(m_app, ActivityQueue.class)).setup().get();
		pressKey(queue, KeyEvent.KEYCODE_VOLUME_DOWN);
		pressKey(queue, KeyEvent.KEYCODE_VOLUME_DOWN);
		// One step up and two steps down from the start leave the volume at start − 10. This queue
		// screen gets the same handling of the keys as the home screen.
		waitFor("volume down twice", () -> m_desktop.volume() == volume - 10);
	}

	@Test
	public void j20SeeksAndShowsHidesOrLocksTheTrackInfoPanel() {
		connectedHome();
		View panel = m_home.findViewById(R.id.stateOptional);
		SeekBar position = (SeekBar) m_home.findViewById(R.id.statePos);
		// A new track shows the panel, with the position the player pushes, for 5 seconds.
		waitFor("panel with position", () -> panel.getVisibility() == View.VISIBLE && position.getVisibility() == View.VISIBLE);
		drag(R.id.statePos, 0.3f, 0.8f);
		// Dragging to 0.8 of the width sets the progress to 80.
		assertEquals(80, position.getProgress());
		// 80% of the track's 214 seconds.
		waitFor("player where the drag ended", () -> m_desktop.position() == 171);
		waitFor("panel hidden after 5 s", () -> panel.getVisibility() == View.GONE);

		// Tapping the cover toggles the panel.
		click(R.id.stateCover);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.stateCover);
		assertEquals(View.GONE, panel.getVisibility());

		click(R.id.stateCover);
		// With the panel shown, the lock keeps it up: one more cover tap leaves it visible.
		click(R.id.actionLockTrackInfo);
		assertEquals(R.drawable.lock, icon(R.id.actionLockTrackInfo));
		click(R.id.stateCover);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.actionLockTrackInfo);
		assertEquals(R.drawable.unlock, icon(R.id.actionLockTrackInfo));
		// Unlocking starts the 5-second hide again.
		waitFor("panel hidden 5 s after unlocking", () -> panel.getVisibility() == View.GONE);
	}

	@Test
	public void playPauseWithoutAServerDoesNothing() {
		// No network: the app finds and connects to no server.
		shadowOf((ConnectivityManager) m_app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The home screen is started directly, because `connectedHome` would wait for a connection
		// that never comes.
		m_home = startHome().get();
		click(R.id.actionPlayPause);
		click(R.id.actionNext);
		pressKey(m_home, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(m_app.getNetworkLayer().isConnected());
		assertEquals(R.drawable.not_launched, icon(R.id.actionPlayPause));
		assertEquals("", text(R.id.stateCurrentTrack));
		// No launching toast is shown either, since play without a server does nothing at all.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(m_desktop.isPlaying());
	}
}
