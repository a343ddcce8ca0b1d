/*
 * Starts the home screen connected, waits until it shows the first track, then reads and clicks
 * its views by id. Subclasses share m_home, which connectedHome sets and which every other helper
 * needs first.
 */
package com.ralteto.android.spotimote;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import com.ralteto.android.spotimote.StateMgr.ActivityState;

import org.robolectric.shadows.ShadowLooper;

/** The home screen connected to the stand-in, with its views read and clicked by id. */
public abstract class NowPlayingTestBase extends AppTestBase {

	protected ActivityState m_home;

	protected void connectedHome() {
		m_home = startConnected().get();
		waitFor("the first track shown", () -> "Salt Wind".equals(text(R.id.stateCurrentTrack)));
	}

	protected String text(int id) {
		return ((TextView) m_home.findViewById(id)).getText().toString();
	}

	protected int icon(int id) {
		// Compares icons by the drawable resource id that Robolectric's shadow recorded when the
		// drawable was made.
		return shadowOf(((ImageButton) m_home.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected void click(int id) {
		m_home.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}
}
