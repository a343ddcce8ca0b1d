/*
 * Opens an artist info screen. The artist name and URI come from the intent extras, or else from
 * the last artist stored by the lookup manager. Each fallback is copied back into the intent so
 * later readers of those extras get it too. The activity finishes when no name is found or the URI
 * is not a spotify:artist URI.
 */
package com.ralteto.android.spotimote.Lookup;

import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;

public class ActivityInfoArtist extends ActivityAsynchronousCallbackMgr {
	
	/////////////////////////////////////////////
	// Attributes
	/////////////////////////////////////////////
	private Spotimote m_application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_application = (Spotimote)getApplication();
		
		String favoriteName;
		
		/*
		 * Try getting artist from action
		 */
		favoriteName = getIntent().getStringExtra(getString(R.string.extra_favorite_name));
		
		/*
		 * Try getting artist from last stored
		 */
		if (favoriteName == null){
			favoriteName = m_application.getUriLookupMgr().getLastArtistName();
			
			// Putting the fallback back keeps the intent extras consistent for anything that reads
			// them after onCreate.
			getIntent().putExtra(getString(R.string.extra_favorite_name), favoriteName);
		}
		
		if (favoriteName == null)
			finish();
		else {
			
			String uri = getIntent().getStringExtra(getString(R.string.extra_favorite_uri));
			if( uri == null){
				uri = m_application.getUriLookupMgr().getLastArtistUri();
				
				getIntent().putExtra(getString(R.string.extra_favorite_uri), uri);
			}
			
			// The prefix check rejects a stored or passed URI of another type, so an album or
			// track URI never reaches the artist layout.
			if (uri != null && (uri.startsWith("spotify:artist"))){
				String title = getString(R.string.artist);
				title += " : ";
				title += favoriteName;
				
		    	setActionBarContentView(R.layout.uri_info_artist);
		    	
		    	getGDActionBar().setType(ActionBar.Type.Normal);

		        setTitle(title);
			}
			else {
				finish();
			}
		}
	}
}
