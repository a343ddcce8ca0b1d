/*
 * Shows the details of one track whose URI comes from the launching intent. onCreate starts a
 * private callback thread and asks the lookup manager to resolve the URI. The reply is relayed
 * through that thread to the UI thread, which fills in the name, length, artist, album and cover.
 * Tapping the underlined track, artist or album text opens one shared popup menu, whose handler
 * uses m_menuType to decide which of the three the chosen action applies to: play, info, queue,
 * search or add to favorites. Play and queue run through the application's async callback and send
 * protobuf messages over the network layer.
 */
package com.ralteto.android.spotimote.Lookup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.StateMgr.CoverMgr;

public class TrackInfoFragment extends Fragment {	
	
	/**
	 * Says which label opened the shared menu; the item listener reads it to pick the URI, name
	 * and label. The values only need to differ from each other.
	 */
	private static final int TRACK_MENU 		= 1;
	private static final int ALBUM_MENU 		= 2;
	private static final int ARTIST_MENU 		= 3;
	
	private View 							m_view;
	private Activity 						m_activity;
	private Spotimote	 					m_application;
	
	private PopupMenu 						m_menu;
	
	private String					 		m_favoriteName;
	/**
	 * URI to resolve, read from the launching intent in onCreate.
	 */
	private String 							m_uri;
	
	/**
	 * Overwritten by each label tap, since a single menu instance serves all three labels.
	 */
	private int								m_menuType;
	
	/**
	 * Stays null until refreshInfo shows a lookup that has a track name; every label click handler
	 * checks it first, so taps made before then do nothing.
	 */
	private UriLookupMgr.TrackLookup 		m_trackLookup;
	
	/**
	 * Owned by this fragment: started in onCreate and stopped and joined in onDestroy.
	 */
	private AsynchronousCallbackThread 		m_asynchronousCallbackThread;
	
