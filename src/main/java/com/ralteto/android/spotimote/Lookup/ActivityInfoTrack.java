/*
 * Opens a track info screen. It uses the name and URI passed in the intent, or the last track held
 * by the lookup manager when either is missing, and stores that fallback back in the intent. Only
 * a spotify:track URI with a non-null name gets the layout and a title such as "Track : Name". Any
 * other case ends the activity at once.
 */
package com.ralteto.android.spotimote.Lookup;

import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;

public class ActivityInfoTrack extends ActivityAsynchronousCallbackMgr {
	
	/////////////////////////////////////////////
	// Attributes
	/////////////////////////////////////////////
	private Spotimote m_application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_application = (Spotimote)getApplication();
		
		String trackName;
		
		/*
		 * Try getting track from action
		 */
		trackName = getIntent().getStringExtra(getString(R.string.extra_favorite_name));
		
		/*
		 * Try getting track from last stored
		 */
		if (trackName == null){
			trackName = m_application.getUriLookupMgr().getLastTrackName();
			
			// The intent is updated so that code reading these extras later finds the same
			// fallback value.
			getIntent().putExtra(getString(R.string.extra_favorite_name), trackName);
		}
		
		if (trackName == null)
			finish();
		else {
			
			String uri = getIntent().getStringExtra(getString(R.string.extra_favorite_uri));
			if( uri == null){
				uri = m_application.getUriLookupMgr().getLastTrackUri();
				
				getIntent().putExtra(getString(R.string.extra_favorite_uri), uri);
			}
			
			// Both a null URI and a URI of another type fall through to finish().
			if (uri != null && (uri.startsWith("spotify:track"))){
				String title = getString(R.string.track);
				title += " : ";
				title += trackName;
				
		    	setActionBarContentView(R.layout.uri_info_track);
		    	
		    	getGDActionBar().setType(ActionBar.Type.Normal);

		        setTitle(title);
			}
			else {
				finish();
			}
		}
	}
}
