/*
 * Shows the playlists screen and routes its toolbar and back-key input to the PlaylistsFragment in
 * the playlists layout. onCreate takes the shared PlaylistsMgr from the Spotimote application and
 * closes the screen at once if no playlists adapter has been set up yet. The Tools and Sort
 * action-bar items open the matching bar on the fragment. The back key first asks the fragment to
 * step back, and the activity finishes only when the fragment has nothing left to undo.
 */
package com.ralteto.android.spotimote.Playlists;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.ActionBarItem;

public class ActivityPlaylists extends ActivityAsynchronousCallbackMgr {
	private Spotimote 		   m_application;
	
	private PlaylistsMgr		 m_playlistsMgr;
	
		
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setActionBarContentView(R.layout.playlists);
        // The item ids given here are the values onHandleActionBarItemClick switches on, so each
        // pair must stay in step.
        getGDActionBar().addItem(ActionBarItem.Type.Tools, R.integer.action_bar_tools);
        getGDActionBar().addItem(ActionBarItem.Type.SortBySize, R.integer.action_bar_sort);

        setTitle(R.string.playlists);
        
        m_application = (Spotimote) getApplication();
        
        m_playlistsMgr = m_application.getPlaylistsMgr();
        
        // record page view
		m_application.getUsageTracker().addPage("/Playlists");
        
        // verify state
        if (m_playlistsMgr.getPlaylistsAdapter() == null) {
        	
        	finish();
        	
        }
    }

    @Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		FragmentManager fm;
		PlaylistsFragment playlistsFragment;
		boolean retVal = false;
		
		// find our fragment
		fm = getSupportFragmentManager();
		playlistsFragment = (PlaylistsFragment) fm.findFragmentById(R.id.playlistsFragment);
		
		// A missing fragment makes every item report unhandled, including items that would
		// otherwise go to the superclass.
		if (playlistsFragment == null) {

        	return false;

		}
		
		
        switch (item.getItemId()) 
        { 	
	    	case R.integer.action_bar_tools:

	    		// The item's view is handed over, presumably so the bar can be placed next to the
	    		// button that was pressed.
	    		playlistsFragment.showToolsBar(item.getItemView());
	    		retVal = true;
	    		break;
	    		
	        case R.integer.action_bar_sort:

	        	playlistsFragment.showSortBar(item.getItemView());
	    		retVal = true;
	        	break;
	        	
	        default:

	        	return super.onHandleActionBarItemClick(item, position);
        }

    	return retVal;

	}
    
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
    	int keyCode = event.getKeyCode();
    	int action = event.getAction();
    	FragmentManager fm;
		PlaylistsFragment playlistsFragment;
		boolean retVal = true;


        switch (keyCode) {

	        case KeyEvent.KEYCODE_BACK:
	        	
	        	// Only the release is acted on. The press still reaches the final break and
	        	// returns true, so the system never sees a back press to handle on its own.
	        	if (action == KeyEvent.ACTION_UP) {
	        		
	        		
					// propagate call to the playlists fragment if found
					fm = getSupportFragmentManager();
					playlistsFragment = (PlaylistsFragment) fm.findFragmentById(R.id.playlistsFragment);
					
					if (playlistsFragment == null) {

						return false;
	
					}
	        		
	        		// true means the fragment consumed the back step, for example by leaving a
	        		// folder, so the activity stays open.
	        		if (playlistsFragment.back()) {
	        			
	        			break;
		        		
	        		}
	        		
	                finish();
	                
	        	}
	        	
	        	break;
	        	
	    	default:

	    		return super.dispatchKeyEvent(event);
    	
    	}
        
        return retVal;
        
    }
}