	/**
	 * The fragment lifecycle runs this before onCreate, so m_activity and m_application are set by
	 * the time onCreate reads the intent and calls the lookup manager.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		m_activity = activity;
		m_application = (Spotimote)activity.getApplication();
	}
	
	/**
	 * Stores the inflated view in m_view, which the listeners, onResume and refreshInfo all search
	 * for their widgets.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.uri_info_track_fragment, container, false);
        initializeInteractions();
        return m_view;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		m_favoriteName = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_name));
		m_uri = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_uri));
        	    	
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();   	
    	m_asynchronousCallbackThread.start();
    	// Blocks until the thread is running, so it already exists when the lookup reply is posted
    	// to it through callAsyncCallback.
    	m_asynchronousCallbackThread.waitThreadStart();
    	
    	m_trackLookup = null;
    	    	    	
    	// The reply arrives in m_lookedUpCallback, which hands it to this fragment's thread and
    	// from there to the UI thread.
    	m_application.getUriLookupMgr().lookupUri(m_uri, m_lookedUpCallback, true);    	
	}
	
	/**
	 * The colour is applied on every resume, so a background colour changed while the screen was
	 * paused shows on return.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Color the background
    	View actionsLayout = m_view.findViewById(R.id.actionsLayout);
    	actionsLayout.setBackgroundColor(m_application.getBackgroundColor());	
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
				
		// Stops the loop and then joins it, so the thread has ended before the fragment is gone;
		// an interruption is only printed.
		m_asynchronousCallbackThread.stopThread();
		
		try 
		{
			m_asynchronousCallbackThread.join();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Queues cb with arg on this fragment's thread. If posting throws, the error is printed and
	 * the callback never runs.
	 */
	public void callAsyncCallback(IAsynchronousCallback cb, Object arg)
    {
    	try 
    	{
			m_asynchronousCallbackThread.postMessage(cb, arg);
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
	
	/**
	 * Each label listener builds the popup menu on first use, records which label was tapped and
	 * shows the menu anchored to that label.
	 */
	private void initializeInteractions()
	{
		Button buttonDismiss = (Button)m_view.findViewById(R.id.buttonDismiss);
		buttonDismiss.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{								
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				m_activity.finish();
			}
		});
		
		TextView trackName = (TextView)m_view.findViewById(R.id.TextViewTrackName);
		trackName.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{					
				if (m_trackLookup != null)
				{
					if (m_menu == null)
			    	{			    	
						preparePopupMenu();	    		
			    	}
					
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    		
		    		m_menuType = TRACK_MENU;
					m_menu.show(view, m_view);
				}
			}
		});
		
		TextView artistName = (TextView)m_view.findViewById(R.id.TextViewArtistName);
		artistName.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{									
				// The artist menu needs both the artist name and its URI. The album menu below
				// checks only the album URI, and the track menu needs only a completed lookup.
				if (m_trackLookup != null && m_trackLookup.m_artist != null && m_trackLookup.m_artistUri != null)
				{
					if (m_menu == null)
			    	{			    	
						preparePopupMenu();	    		
			    	}
					
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    		
		    		m_menuType = ARTIST_MENU;
					m_menu.show(view, m_view);
				}
			}
		});
		
		TextView albumName = (TextView)m_view.findViewById(R.id.TextViewAlbumName);
		albumName.setOnClickListener(new OnClickListener() 
		{			
			@Override
			public void onClick(View view) 
			{		
				if (m_trackLookup != null && m_trackLookup.m_albumUri != null)
				{	
					if (m_menu == null)
			    	{			    	
						preparePopupMenu();	    		
			    	}
					
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		    		
		    		m_menuType = ALBUM_MENU;
					m_menu.show(view, m_view);
				}
			}
		});
	}
		
	/**
	 * Item ids come from integer resources; the item listener compares the clicked row's id
	 * against the same resources to pick the action.
	 */
	private void preparePopupMenu()
	{
		m_menu = new PopupMenu(m_activity);
				
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_play), getString(R.string.play), R.drawable.action_play);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.info), R.drawable.action_info);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_queue), getString(R.string.queue), R.drawable.queue);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.add_favorite), R.drawable.favorites);
		
		m_menu.setOnItemClickListener(mTracksActionListener);
	}
		
	/**
	 * Starts Spotify and shows a toast only when the state manager reports it is not yet running.
	 * Play and queue call this before sending.
	 */
	public void launchSpotify()
    {
    	if (!m_application.getStateMgr().isSpotifyLaunched())
        {
    		m_application.getStateMgr().launchSpotify();
    		
        	Toast.makeText(m_activity, getString(R.string.launching_spotify), Toast.LENGTH_SHORT).show();
        }
    }	
	
	/**
	 * First resolves uri, name and favorite label from m_menuType, then acts on the item id. For
	 * example, album "X" by artist "Y" gives uri = album URI, name "X" and favorite "X - Y".
	 */
	private OnItemClickListener mTracksActionListener = new OnItemClickListener() 
	{
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			String uri = "";
			String name = "";
			String favorite = "";
			
			if (m_menuType == TRACK_MENU)
			{
				uri = m_trackLookup.m_uri;
				name = m_trackLookup.m_name;
				favorite = m_trackLookup.m_name + " - " + m_trackLookup.m_album;
			}
			else if (m_menuType == ARTIST_MENU)
			{
				uri = m_trackLookup.m_artistUri;
				name = m_trackLookup.m_artist;
				favorite = m_trackLookup.m_artist;
			}
			else if (m_menuType == ALBUM_MENU)
			{
				uri = m_trackLookup.m_albumUri;
				name = m_trackLookup.m_album;
				// Without an artist the label is the album alone.
				favorite = (m_trackLookup.m_artist == null) ? m_trackLookup.m_album :
					m_trackLookup.m_album + " - " + m_trackLookup.m_artist;
			}
			else
			{
				// An unset or unknown menu type ends the handler without doing anything.
				return;
			}
						
			if (id == getResources().getInteger(R.integer.action_play))  // Play
			{
				// Handed to the application's async callback instead of being sent here, so the
				// launch check and the network send happen off this listener.
				m_application.callAsyncCallback(m_playUriAction, uri);
			}
			else if (id == getResources().getInteger(R.integer.action_info))  // Info
			{
				Intent intent = new Intent();
				
				// The favorite label, not the plain name, is passed on as the name for the info
				// screen.
				intent.putExtra(getString(R.string.extra_favorite_name), favorite);
				intent.putExtra(getString(R.string.extra_favorite_uri), uri);
				
				// The info screen class follows the tapped label: track, artist or album.
				if (m_menuType == TRACK_MENU)
				{
					intent.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
				}
				else if (m_menuType == ARTIST_MENU)
				{
					intent.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
				}
				else if (m_menuType == ALBUM_MENU)
				{
					intent.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
				}
				
				startActivity(intent);
			}
			else if (id == getResources().getInteger(R.integer.action_queue))  // Queue
			{
				m_application.callAsyncCallback(m_queueUriAction, uri);
			}
			else if (id == getResources().getInteger(R.integer.action_search))  // Search
			{
				Intent intent = new Intent();
								
				if (m_menuType == TRACK_MENU)
				{
					intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_track));
				}
				else if (m_menuType == ARTIST_MENU)
				{
					intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_artist));
				}
				else if (m_menuType == ALBUM_MENU)
				{
					intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_album));
				}
				
				// Search uses the plain name, without the " - " label added for favorites.
				intent.putExtra(getString(R.string.extra_search_string), name);
				intent.setClass(m_activity.getApplicationContext(), ActivitySearch.class);
				startActivity(intent);
			}
			else if (id == getResources().getInteger(R.integer.action_favorites))  // Add to favorites
			{
				Intent intent = new Intent();
				
				// The favorites screen receives the URI together with the display label built
				// above.
				intent.putExtra(getString(R.string.extra_add_favorite), uri);
				intent.putExtra(getString(R.string.extra_add_favorite_name), favorite);
				intent.setClass(m_activity.getApplicationContext(), ActivityFavorites.class);
				startActivity(intent);
			}
		}		
	};
	
	/**
	 * A null URI is ignored; otherwise Spotify is launched if needed before the play message is
	 * sent.
	 */
	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback()
    {
		public void callback(Object uri) 
		{	
			if (uri != null)
	   		{
				launchSpotify();
				
				playUriAction((String)uri);
	   		}
		}
    };
    
    IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback()
    {
		public void callback(Object uri) 
		{	
			if (uri != null)
	   		{
				launchSpotify();
				
				queueUriAction((String)uri);
	   		}
		}
    };
    
    /**
     * Wraps the URI in a PlayUriMsg and sends it under the "playUri" name. A failed send is only
     * printed and is not retried.
     */
    private void playUriAction(String uri)
    {
    	Spotify.PlayUriMsg.Builder msgBuilder = Spotify.PlayUriMsg.newBuilder();
    	   	
    	msgBuilder.setUri(uri);
    	
    	try 
        {			  			  
            m_application.getNetworkLayer().sendMessage("playUri", msgBuilder.build().toByteArray(), true);      	   
            
        } 
        catch (Exception e) 
        {        
        	e.printStackTrace();
        }
    }
	
    /**
     * Sends nothing while the identity manager's username is empty. Otherwise the starred playlist
     * URI is built from it, so username "u1" gives "spotify:user:u1:starred".
     */
    private void queueUriAction(String uri)
    {
    	String username = m_application.getIdentityMgr().getUsername();
        
        if (username.length() == 0)
        {
        	return;
        }
        
        String starredUri = "spotify:user:";
        
        starredUri += username;
        starredUri += ":starred";
    	
    	Spotify.QueueUriMsg.Builder msgBuilder = Spotify.QueueUriMsg.newBuilder();   	
    	
    	msgBuilder.setUri(uri);
    	msgBuilder.setStarredUri(starredUri);
    	
    	try 
        {			  			  
            m_application.getNetworkLayer().sendMessage("queueUri", msgBuilder.build().toByteArray(), true);      	   
            
        } 
        catch (Exception e) 
        {        
        	e.printStackTrace();
        	
        	return;
        }
        
        // Reached only when the send did not throw; the early return in the catch skips the queue
        // refresh after a failure.
        m_application.getQueueMgr().updateQueue();
    }
    
    /**
     * Relays the lookup reply onto this fragment's callback thread rather than handling it on the
     * thread that delivered it.
     */
    IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback()
    {
		public void callback(Object uriLookup) 
		{								
			callAsyncCallback(m_refreshInfoCallback, uriLookup);
		}		
    };
    
    IAsynchronousCallback m_refreshInfoCallback = new IAsynchronousCallback()
    {
		public void callback(final Object uriLookup) 
		{										
			// Views may only be changed on the UI thread, so the refresh is posted there.
			m_activity.runOnUiThread(new Runnable()
			{			
				public void run() 
				{						
					refreshInfo((UriLookupMgr.UriLookup)uriLookup);
				}
			});			
		}		
    };
    
    /**
     * Artist and album may be null and then show empty text. A failed lookup (no track name) leaves
     * the screen empty.
     */
    private void refreshInfo(UriLookupMgr.UriLookup uriLookupInfo)
    {							
		// Returning here also leaves m_trackLookup null, so the labels stay unresponsive to taps.
		if (uriLookupInfo.m_trackLookup.m_name == null)
			return;
		final TextView trackName = (TextView)m_view.findViewById(R.id.TextViewTrackName);
		TextView trackLength = (TextView)m_view.findViewById(R.id.TextViewTrackLength);
		TextView artistName = (TextView)m_view.findViewById(R.id.TextViewArtistName);
		TextView albumName = (TextView)m_view.findViewById(R.id.TextViewAlbumName);
				
		// Asks for the cover asynchronously; the bitmap arrives later through gotTrackCover.
		m_application.getCoverMgr().getAlbumCover(uriLookupInfo.m_trackLookup.m_artist, uriLookupInfo.m_trackLookup.m_album, uriLookupInfo.m_trackLookup.m_albumUri, gotTrackCover);
		
		// Treats m_length as seconds, so 215 becomes "3m 35s". Seconds are not zero-padded, so 65
		// shows as "1m 5s".
		int min = uriLookupInfo.m_trackLookup.m_length / 60;
		int sec = uriLookupInfo.m_trackLookup.m_length % 60;
		
		String lengthString = new String(Integer.toString(min) + "m " + Integer.toString(sec) + "s");
		
		trackLength.setText(lengthString);
		
		if (uriLookupInfo.m_trackLookup.m_artist != null)
		{
			// The underline marks the text as tappable, matching the click handlers set in
			// initializeInteractions.
			SpannableString artistSpan = new SpannableString(uriLookupInfo.m_trackLookup.m_artist);
			artistSpan.setSpan(new UnderlineSpan(), 0, artistSpan.length(), 0);
			artistName.setText(artistSpan);
		}
		else
		{
			artistName.setText("");
		}
		
		if (uriLookupInfo.m_trackLookup.m_album != null)
		{
			SpannableString albumSpan = new SpannableString(uriLookupInfo.m_trackLookup.m_album);
			albumSpan.setSpan(new UnderlineSpan(), 0, albumSpan.length(), 0);
			albumName.setText(albumSpan);
		}
		else
		{
			albumName.setText("");
		}
				
		SpannableString trackSpan = new SpannableString(uriLookupInfo.m_trackLookup.m_name);
		trackSpan.setSpan(new UnderlineSpan(), 0, trackSpan.length(), 0);
		trackName.setText(trackSpan);
		
		// Records this track with the lookup manager as its last track.
		m_application.getUriLookupMgr().setLastTrack(uriLookupInfo.m_trackLookup.m_name, uriLookupInfo.m_trackLookup.m_uri);
		
		// Assigned last, after every view is filled, so the menus only become available once the
		// screen shows the data they act on.
		m_trackLookup = uriLookupInfo.m_trackLookup;
    }
    
    /**
     * May be called off the UI thread; the view is looked up there, but the bitmap is set on the
     * UI thread.
     */
    IAsynchronousCallback gotTrackCover = new IAsynchronousCallback()
	{
		public void callback(Object arg) 
		{			
			final CoverMgr.RetrieveAlbumCoverInfo albumCoverInfo = (CoverMgr.RetrieveAlbumCoverInfo)arg;
			final ImageView albumCover = (ImageView)m_view.findViewById(R.id.imageViewCover);
			
			m_activity.runOnUiThread(new Runnable()
			{			
				public void run() 
				{
					albumCover.setImageBitmap(albumCoverInfo.m_cover);					
				}
			});							
		}		
	};
}
