/*
 * Holds at most one activity reference, guarded by a lock so threads other than the main thread
 * can read it. unset clears the reference only when it receives the same activity, so an old
 * screen's late onStop cannot clear the screen that replaced it.
 */
package com.ralteto.android.spotimote;

import android.app.Activity;

public class CurrentActivity {
	private Activity m_currentActivity = null;
	private Object m_sync = new Object();
	
	public void set(Activity activity) {
		synchronized (m_sync) {
			m_currentActivity = activity;
		}
	}
	
	public void unset(Activity activity) {
		synchronized (m_sync) {
			if (activity == m_currentActivity) {
				m_currentActivity = null;
			}
		}
	}
	
	public Activity get() {
		synchronized (m_sync) {
			return m_currentActivity;
		}
	}
}
