/*
 * Shows the remote player's play queue in a list and lets the user play, inspect, remove or
 * bulk-queue tracks by sending protobuf messages over the application's network layer. Network
 * work runs on background callback threads: getQueue blocks for the queued track URIs, then
 * m_gotQueue moves to the UI thread, where gotQueue refills the adapter that QueueMgr owns. Rows
 * with no cached metadata start as placeholders that updateTrack fills in when UriLookupMgr
 * answers. onAttach fetches the managers, onCreate starts the private callback thread,
 * onCreateView wires the list, onStart registers and decides whether to refetch, and onDestroy
 * stops and joins the thread.
 */
package com.ralteto.android.spotimote.Queue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Lookup.UriLookupMgr;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import greendroid.widget.LoaderActionBarItem;

import java.net.URLDecoder;

public class QueueFragment extends Fragment {
	
	private Spotimote m_application;
	private ActivityActionBar m_activity;
	private QueueMgr m_queueMgr;
	/**
	 * Action-bar item 0 used as the loading spinner; it is null when the lookup or cast throws, so
	 * every use checks for null first.
	 */
	private LoaderActionBarItem m_refreshItem;
	/**
	 * Private worker used by callAsyncCallback; other posts go through the application's own
	 * callbacks.
	 */
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	private PopupMenu m_queueEntryMenu;
	private PopupMenu m_queueMenu;
	/**
	 * Row index and track saved by a long-press, so the entry menu's listener knows which row its
	 * action applies to.
	 */
	private int m_position;
	private Track m_track;
	private View m_view;
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		// The cast requires the host activity to be an ActivityActionBar; any other host throws
		// here.
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote)activity.getApplication();
		// The adapter comes from QueueMgr rather than from this fragment, so its contents survive
		// the fragment being recreated.
		m_queueMgr = m_application.getQueueMgr();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        m_view = inflater.inflate(R.layout.queue_fragment, container, false);
        
        // Clears any selection left from an earlier view, so the entry menu cannot act on a stale
        // row.
        m_track = null;
        m_position = 0;
        
        initializeListInteractions();
        return m_view;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// waitThreadStart blocks until the worker is running, so posts from later lifecycle steps
		// have a live thread to go to.
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		m_asynchronousCallbackThread.waitThreadStart();
	}
	
	@Override
	public void onStart() {
		
		// Registers this fragment with QueueMgr; onStop unregisters it, so QueueMgr can only reach
		// it between onStart and onStop.
		m_queueMgr.setQueueFragment(this);
		
		try {
			// Item 0 is taken to be the refresh item; if the bar has no items or item 0 is another
			// type, the exception leaves the spinner disabled.
			m_refreshItem = (LoaderActionBarItem)m_activity.getGDActionBar().getItem(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			m_refreshItem = null;
		}
		
		// Runs after m_refreshItem is set, so a refetch started here can show the spinner.
		checkQueueNeedRefresh();
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		m_queueMgr.unsetQueueFragment(this);
		
		super.onStop();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		try {
			// Looked up again on every resume as well as on start, so the spinner points at
			// whatever item 0 is at that moment.
			m_refreshItem = (LoaderActionBarItem)m_activity.getGDActionBar().getItem(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			m_refreshItem = null;
		}
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// The adapter outlives the fragment, so its row click listener is cleared to stop it
		// calling back into this destroyed instance.
		m_queueMgr.getQueueAdapter().setOnClickListener(null);
		
        // stopThread asks the worker to finish and join waits until it has exited; an interrupt
        // while waiting is only printed.
        m_asynchronousCallbackThread.stopThread();
        try {
			m_asynchronousCallbackThread.join();
		}
        catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the fragment's own worker, unlike most other refresh paths, which post through the
	 * application.
	 */
	public void refreshQueue() {
		
		if (m_refreshItem != null)
			m_refreshItem.setLoading(true);
		
		callAsyncCallback(m_getQueueAction, null);
	}
	
	public void showQueueBar(View view) {
		
		// Both menus are built together on first use, so whichever menu is opened first also
		// creates the other.
		if (m_queueMenu == null) {
			preparePopupMenu();
		}
		
		m_queueMenu.show(view, m_activity.getContentView());
	}
	
	/**
	 * Any failure to post is printed and dropped, so the callback simply never runs.
	 */
	public void callAsyncCallback(IAsynchronousCallback callback, Object object) {
		
		try {
			m_asynchronousCallbackThread.postMessage(callback, object);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Item ids come from integer resources and the listeners compare the clicked id against those
	 * same values. action_delete is in both menus, but the entry menu treats it as removing one
	 * track and the queue menu as cleaning the whole queue.
	 */
	private void preparePopupMenu() {
		
		m_queueEntryMenu = new PopupMenu(m_activity);
		m_queueEntryMenu.addMenuItem(getResources().getInteger(R.integer.action_info),
    				getString(R.string.info), R.drawable.action_info);
		m_queueEntryMenu.addMenuItem(getResources().getInteger(R.integer.action_delete),
			getString(R.string.delete), R.drawable.action_delete);
		m_queueEntryMenu.setOnItemClickListener(mQueueEntryActionListener);
		m_queueMenu = new PopupMenu(m_activity);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_delete),
				getString(R.string.clean), R.drawable.action_delete);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_starred),
    			getString(R.string.queue_starred), R.drawable.starred);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_personal),
    			getString(R.string.queue_personal), R.drawable.artist);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_downloads),
    			getString(R.string.queue_downloads), R.drawable.downloads);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_library),
    			getString(R.string.queue_library), R.drawable.personal);
		m_queueMenu.addMenuItem(getResources().getInteger(R.integer.action_inbox),
    			getString(R.string.queue_inbox), R.drawable.inbox);
		m_queueMenu.setOnItemClickListener(mQueueActionListener);
	}
	
	private void playTrack(int position) {
		
		// Saved in m_track so that later entry-menu actions refer to the last played or pressed
		// row.
		m_track = m_queueMgr.getQueueAdapter().getItem(position);
		
		String username = m_application.getIdentityMgr().getUsername();
		// Nothing is sent when no username is known, because the message needs the user's starred
		// URI.
		if (username.length() != 0) {
			
	    	QueuedTrack queuedTrack = new QueuedTrack();
	    	String starredUri = "spotify:user:";
	    	starredUri += username;
	    	starredUri += ":starred";
	    	
	    	// Here m_uri holds the starred list and m_uri2 the track, the opposite of the removal
	    	// path in mQueueEntryActionListener.
	    	queuedTrack.m_uri = starredUri;
	    	
	    	int targetPos = position;
		    // Rows past the middle are sent as a negative offset from the end. With 10 rows, row 7
		    // is above 10/2 = 5 and becomes 7 - 10 = -3, while row 5 stays 5.
		    if (targetPos > m_queueMgr.getQueueAdapter().getCount()/2) {
		    	targetPos = targetPos - m_queueMgr.getQueueAdapter().getCount();
		    }
		    
		    queuedTrack.m_pos = targetPos;
	    	queuedTrack.m_uri2 = m_track.m_uri;
	    	m_application.callAsyncCallback(m_playQueuedAction, queuedTrack);
		}
	}
	
    private void initializeListInteractions() {
    	
    	// Row views built by the adapter call m_onItemClickListener directly, in addition to the
    	// ListView's own item listener below.
    	m_queueMgr.getQueueAdapter().setOnClickListener(m_onItemClickListener);
    	
        // Requires m_view to have been inflated first; onCreateView calls this only after
        // inflating.
        final ListView list = (ListView)m_view.findViewById(R.id.listViewQueue);
        list.setAdapter(m_queueMgr.getQueueAdapter());
        list.setFastScrollEnabled(true);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            	
            	playTrack(pos);
            	
            }
        });
        
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	
        	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        		
        		// The row and index are saved before the menu opens, because the menu's listener
        		// receives only the menu item, not the list row.
        		m_track = m_queueMgr.getQueueAdapter().getItem(pos);
        		m_position = pos;
        		
        		if (m_queueEntryMenu == null) {
        			preparePopupMenu();
        		}
        		
        		m_queueEntryMenu.show(view, m_activity.getContentView());
        		
        		// Consumed, so releasing the press does not also play the track.
        		return true;
        	}
        });
    }
    
    private void checkQueueNeedRefresh() {
    	
		// Only refresh the queue if the first element is not the same as the
		// one playing.
		if ((m_queueMgr.getQueueAdapter().getCount() == 0) ||
			(m_queueMgr.shouldUpdateQueue() == true)) {
			m_queueMgr.getQueueAdapter().clear();
			if (m_refreshItem != null)
				m_refreshItem.setLoading(true);
			m_application.callAsyncCallback(m_getQueueAction, null);
			return;
		}
		
		Track firstTrack = m_queueMgr.getQueueAdapter().getItem(0);
		
		String trackName = m_application.getStateMgr().getCurrentTrack();
		String trackArtist = m_application.getStateMgr().getCurrentArtist();
		String trackUri = m_application.getStateMgr().getCurrentTrackUri();
		
		// If no information about current track we do not know if we need to refresh
		// If queue is empty refresh, else only refresh if first track differs from
		// current track
		if ((trackUri != null) && (trackUri.length() != 0)) {
			
			if (trackUri.equals(firstTrack.m_uri) == false) {
				
				// If first track not fully initialized or not matching current track
				if (firstTrack.m_name.equals(firstTrack.m_uri) || (firstTrack.m_artist == null) ||
						(firstTrack.m_name.equals(trackName) == false) ||
						(firstTrack.m_artist.equals(trackArtist) == false)) {
					
					m_queueMgr.getQueueAdapter().clear();
					if (m_refreshItem != null)
						m_refreshItem.setLoading(true);
					
					m_application.callAsyncCallback(m_getQueueAction, null);	
				}
			}
			
		}
    }
    
    public void notifyClean() {
    	
		// Can be called from any thread; the clear runs on the UI thread because it changes the
		// adapter behind the ListView.
		m_activity.runOnUiThread(new Runnable() {
		
			public void run() {
			
				m_queueMgr.getQueueAdapter().clear();
				m_track = null;
			}
		});
	}
    
    public void notifyUpdate() {
    	
		m_activity.runOnUiThread(new Runnable() {
		
			public void run() {
			
				// notifyClean posts a separate UI task, so the clear runs after this task has
				// already posted the fetch.
				notifyClean();
				
				if (m_refreshItem != null)
					m_refreshItem.setLoading(true);
				
				m_application.callAsyncCallback(m_getQueueAction, null);
			}
		});
	}
	
	private void gotQueue(Spotify.TracksUriReply tracks) {
		
		// The list is rebuilt from scratch on every reply, and the spinner and the update flag are
		// reset even when the reply is null.
		m_queueMgr.getQueueAdapter().clear();
		if (m_refreshItem != null)
			m_refreshItem.setLoading(false);
		
		m_queueMgr.setShouldUpdateQueue(false);
		
	    // A null reply, from a missing username or a failed request, leaves the list empty.
	    if (tracks != null) {
	    	
	    	for (String uri : tracks.getTracksList()) {
	    		
	    		Track track = null;
	    		
	    		if (uri.startsWith("spotify:track:")) {
		    		// Metadata comes from the local URI cache first; on a miss a lookup is started
		    		// and a placeholder row is added below until updateTrack fills it in.
		    		track = m_queueMgr.getDbAdapterTrackUri().getTrack(uri);
		    		
		    		if (track == null) {
		    			m_application.getUriLookupMgr().lookupUri(uri,
		    					m_lookedUpCallback, false);
		    		}
	    		}
	    		else if (uri.startsWith("spotify:local:")) {
	    		
		    		// Only six-part URIs are parsed: "spotify:local:artist:album:title:length"
		    		// splits into tokens 0 to 5, with the fields URL-decoded from tokens 2 to 5.
		    		String[] tokens = uri.split(":");
		    		
		    		if ((tokens != null) && (tokens.length == 6)) {
			    		String artist = URLDecoder.decode(tokens[2]);
			    		String album = URLDecoder.decode(tokens[3]);
			    		String title = URLDecoder.decode(tokens[4]);
			    		String length = URLDecoder.decode(tokens[5]);
			    		
			    		track = new Track();
			    		track.m_album = album;
			    		track.m_artist = artist;
			    		track.m_name = title;
			    		track.m_uri = uri;
			    		
	    				try {
				    		// A length that is not a whole number falls back to 0 instead of
				    		// dropping the track.
				    		int iLength = Integer.parseInt(length);
				    		track.m_length = iLength;
	    				}
	    				catch (Exception e) {
	    					track.m_length = 0;
	    					e.printStackTrace();
	    				}
		    		}
		    	}
				
				// Any URI that is neither cached nor parsable, including other schemes and
				// malformed local URIs, becomes a row whose name is its URI, which
				// checkQueueNeedRefresh treats as not yet initialized.
				if (track == null) {
	    			track = new Track();
					track.m_uri = uri;
					track.m_name = uri;
				}

				m_queueMgr.getQueueAdapter().addItem(track);
			}
		}
	}
	
	private void updateTrack(UriLookupMgr.UriLookup uriLookup) {
		
		// Lookups that returned no track name are ignored, leaving the placeholder in place.
		if ((uriLookup.m_trackLookup != null) && (uriLookup.m_trackLookup.m_name != null)) {
			
			// The row is found by URI, so a reply for a track that has since left the list changes
			// nothing.
			Track track = m_queueMgr.getQueueAdapter().getItem(uriLookup.m_uri);
			
			if (track != null) {
				
				track.m_name = uriLookup.m_trackLookup.m_name;
				track.m_artist = uriLookup.m_trackLookup.m_artist;
				track.m_artistUri = uriLookup.m_trackLookup.m_artistUri;
				track.m_album = uriLookup.m_trackLookup.m_album;
				track.m_albumUri = uriLookup.m_trackLookup.m_albumUri;
				track.m_length = uriLookup.m_trackLookup.m_length;
				
				// Caching the filled-in track lets the next gotQueue find it in the database
				// without another lookup.
				m_queueMgr.getDbAdapterTrackUri().insertTrack(track);
				m_queueMgr.getQueueAdapter().notifyDataSetChanged();
			}
		}
	}
	
	//
	// Queue entry implementation methods
	//
	
	private void infoTrack() {

		// Uses m_track, set by the last long-press or play.
		if (m_track.m_uri == null) {
			m_activity.showToast(R.string.no_information_on_local_track);
		}
		else {
			Intent intent = new Intent();
			intent.putExtra(getString(R.string.extra_favorite_name), m_track.m_name);
			intent.putExtra(getString(R.string.extra_favorite_uri), m_track.m_uri);
			
			// Only plain track URIs have an info screen; other URIs only show a toast.
			if (m_track.m_uri.startsWith("spotify:track")) {
				intent.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
				startActivity(intent);
			}
			else {
				m_activity.showToast(R.string.no_track_info);
			}
		}
	}
	
	private void queueAction(String message, String uri) {

	    // The message name chooses the remote operation, and uri is the starred list URI given by
	    // mQueueActionListener.
	    Spotify.PlayUriMsg.Builder data = Spotify.PlayUriMsg.newBuilder();
	    data.setUri(uri);

	    try {
	    	m_application.getNetworkLayer().
	    		sendMessage(message, data.build().toByteArray(), true);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private void removeTrack(QueuedTrack queuedTrack) {
		
		Spotify.QueuedTrackMsg.Builder data = Spotify.QueuedTrackMsg.newBuilder();
		// For removal, m_uri2 holds the starred list and m_uri the track being removed.
		data.setStarredUri(queuedTrack.m_uri2);
	    data.setUri(queuedTrack.m_uri);
	    data.setPos(queuedTrack.m_pos);
	    
	    try {
	    	m_application.getNetworkLayer().
	    		sendMessage("removeQueuedTrack", data.build().toByteArray(), true);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	private void cleanQueue(String uri) {
		
	    Spotify.QueueUriMsg.Builder data = Spotify.QueueUriMsg.newBuilder();
	    String username = m_application.getIdentityMgr().getUsername();
	    // With no username no clean request is sent; the caller still posts a fetch.
	    if (username.length() != 0) {
	    	
	    	String starredUri = "spotify:user:";
	    	starredUri += username;
	    	starredUri += ":starred";
	    	data.setStarredUri(starredUri);
	    	data.setUri(uri);
		    
		    try {
		    	m_application.getNetworkLayer().
		    		sendMessage("cleanQueue", data.build().toByteArray(), true);
		    }
		    catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
	}
	
	private void getQueue() {
		
	    Spotify.TracksUriMsg.Builder data = Spotify.TracksUriMsg.newBuilder();
	    String username = m_application.getIdentityMgr().getUsername();
	    // With no username the request is skipped, but m_gotQueue still runs with null so the list
	    // is cleared and the spinner stopped.
	    if (username.length() == 0) {
	    	
	    	callAsyncCallback(m_gotQueue, null);
	    }
	    else {
	    	
	    	String starredUri = "spotify:user:";
	    	starredUri += username;
	    	starredUri += ":starred";
	    	data.setStarredUri(starredUri);
	    	
		    NetworkPeer.NetworkReply reply;
		    try {
		    	// Blocks the calling callback thread until the remote side replies.
		    	reply = m_application.getNetworkLayer().
		    		sendMessageAndWait("getQueuedTracks", data.build().toByteArray(), true);
		    }
		    catch (Exception e) {
				e.printStackTrace();
				// Every failure path posts m_gotQueue with null, so the UI never stays in the
				// loading state.
				callAsyncCallback(m_gotQueue, null);
				return;
			}
		    
	 		// A reply that is null or not a success is treated the same as an empty queue.
	 		if ((reply != null) && (reply.status == NetworkMsg.ReplyStatus.ReplySuccess)) {
	 		    
	 			Spotify.TracksUriReply queueUri = null;
				try {
					queueUri = Spotify.TracksUriReply.parseFrom(reply.reply);
				}
				catch (InvalidProtocolBufferException e) {
					callAsyncCallback(m_gotQueue, null);
					e.printStackTrace();
					return;
				}
				
				callAsyncCallback(m_gotQueue, queueUri);
			}
			else {
				callAsyncCallback(m_gotQueue, null);
			}
	    }
	}
	
	private void playQueuedAction(QueuedTrack queuedTrack) {
		
	    Spotify.PlayUriMsg.Builder data = Spotify.PlayUriMsg.newBuilder();
	    data.setUri(queuedTrack.m_uri);
	    data.setPos(queuedTrack.m_pos);
	    data.setTargetUri(queuedTrack.m_uri2);

	    try {
	    	m_application.getNetworkLayer().
	    		sendMessage("playQueued", data.build().toByteArray(), true);
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
	//
	// Listeners
	//
	
	private AdapterView.OnItemClickListener mQueueActionListener = new AdapterView.OnItemClickListener() {
		
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        	
        	// Queue-wide actions are refused while a fetch is running, and below when there is
        	// nothing queued.
        	if ((m_refreshItem != null) && (m_refreshItem.isLoading()) == true) {
    			
    			m_activity.showToast(R.string.unavailable_when_queue_is_loading);
    			return;
    		}
    		
    		if (m_queueMgr.getQueueAdapter().getCount() == 0) {
    			
    			m_activity.showToast(R.string.unavailable_when_queue_is_empty);
    			return;
    		}

			// Clean queue
			if (id == getResources().getInteger(R.integer.action_delete)) {
				
				// The first row's URI is read before the list is cleared, because the clean
				// request needs it.
				Track track = m_queueMgr.getQueueAdapter().getItem(0);
				
				if (track == null) {
					return;
				}
				
				m_queueMgr.getQueueAdapter().clear();
				
				if (m_refreshItem != null)
					m_refreshItem.setLoading(true);
				
				// If that URI is null no clean request is sent, but the queue is still fetched
				// again.
				if (track.m_uri != null) {
					m_application.callAsyncCallback(m_cleanQueueAction, track.m_uri);
				}
				
				m_application.callAsyncCallback(m_getQueueAction, null);
			}
			
	    	// Every path that gets past the clean block needs a username, because each queue
	    	// request carries the starred list URI.
	    	String username = m_application.getIdentityMgr().getUsername();
	    	if (username.length() == 0) {
	    		return;
	    	}
	    	
        	String starredUri = "spotify:user:";
	    	starredUri += username;
	    	starredUri += ":starred";
	    	
	    	// The list is cleared before the request so old rows do not stay visible during the
	    	// reload.
	    	m_queueMgr.getQueueAdapter().clear();
	    	if (m_refreshItem != null)
				m_refreshItem.setLoading(true);

			// Queue starred
			if (id == getResources().getInteger(R.integer.action_starred)) {
				m_application.callAsyncCallback(m_queueStarredAction, starredUri);
			}
			// Queue personal
			else if (id == getResources().getInteger(R.integer.action_personal)) {
				m_application.callAsyncCallback(m_queuePersonalAction, starredUri);
			}
			// Queue downloads
			else if (id == getResources().getInteger(R.integer.action_downloads)) {
				m_application.callAsyncCallback(m_queueDownloadsAction, starredUri);
			}
			// Queue library
			else if (id == getResources().getInteger(R.integer.action_library)) {
				m_application.callAsyncCallback(m_queueLibraryAction, starredUri);
			}
			// Queue inbox
			else if (id == getResources().getInteger(R.integer.action_inbox)) {
				m_application.callAsyncCallback(m_queueInboxAction, starredUri);
			}
			
			// The fetch is posted through the same application callback path right after the
			// chosen action.
			m_application.callAsyncCallback(m_getQueueAction, null);
        }
    };
    
	private AdapterView.OnItemClickListener mQueueEntryActionListener = new AdapterView.OnItemClickListener() {
		
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

    		// Entry actions need a row chosen by a long-press or a play; with none, the click is
    		// ignored.
    		if (m_track == null) {
    			return;
    		}

			if (id == getResources().getInteger(R.integer.action_info)) {
				
				infoTrack();
			}
			else if (id == getResources().getInteger(R.integer.action_delete)) {
				
		    	String username = m_application.getIdentityMgr().getUsername();
		    	if (username.length() == 0) {
		    		return;
		    	}
	    	
		    	QueuedTrack queuedTrack = new QueuedTrack();
	        	String starredUri = "spotify:user:";
		    	starredUri += username;
		    	starredUri += ":starred";
	        	
		    	queuedTrack.m_uri2 = starredUri;
		    	queuedTrack.m_uri = m_track.m_uri;
		        
		        // Select the shortest direction
		        int targetPos = m_position;
		        // Same shortening as in playTrack: with 8 rows, row 6 is above 4 and becomes 6 - 8
		        // = -2.
		        if (targetPos > m_queueMgr.getQueueAdapter().getCount()/2) {
			    	targetPos = targetPos - m_queueMgr.getQueueAdapter().getCount();
			    }
			    
		        queuedTrack.m_pos = targetPos;
		        m_application.callAsyncCallback(m_removeTrackAction, queuedTrack);
		        // After posting the removal, the list is cleared and fetched again instead of
		        // removing the row locally.
		        notifyUpdate();
			}
        }
    };
    
	View.OnClickListener m_onItemClickListener = new View.OnClickListener() {
		
		public void onClick(View view) {
	          
	          // The adapter stores each row's index as an Integer tag on its view; that index is
	          // then played in the same way as a ListView item click.
	          view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

	          int index = (Integer)view.getTag();
	          playTrack(index);
		}
    };
    
    //
    // Callback methods
    //
    
	IAsynchronousCallback m_gotQueue = new IAsynchronousCallback() {
		
		public void callback(Object object) {

			// Called on a callback thread; gotQueue changes the adapter, so it is moved onto the
			// UI thread.
			m_activity.runOnUiThread(new Runnable() {
			
				public void run() {	
				
					gotQueue((Spotify.TracksUriReply)object);
				}
			});
		}
	};

	/**
	 * Called by UriLookupMgr when a lookup finishes; it re-posts the result to the fragment's own
	 * worker, which then moves it to the UI thread.
	 */
	IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			callAsyncCallback(m_uriMetadataCallback, object);
		}
	};
	
	IAsynchronousCallback m_uriMetadataCallback = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			m_activity.runOnUiThread(new Runnable() {
			
				public void run() {	
				
					updateTrack((UriLookupMgr.UriLookup)object);
				}
			});
		}
	};
	
	/**
	 * The five queue actions differ only in the message name they send, and each skips a null URI.
	 */
	IAsynchronousCallback m_queueInboxAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				queueAction("queueInbox", (String)object);
			}
		}
	};
	
	IAsynchronousCallback m_queueLibraryAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				queueAction("queueLibrary", (String)object);
			}
		}
	};
	
	IAsynchronousCallback m_queueDownloadsAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				queueAction("queueDownloads", (String)object);
			}
		}
	};
	
	IAsynchronousCallback m_queueStarredAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				queueAction("queueStarred", (String)object);
			}
		}
	};
	
	IAsynchronousCallback m_queuePersonalAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				queueAction("queuePersonal", (String)object);
			}
		}
	};
	
	IAsynchronousCallback m_playQueuedAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			if (object != null) {
				playQueuedAction((QueuedTrack) object);
			}
		}
	};
	
	IAsynchronousCallback m_removeTrackAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			removeTrack((QueuedTrack) object);
		}
	};
    
	IAsynchronousCallback m_cleanQueueAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			cleanQueue((String) object);
		}
	};
	
	IAsynchronousCallback m_getQueueAction = new IAsynchronousCallback() {
		
		public void callback(Object object) {
			
			getQueue();
		}
	};
	
	/**
	 * Carries the data for a play or remove request through a callback's Object argument; m_pos is
	 * the signed offset worked out from the row index.
	 */
	private class QueuedTrack {
		
	    public String m_uri;
	    public String m_uri2;
	    public int m_pos; 
	}
}
