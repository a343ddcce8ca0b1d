/*
 * Sets up the search screen by placing the search layout in the action bar frame, choosing a
 * search type, titling the screen to match and recording a page view. The type is taken from the
 * launching intent first, then from the search manager's last type, and finally falls back to the
 * track type.
 */
package com.ralteto.android.spotimote.Search;

import android.os.Bundle;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class ActivitySearch extends ActivityAsynchronousCallbackMgr
{
	private Spotimote m_application;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setActionBarContentView(R.layout.search);
 
        m_application = (Spotimote)getApplication();
        
        // Get the type of search to perform
        String searchType = this.getIntent().getStringExtra(getString(R.string.extra_search_type));
        
        // If the search type wasn't specified, use the last search type
        if (searchType == null)
        {
        	searchType = m_application.getSearchMgr().getLastSearchType();
        	
        	// If we still don't have a search type, use the default
        	if (searchType == null)
        	{
        		searchType = getString(R.string.extra_search_track);
        	}
        }
        
        // Setup title
        String title = getString(R.string.search) + " ";
        
        // Strings are compared with compareTo == 0, which means exact equality. A type that
        // matches none of the three branches leaves the title as the search word plus a trailing
        // space.
        if (searchType.compareTo(getString(R.string.extra_search_track)) == 0)
        	title += getString(R.string.track_l);
        else if (searchType.compareTo(getString(R.string.extra_search_artist)) == 0)
        	title += getString(R.string.artist_l);
        else if (searchType.compareTo(getString(R.string.extra_search_album)) == 0)
        	title += getString(R.string.album_l);
        
        this.setTitle(title);
        
        this.getGDActionBar().setType(ActionBar.Type.Normal);

		// This runs on every onCreate, so a recreated activity, for example after rotation, calls
		// addPage again.
		m_application.getUsageTracker().addPage("/Search");
    }
    
    @Override
	public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
    {
        // There is only a default case, so every action bar item is passed to the superclass
        // handler.
        switch (item.getItemId())
        {
            default:
            	
            	return super.onHandleActionBarItemClick(item, position);
        }
    }
}
