/*
 * Shows one artist's details: at creation it reads a URI from the hosting activity's intent, asks
 * the application's URI lookup manager to resolve it, and fills in an underlined artist name and
 * an album list when the answer arrives. The lookup result is first passed to the fragment's own
 * background callback thread, which then hands it to the UI thread for the view updates. Tapping
 * an album or the artist name opens one shared pop-up menu whose actions play or queue the URI
 * over the network layer, or start the info, search or favorites screens. The callback thread is
 * started in onCreate and is stopped and joined in onDestroy.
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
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

public class ArtistInfoFragment extends Fragment {
	/**
	 * Values for m_menuType, which tell the shared menu handler whether the menu was opened for an
	 * album or for the artist.
	 */
	private static final int TRACK_MENU = 1;
	private static final int ALBUM_MENU = 2;
	private static final int ARTIST_MENU = 3;

    private Activity m_activity;
    private Spotimote m_application;
    
    // Fragment view
    private View m_view;
    
    /**
     * The album tapped most recently; cleared on attach and read by the menu handler for album
     * actions.
     */
    private UriLookupMgr.AlbumLookup m_currentAlbum;
    /**
     * Stays null until refreshInfo has run with a named artist, so taps on the artist name are
     * ignored before then.
     */
    private UriLookupMgr.ArtistLookup m_artistLookup;
    /**
     * Created on the first tap and then reused for both album and artist menus.
     */
    private PopupMenu m_menu;
    private int m_menuType;

    // Favorites
    private String m_favorite_name;
    private String m_uri;
    
    private ArrayAdapterAlbumLookup m_albumsAdapter;

    // Async callback thread
    private AsynchronousCallbackThread m_asynchronousCallbackThread;
    
    @Override
	public void onAttach(Activity activity) {
		 super.onAttach(activity);

		 // Kept because onCreate reads the intent through this activity, and onAttach runs before
		 // onCreate.
		 m_activity = activity;
		 m_application = (Spotimote)activity.getApplication();
		 m_currentAlbum = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		m_view = inflater.inflate(R.layout.uri_info_artist_fragment, container, false);
		
		// The wiring sets m_albumsAdapter on the list, and that adapter was already created in
		// onCreate, which runs before onCreateView.
		initializeInteractions();
		
		return m_view;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_favorite_name = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_name));
    	m_uri = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_uri));
        
        // The thread is started and waited on before lookupUri is called, because the lookup's
        // result callback posts its message to this thread.
        m_asynchronousCallbackThread = new AsynchronousCallbackThread();        
        m_asynchronousCallbackThread.start();
        m_asynchronousCallbackThread.waitThreadStart();
        
        // Create the list of albums adapter
        m_albumsAdapter = new ArrayAdapterAlbumLookup(m_application);
        
        // Lookup the URI
        m_application.getUriLookupMgr().lookupUri(m_uri, m_lookedUpCallback, true);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Display the application background color
		m_view.findViewById(R.id.actionsLayout).setBackgroundColor(m_application.getBackgroundColor());
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();

        // Stops the callback thread and waits for it to end; if this wait is interrupted, the
        // stack trace is printed and destruction goes on without it.
        m_asynchronousCallbackThread.stopThread();
        
        try
        {
            m_asynchronousCallbackThread.join();
        }
        catch(InterruptedException e)
        {
            e.printStackTrace();
        }
    }
	
    /**
     * Queues the callback and its object on the fragment's own thread; if posting throws, the
     * error is printed and the callback does not run.
     */
    public void callAsyncCallback(IAsynchronousCallback callback, Object obj) { 
        try
        {
            m_asynchronousCallbackThread.postMessage(callback, obj);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    } 
	
	private void initializeInteractions() {
		// Set the adapter for the albums ListView
        ListView lv = (ListView)m_view.findViewById(R.id.listViewAlbums);
       
        lv.setAdapter(m_albumsAdapter);
        lv.setFastScrollEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, int position, long id) {
                // Get the selected album
                m_currentAlbum = m_albumsAdapter.getItem(position);
                // The menu type is set before the menu is shown so the shared action handler reads
                // this album rather than the artist.
                m_menuType = ALBUM_MENU;
                
                if (m_currentAlbum != null) {
                	// Do we need to prepare the pop up menu ?
                    if (m_menu == null) {
                        preparePopupMenu();
                    }
                    
                    // Haptic feedback
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    
                    // Show the pop up menu
                    m_menu.show(view, m_view.getRootView());
                }
            }
        });

        // DISMISS button listener
        Button dismissButton = (Button)m_view.findViewById(R.id.buttonDismiss);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                m_activity.finish();
            }
        });
        
        // Artist name listener
        TextView artistname = (TextView)m_view.findViewById(R.id.TextViewArtistName);
        // The artist menu sets its type only after the null check, so a tap before the lookup
        // finishes changes nothing.
        artistname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (m_artistLookup != null) {
            		// Do we need to prepare the pop up menu ?
    	            if (m_menu == null) {
    	            	preparePopupMenu();
    	            }

    	            // Haptic feedback
    	            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    	            m_menuType = ARTIST_MENU;
    	            
    	            // Show the pop up menu
    	            m_menu.show(v, m_view.getRootView());
            	}
            }
        });
	}
	
    /**
     * Each item id comes from an integer resource, and the action handler compares the clicked id
     * against the same resources to pick the action.
     */
    private void preparePopupMenu() {
        m_menu = new PopupMenu(m_activity);

        m_menu.addMenuItem(getResources().getInteger(R.integer.action_play), getString(R.string.play), R.drawable.action_play);
        m_menu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.info), R.drawable.action_info);
        m_menu.addMenuItem(getResources().getInteger(R.integer.action_queue), getString(R.string.queue), R.drawable.queue);
        m_menu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search);
        m_menu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.add_favorite), R.drawable.favorites);
        m_menu.setOnItemClickListener(mTracksActionListener);
    }
    
    // Handles the pop up menu actions for the selected album or the artist
    private AdapterView.OnItemClickListener mTracksActionListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> list, View view, int position, long id) { 
        	// For the artist menu this passes even with no album selected; for the album menu it
        	// needs a selected album.
        	if (m_currentAlbum != null || m_menuType != ALBUM_MENU) {
        		String uri = null, name = null, objectName = null;
        		
	        	if (m_menuType == ARTIST_MENU) {
	        		uri = m_artistLookup.m_uri;
	        		name = m_artistLookup.m_name;
	        		objectName = m_artistLookup.m_name;
	        	} else if (m_menuType == ALBUM_MENU) {
	        		uri = m_currentAlbum.m_uri;
	        		name = m_currentAlbum.m_name;
	        		// The album's display name includes the artist, e.g. album "Album A" by artist
	        		// "Artist B" gives "Album A - Artist B".
	        		objectName = m_currentAlbum.m_name + " - " + m_artistLookup.m_name;
	        	} else {
	        		// Any other menu type ends the handling here with no action.
	        		return;
	        	}
	        	
                // Play and queue go through the application's async callback rather than the
                // fragment's thread, with the URI as the callback's object.
                if (id == getResources().getInteger(R.integer.action_play)) {
                    // Play the uri
                    m_application.callAsyncCallback(m_playUriAction, uri);
                } else if (id == getResources().getInteger(R.integer.action_info)) {
                    Intent intent = new Intent();

                    intent.putExtra(getString(R.string.extra_favorite_name), objectName);
                    intent.putExtra(getString(R.string.extra_favorite_uri), uri);
                    
                    // Info opens the artist or album screen to match the menu type, passing the
                    // display name and URI under the favorite extras.
                    if (m_menuType == ARTIST_MENU) {
                    	intent.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
                    } else if (m_menuType == ALBUM_MENU) {
                    	intent.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
                    }
                    
                    startActivity(intent);
                } else if (id == getResources().getInteger(R.integer.action_queue)) {
                    m_application.callAsyncCallback(m_queueUriAction, uri);
                }  else if (id == getResources().getInteger(R.integer.action_search)) {
                    Intent intent = new Intent();
                    
                    if (m_menuType == ARTIST_MENU) {
                    	intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_artist));
                    } else if (m_menuType == ALBUM_MENU) {
                    	intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_album));
                    }
                    
                    // Search uses the bare name rather than the combined display name, with the
                    // search type set to artist or album.
                    intent.putExtra(getString(R.string.extra_search_string), name);
                    intent.setClass(m_activity.getApplicationContext(), ActivitySearch.class);
                    startActivity(intent);
                }
                else if (id == getResources().getInteger(R.integer.action_favorites)) {
                    // We want to put this uri in the favorites
                    Intent intent = new Intent();

                    // Favorites gets the URI and the combined display name, so an album favorite
                    // is labelled with its artist too.
                    intent.putExtra(getString(R.string.extra_add_favorite), uri);
                    intent.putExtra(getString(R.string.extra_add_favorite_name), objectName);

                    intent.setClass(m_activity.getApplicationContext(), ActivityFavorites.class);
                    startActivity(intent);
                }
        	}
        }
    };
	
    public void launchSpotify() {
        // Launches only when the state manager reports Spotify is not running, so repeated play or
        // queue actions do not relaunch it or show the toast again.
        if (!m_application.getStateMgr().isSpotifyLaunched()) {
            m_application.getStateMgr().launchSpotify();

            Toast.makeText(m_activity, getString(R.string.launching_spotify), Toast.LENGTH_SHORT).show();
        }
    }

    IAsynchronousCallback m_playUriAction = new IAsynchronousCallback() {
        public void callback(Object object) {
            // A null object is ignored; otherwise Spotify is launched if needed before the play
            // message is sent.
            if (object != null) {

            	launchSpotify();
            	playUriAction((String)object);
            }
        }
    };

    IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback() {
        public void callback(Object object) {
            if (object != null) {

                launchSpotify();
                queueUriAction((String)object);
            }
        }
    };
    
    private void playUriAction(String uri) {
        Spotify.PlayUriMsg.Builder playUriMsgBuilder = Spotify.PlayUriMsg.newBuilder();
        playUriMsgBuilder.setUri(uri);

        // Play it...
        try {
        	// The PlayUriMsg protobuf is serialized to bytes and sent under the name "playUri"; a
        	// send failure is printed and otherwise dropped.
        	m_application.getNetworkLayer().sendMessage(
        			"playUri",
                    playUriMsgBuilder.build().toByteArray(),
                    true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void queueUriAction(String uri) {
        String username = m_application.getIdentityMgr().getUsername();
        // Queuing needs a signed-in user, since the message also carries that user's starred URI;
        // with an empty username nothing is sent.
        if (username.length() != 0) {
            String starred = "spotify:user:";

            // For username "bob" the starred URI becomes "spotify:user:bob:starred".
            starred += username;
            starred += ":starred";

            Spotify.QueueUriMsg.Builder queueUriMsgBuilder =
                Spotify.QueueUriMsg.newBuilder();

            queueUriMsgBuilder.setUri(uri);
            queueUriMsgBuilder.setStarredUri(starred);

            try
            {
            	m_application.getNetworkLayer().sendMessage(
            			"queueUri",
                        queueUriMsgBuilder.build().toByteArray(),
                        true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // Returning here skips the queue refresh, so the queue manager updates only after
                // a successful send.
                return;
            }
            m_application.getQueueMgr().updateQueue();
        }

    }
  
    IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback() {
		public void callback(Object object) {
			// The lookup manager's callback only forwards the result to the fragment's thread,
			// which then posts the view update to the UI thread, where views may be touched.
			callAsyncCallback(m_refreshInfoCallback, object);
		}
    };

    IAsynchronousCallback m_refreshInfoCallback = new IAsynchronousCallback() {
        public void callback(final Object object) {
    		m_activity.runOnUiThread(new Runnable() {
    	        public void run() {
    	            refreshInfo((UriLookupMgr.UriLookup)object);
    	        }
    	    });
        }
    };

    private void refreshInfo(UriLookupMgr.UriLookup uriLookup) {
        // A failed lookup (no artist name) leaves the screen empty.
        if (uriLookup.m_artistLookup.m_name == null)
            return;
        TextView artistName = (TextView)m_view.findViewById(R.id.TextViewArtistName);
        SpannableString content = new SpannableString(uriLookup.m_artistLookup.m_name);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
               
        artistName.setText(content);
        // Records this artist's name and URI as the last artist in the lookup manager.
        m_application.getUriLookupMgr().setLastArtist(uriLookup.m_artistLookup.m_name, uriLookup.m_artistLookup.m_uri);
        

        // Albums are appended without clearing the adapter, so each call adds the artist's albums
        // after any rows already listed.
        for (UriLookupMgr.AlbumLookup album : uriLookup.m_artistLookup.m_albums) {
        	m_albumsAdapter.addItem(album);
        }
        
        // Set only after the name and list are filled in, which also enables the artist-name menu
        // from this point on.
        m_artistLookup = uriLookup.m_artistLookup;
    }
}
