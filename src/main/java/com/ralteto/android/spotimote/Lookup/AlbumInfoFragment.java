/*
 * Fragment that fills an album screen from a URI lookup. onCreate reads the name and URI extras
 * from the host activity's intent, starts a private callback thread and asks the lookup manager to
 * resolve the URI. The result is relayed through that thread to the UI thread, where refreshInfo
 * fills the text views, requests the cover and appends the tracks. Tapping a track, the artist or
 * the album name records the target in m_menuType and shows one shared popup. Its listener then
 * plays, queues, searches, opens info for or favorites that target.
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
import android.widget.ImageView;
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
import com.ralteto.android.spotimote.StateMgr.CoverMgr;

public class AlbumInfoFragment extends Fragment{
	
	/////////////////////////////////////////////////
	//Attributes
	/////////////////////////////////////////////////
	private final static int TRACK_MENU = 0x1;
	private final static int ALBUM_MENU = 0x2;
	private final static int ARTIST_MENU = 0x3;
	
	private Activity m_activity;
	
	private String m_favoriteName;
	private String m_uri;
	
	/**
	 * Track row last tapped. It is reset in onAttach and read by the popup listener only when
	 * m_menuType is TRACK_MENU.
	 */
	private UriLookupMgr.TrackLookup m_currentTrack;
	
	// For asynchronous calls from GUI controls to application
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	private ArrayAdapterTrackLookup m_tracksAdapter;
	private Spotimote m_application;
	/**
	 * Null until refreshInfo succeeds, so the artist and album name clicks do nothing before the
	 * lookup result arrives.
	 */
	private UriLookupMgr.AlbumLookup m_albumLookup;
	
	/**
	 * Which target the shared popup acts on: TRACK_MENU, ALBUM_MENU or ARTIST_MENU. It is set by
	 * each click handler just before the menu is shown.
	 */
	private int m_menuType;
	
	private PopupMenu m_menu;
	
	private View m_view;
	
	/**
	 * Resolves the URI, plain name and favorites label of the current target, then dispatches on
	 * the menu item id, one of the action ids registered in preparePopupMenu. Example: a track
	 * "Song" on album "Disc" gives the favorites label "Song - Disc", and the album itself gives
	 * "Disc - Artist".
	 */
	private AdapterView.OnItemClickListener mTracksActionListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String uri;
			String name;
			String favoritesName;
			if (m_currentTrack == null && m_menuType == TRACK_MENU)
				return;
			
			if (m_menuType == TRACK_MENU){
				uri = m_currentTrack.m_uri;
				name = m_currentTrack.m_name;
				favoritesName = m_currentTrack.m_name + " - " +m_albumLookup.m_name;
			}
			else if (m_menuType == ARTIST_MENU){
				uri = m_albumLookup.m_artistUri;
				name = m_albumLookup.m_artist;
				favoritesName = m_albumLookup.m_artist;
			}
			else if (m_menuType == ALBUM_MENU){
				uri = m_albumLookup.m_uri;
				name = m_albumLookup.m_name;
				favoritesName = m_albumLookup.m_name + " - " + m_albumLookup.m_artist;
			}
			else 
				return;
			
			// Play and queue are not sent here; the URI is handed to the application's
			// callAsyncCallback together with the matching action callback.
			if(id == getResources().getInteger(R.integer.action_play)){
				m_application.callAsyncCallback(m_playUriAction, uri);
			}
			else if(id == getResources().getInteger(R.integer.action_info)){
				Intent getInfos = new Intent();
				getInfos.putExtra(getString(R.string.extra_favorite_name), favoritesName);
				getInfos.putExtra(getString(R.string.extra_favorite_uri), uri);
				// Each target type opens its own info activity, which reads the same name and URI
				// extras this intent carries.
				if(m_menuType == TRACK_MENU)
					getInfos.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
				else if (m_menuType == ARTIST_MENU )
					getInfos.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
				else if (m_menuType == ALBUM_MENU)
					getInfos.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
				
					startActivity(getInfos);
			}
			else if(id == getResources().getInteger(R.integer.action_queue)){
				m_application.callAsyncCallback(m_queueUriAction, uri);
			}
			else if(id == getResources().getInteger(R.integer.action_search)){
				Intent search = new Intent();
				// The search type follows the target, while the search string is the plain name
				// without the " - " suffix used for favorites.
				if (m_menuType == TRACK_MENU)
					search.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_track));
				else if (m_menuType == ARTIST_MENU )
					search.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_artist));
				else if (m_menuType == ALBUM_MENU)
					search.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_album));
				
				search.putExtra(getString(R.string.extra_search_string), name);
				search.setClass(m_activity.getApplicationContext(), ActivitySearch.class);
				startActivity(search);
			}
			else if(id == getResources().getInteger(R.integer.action_favorites)){
				Intent add = new Intent();
				add.putExtra(getString(R.string.extra_add_favorite), uri);
				add.putExtra(getString(R.string.extra_add_favorite_name), favoritesName);
				add.setClass(m_activity.getApplicationContext(), ActivityFavorites.class);
				startActivity(add);
			}
		}
	};
	
	/////////////////////////////////////////////////
	//Fragment lifecycle
	/////////////////////////////////////////////////

	@Override
	public void onAttach(Activity activity){	
		super.onAttach(activity);
		
		// m_application is set here because onCreate, which the fragment lifecycle calls after
		// onAttach, already needs it.
		m_activity = activity;
		m_application = (Spotimote) m_activity.getApplication();
		
    	m_currentTrack = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	
		// The track adapter created in onCreate already exists here, since onCreate runs before
		// onCreateView.
		m_view = inflater.inflate(R.layout.uri_info_album_fragment, container, false);
		
		initializeInteractions();
		
		return m_view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_favoriteName = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_name));
		m_uri = m_activity.getIntent().getStringExtra(getString(R.string.extra_favorite_uri));

		// The thread is started and waited for before the lookup is requested at the end of this
		// method, so it is running when results are posted to it.
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		m_asynchronousCallbackThread.waitThreadStart();
		
		m_tracksAdapter = new ArrayAdapterTrackLookup(m_application);
		
		// The lookup result arrives in m_lookedUpCallback, which forwards it to the thread started
		// above.
		m_application.getUriLookupMgr().lookupUri(m_uri, m_lookedUpCallback, true);

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// m_view is set in onCreateView, which runs before onResume, so the lookup cannot fail
		// here.
		m_view.findViewById(R.id.actionsLayout).setBackgroundColor(m_application.getBackgroundColor());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// join waits for the callback thread to end after being told to stop; an interrupt during
		// the wait is only printed.
		m_asynchronousCallbackThread.stopThread();
		try {
			m_asynchronousCallbackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	////////////////////////////////////////////
	// Implement methods for the asynchronous access to gui thread and callbacks
	////////////////////////////////////////////
	public void callAsyncCallback(IAsynchronousCallback callback, Object object){
		// Queues the callback and its argument on this fragment's own thread; if posting fails,
		// the error is printed and the callback never runs.
		try {
			m_asynchronousCallbackThread.postMessage(callback, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initializeInteractions(){
		ListView tracksList = (ListView) m_view.findViewById(R.id.listViewTracks);
		tracksList.setAdapter(m_tracksAdapter);
		tracksList.setFastScrollEnabled(true);
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// m_currentTrack and m_menuType are set before the menu is shown, because the
				// popup listener reads both when an action is picked.
				m_currentTrack = m_tracksAdapter.getItem(position);
				
				m_menuType = TRACK_MENU;
				
				if (m_currentTrack != null){
					// The popup is built lazily on first use and then shared by all three click
					// targets.
					if (m_menu == null)
						preparePopupMenu();

					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					m_menu.show(view, m_view.getRootView());
				}
			}
		});
		
		Button dismiss = (Button)m_view.findViewById(R.id.buttonDismiss);
    	dismiss.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				m_activity.finish();
			}			
		});
    	
    	TextView artist = (TextView)m_view.findViewById(R.id.TextViewArtistName);
    	artist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				// Before the lookup result arrives there is no album data for the menu actions to
				// use, so the tap is ignored.
				if (m_albumLookup == null)
					return;
				
				if (m_menu == null)
					preparePopupMenu();

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				m_menuType = ARTIST_MENU;
				
				m_menu.show(v, m_view.getRootView());
			}			
		});
    	
    	TextView album = (TextView)m_view.findViewById(R.id.TextViewAlbumName);
    	album.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				if (m_albumLookup == null)
					return;
				
				if (m_menu == null)
					preparePopupMenu();

				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				m_menuType = ALBUM_MENU;
				m_menu.show(v, m_view.getRootView());
			}			
		});
	}
	
	private void preparePopupMenu(){
		m_menu = new PopupMenu(m_activity);
		
		// The integer ids registered here come back as the id argument of mTracksActionListener,
		// which compares them against the same resources.
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_play), getString(R.string.play), R.drawable.action_play);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.info), R.drawable.action_info);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_queue), getString(R.string.queue), R.drawable.queue);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search);
		m_menu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.add_favorite), R.drawable.favorites);
		
		m_menu.setOnItemClickListener(mTracksActionListener);
	}
	
	public void launchSpotify(){
		// Launches the player and shows a toast only when the state manager reports it is not
		// already running.
		if (!m_application.getStateMgr().isSpotifyLaunched()){
			m_application.getStateMgr().launchSpotify();

			Toast.makeText(m_activity, getString(R.string.launching_spotify), Toast.LENGTH_SHORT).show();
		}
	}
	
	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback() {
		
		@Override
		public void callback(Object object) {
			
			// A null URI skips both the launch and the play message.
			if (object != null){
				launchSpotify();
				
				playUriAction((String)object);
			}	
		}
	};
	
	private void playUriAction(String uri){
		// Builds a protobuf PlayUriMsg holding the URI and sends its bytes under the message name
		// "playUri"; a send failure is only printed.
		Spotify.PlayUriMsg.Builder playUriMsgBuilder = Spotify.PlayUriMsg.newBuilder();
		playUriMsgBuilder.setUri(uri);
		
		Spotify.PlayUriMsg playUriMsg = playUriMsgBuilder.build();
		
		try {
			m_application.getNetworkLayer().sendMessage("playUri", playUriMsg.toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback() {
		
		@Override
		public void callback(Object object) {
			
			if (object != null){
				launchSpotify();
				queueUriAction((String)object);
			}	
		}
	};
	
	private void queueUriAction(String uri){
		// An empty username stops the queueing entirely. Otherwise the starred playlist URI is
		// built from it, e.g. user "u1" gives "spotify:user:u1:starred", and sent with the queued
		// URI.
		String username = m_application.getIdentityMgr().getUsername();
		
		if (username.length() == 0)
			return;
		
		String starredUri = "spotify:user:";
		starredUri += username + ":starred";

		Spotify.QueueUriMsg.Builder queueUriMsgBuilder = Spotify.QueueUriMsg.newBuilder();
		queueUriMsgBuilder.setUri(uri);
		queueUriMsgBuilder.setStarredUri(starredUri);
		
		Spotify.QueueUriMsg queueUriMsg = queueUriMsgBuilder.build();
		
		try {
			m_application.getNetworkLayer().sendMessage("queueUri", queueUriMsg.toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here means the queue is refreshed only after a send that raised no
			// exception.
			return;
		}		
		
		m_application.getQueueMgr().updateQueue();
	}
	
	IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback() {
		
		@Override
		public void callback(Object object) {
			
			// Hands the lookup result to the fragment's own thread, which then runs
			// m_refreshInfoCallback with the same object.
			callAsyncCallback(m_refreshInfoCallback, object);
		}
	};
	
	IAsynchronousCallback m_refreshInfoCallback = new IAsynchronousCallback() {
		
		@Override
		public void callback(final Object object) {
			
			// refreshInfo changes views, so it is posted to the UI thread instead of running on
			// the callback thread.
			m_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshInfo((UriLookupMgr.UriLookup)object);					
				}
			});
		}
	};
	
	IAsynchronousCallback gotAlbumCover = new IAsynchronousCallback() {
		
		@Override
		public void callback(Object object) {
			final CoverMgr.RetrieveAlbumCoverInfo retrieveAlbumCoverInfo = (CoverMgr.RetrieveAlbumCoverInfo)object;
			// The view is found on the calling thread; only setting the bitmap is posted to the UI
			// thread.
			final ImageView albumCover = (ImageView) m_view.findViewById(R.id.imageViewCover);
			
			m_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					albumCover.setImageBitmap(retrieveAlbumCoverInfo.m_cover);
				}
			});
		}
	};
	
	/**
	 * Runs on the UI thread; a failed lookup (no album name) leaves the screen empty. Tracks are
	 * appended to the adapter without clearing it.
	 */
	private void refreshInfo(UriLookupMgr.UriLookup uriLookup){
		
		if (uriLookup.m_albumLookup.m_name == null)
			return;
		TextView albumName  = (TextView) m_view.findViewById(R.id.TextViewAlbumName);
		TextView artistName  = (TextView) m_view.findViewById(R.id.TextViewArtistName);
		TextView releaseDate  = (TextView) m_view.findViewById(R.id.TextViewReleaseDate);
	
		m_application.getCoverMgr().getAlbumCover(uriLookup.m_albumLookup.m_artist, uriLookup.m_albumLookup.m_name, uriLookup.m_albumLookup.m_uri, gotAlbumCover);
		// A release year such as 1999 is shown as the text "1999".
		releaseDate.setText(Integer.toString(uriLookup.m_albumLookup.m_releaseYear));
		SpannableString s = new SpannableString(uriLookup.m_albumLookup.m_artist);
		// The underline marks the artist and album names, which have click handlers that open the
		// popup menu.
		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		artistName.setText(s);
		
		s = new SpannableString(uriLookup.m_albumLookup.m_name);
		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		albumName.setText(s);
		
		for (UriLookupMgr.TrackLookup track: uriLookup.m_albumLookup.m_tracks){
			m_tracksAdapter.addItem(track);
		}
		
		// Stored after the views are filled; from here on the artist and album clicks and the
		// popup actions can use this album.
		m_albumLookup = uriLookup.m_albumLookup;
		
		// Records the album as "Album - Artist" with its URI through setLastAlbum.
		m_application.getUriLookupMgr().setLastAlbum(uriLookup.m_albumLookup.m_name + " - " +uriLookup.m_albumLookup.m_artist, uriLookup.m_albumLookup.m_uri);
	}
}
