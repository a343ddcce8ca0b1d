/*
 * Records this FragmentActivity as the application's current activity while visible: it is set in
 * onStart and cleared in onStop, the same tracking as ActivitySaveCurrent without the action bar.
 */
package com.ralteto.android.spotimote;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ActivitySaveCurrentNoGd extends FragmentActivity {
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
		
		// unset compares identity, so a late onStop here does not clear an activity that started
		// afterwards.
		m_application.getCurrentActivity().unset(this);
	}
}
