/*
 * Opens an album info screen. It takes the album's display name and URI from the launching intent,
 * falling back to the last album remembered by the lookup manager. Any fallback value is written
 * back into the intent. The activity closes itself unless a name was found and the URI starts with
 * spotify:album.
 */
package com.ralteto.android.spotimote.Lookup;

import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;

public class ActivityInfoAlbum extends ActivityAsynchronousCallbackMgr {
	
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
		 * Try getting album from action
		 */
		favoriteName = getIntent().getStringExtra(getString(R.string.extra_favorite_name));
		
		/*
		 * Try getting album from last stored
		 */
		if (favoriteName == null){
			favoriteName = m_application.getUriLookupMgr().getLastAlbumName();
			
			// Written back so that code reading these extras from the activity's intent, as
			// AlbumInfoFragment.onCreate does, sees the same fallback value.
			getIntent().putExtra(getString(R.string.extra_favorite_name), favoriteName);
		}
		
		if (favoriteName == null)
			finish();
		else {
			
			String uri = getIntent().getStringExtra(getString(R.string.extra_favorite_uri));
			if( uri == null){
				uri = m_application.getUriLookupMgr().getLastAlbumUri();
				
				getIntent().putExtra(getString(R.string.extra_favorite_uri), uri);
			}
			
			// A name alone is not enough: a null URI or one of another kind, such as
			// spotify:track:..., closes the screen.
			if (uri != null && (uri.startsWith("spotify:album"))){
				String title = getString(R.string.album);
				title += " : ";
				title += favoriteName;
				
		    	setActionBarContentView(R.layout.uri_info_album);
		    	
		    	getGDActionBar().setType(ActionBar.Type.Normal);

		        setTitle(title);
			}
			else {
				finish();
			}
		}
	}
}
