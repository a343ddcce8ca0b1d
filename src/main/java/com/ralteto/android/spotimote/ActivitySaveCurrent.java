/*
 * Records this action-bar activity as the application's current activity while it is visible: it
 * is set in onStart and cleared in onStop.
 */
package com.ralteto.android.spotimote;

import android.os.Bundle;

public class ActivitySaveCurrent extends ActivityActionBar {
	private Spotimote m_application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_application = (Spotimote) getApplication();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		m_application.getCurrentActivity().set(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		
		// The next activity's onStart can run before this onStop; unset clears the record only if
		// it still points at this activity.
		m_application.getCurrentActivity().unset(this);
	}
}
