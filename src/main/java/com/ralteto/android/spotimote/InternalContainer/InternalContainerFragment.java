/*
 * Shows the tracks of one container (starred, personal, library, inbox, downloads or a given
 * playlist URI) and lets the user sort, play, queue, look up or favorite them. The container kind
 * comes from the hosting activity's intent in onCreateView, and it picks the shared adapter, the
 * saved sort settings, the fetch request and the play request. Blocking network requests run on
 * the application's callback thread. Their protobuf replies are posted to this fragment's own
 * callback thread and then to the UI thread, where the adapter is refilled and re-sorted. onAttach
 * must run before onCreateView, and the thread started in onCreate is stopped and joined in
 * onDestroy.
 */
package com.ralteto.android.spotimote.InternalContainer;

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
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Lookup.UriLookupMgr;
import com.ralteto.android.spotimote.Playlists.PlaylistSettings;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.SortType;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import greendroid.widget.LoaderActionBarItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class InternalContainerFragment extends Fragment {
	private ActivityActionBar m_activity;
	private InternalContainerMgr m_internalContainerMgr;
	private ArrayAdapterInternalContainer m_arrayAdapter;
	private PopupMenu m_sortMenu;
	private TextView m_sortTypeTextView;
	private PlaylistSettings m_playlistSettings;
	private String m_playlistSettingsName;
	private View m_view;
	private LoaderActionBarItem m_refreshItem;
	private PopupMenu m_trackMenu;
	/**
	 * Index of the row whose track menu was opened last; the menu listener reads it because its
	 * own position argument is the menu entry, not the row.
	 */
	private int m_position;
	private InternalContainerType m_internalContainerType;
	/**
	 * Set only for the URI container; it is sent as the playlist to fetch in getTracks and as the
	 * playlist to play in playInternalContainerTrackAction.
	 */
	private String m_uri;
	/**
	 * The fragment's own relay thread: replies and lookup results are posted here by
	 * callAsyncCallback and then handed to the UI thread.
	 */
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	private Spotimote m_application;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote) activity.getApplication();
		m_internalContainerMgr = m_application.getInternalContainerMgr();
		// Created here, before any view or reply exists, so gotTracks and updateTrack can use the
		// lookup queue without a null check.
		m_tracksToLookup = new ArrayList<String>();
		m_position = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
		m_view = inflater.inflate(R.layout.internal_container_fragment, container, false);
		// The container kind is read from the hosting activity's intent, so the fragment depends
		// on the extras of whoever launched that activity.
		String containerType = m_activity.getIntent().
			getStringExtra(getString(R.string.extra_internal_container_type));
		// default to starred when no container type is set
		if (containerType == null) {
			containerType = getString(R.string.extra_internal_container_starred);
		}
		if (containerType.equals(
			getString(R.string.extra_internal_container_starred))) {
			m_internalContainerType = InternalContainerType.InternalContainerStarred;
			m_playlistSettingsName = "spotify:starred";
			m_arrayAdapter = m_internalContainerMgr.getStarredAdapter();
		} else if (containerType.equals(
			getString(R.string.extra_internal_container_personal))) {
			m_internalContainerType = InternalContainerType.InternalContainerPersonal;
			m_playlistSettingsName = "spotify:personal";
			m_arrayAdapter = m_internalContainerMgr.getPersonalAdapter();
		} else if (containerType.equals(
		    getString(R.string.extra_internal_container_library))) {
			m_internalContainerType = InternalContainerType.InternalContainerLibrary;
			m_playlistSettingsName = "spotify:library";
			m_arrayAdapter = m_internalContainerMgr.getLibraryAdapter();
		} else if (containerType.equals(
		    getString(R.string.extra_internal_container_inbox))) {
			m_internalContainerType = InternalContainerType.InternalContainerInbox;
			m_playlistSettingsName = "spotify:inbox";
			m_arrayAdapter = m_internalContainerMgr.getInboxAdapter();
		} else if (containerType.equals(
		    getString(R.string.extra_internal_container_downloads))) {
			m_internalContainerType = InternalContainerType.InternalContainerDownloads;
			m_playlistSettingsName = "spotify:downloads";
			m_arrayAdapter = m_internalContainerMgr.getDownloadsAdapter();
		} else if (containerType.equals(
			getString(R.string.extra_internal_container_uri))) {
			m_uri = m_activity.getIntent().
				getStringExtra(getString(R.string.extra_internal_container_target_uri));
			if (m_uri == null) {
				// A URI container without a target URI falls back to starred, the default, and the
				// intent is rewritten so later reads see starred too.
				m_activity.getIntent().putExtra(getString(R.string.extra_internal_container_type),
					getString(R.string.extra_internal_container_starred));
				// The recursion ends after one step, because the intent now names starred and that
				// branch sets every field without recursing again.
				return onCreateView(inflater, container, savedInstanceState);
			}
			m_internalContainerType = InternalContainerType.InternalContainerUri;
			m_playlistSettingsName = m_uri;
			m_arrayAdapter = m_internalContainerMgr.getUriAdapter();
			// The URI adapter is shared through the manager, so it is emptied here to keep rows of
			// a previously shown playlist from appearing under a new URI.
			m_arrayAdapter.clear();
		}
		// With no stored settings the default is create time ascending, which is the same pair the
		// sort listener deletes from storage, so the default is never saved.
		m_playlistSettings = m_application.getPlaylistsMgr().getPlaylistSettings(m_playlistSettingsName);
		if (m_playlistSettings == null) {
			m_playlistSettings = new PlaylistSettings(m_playlistSettingsName);
			m_playlistSettings.setPlaylistSortType(SortType.SortByCreateTime);
			m_playlistSettings.setSortAscending(true);
		}
		m_sortTypeTextView = (TextView) m_view.
			findViewById(R.id.textViewInternalContainerSorting);
		// The existing adapter contents are sorted before the list is bound, so rows kept from an
		// earlier fragment show in the saved order right away.
		m_application.getInternalContainerMgr().sortInternalContainerTracks(m_playlistSettings, m_arrayAdapter);
		refreshSortText();
		initializeListInteractions();
		return m_view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		// Blocks until the thread is running, so a postMessage from callAsyncCallback cannot
		// arrive before the thread can take it.
		m_asynchronousCallbackThread.waitThreadStart();
	}
	
	@Override
	public void onStart() {
		// Only the starred fragment registers with the manager; onStop unregisters it, so the
		// registration lasts while the fragment is started.
		if (m_internalContainerType == InternalContainerType.InternalContainerStarred) {
			m_internalContainerMgr.setInternalContainerFragment(this);
		}
		try {
			// The refresh spinner is expected as the first action bar item; any failure, such as a
			// missing item or one of another type, leaves it null, and each use checks for null.
			m_refreshItem = 
				(LoaderActionBarItem) m_activity.getGDActionBar().getItem(0);
		} catch (Exception e) {
			// not found
			e.printStackTrace();
			m_refreshItem = null;
		}
		// Starred is refetched on every start, while other containers fetch only when their shared
		// adapter is empty, so their rows survive leaving and returning.
		if ((m_internalContainerType == InternalContainerType.InternalContainerStarred) ||
			(m_arrayAdapter.getCount() == 0)) {
			notifyInternalContainer();
		}
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The sort bar colour is set again on each resume, so a colour changed in another screen
		// shows on return.
		m_view.findViewById(R.id.sortLayout).setBackgroundColor(m_application.getBackgroundColor());
		try {
			m_refreshItem = 
				(LoaderActionBarItem) m_activity.getGDActionBar().getItem(0);
		} catch (Exception e) {
			// not found
			e.printStackTrace();
			m_refreshItem = null;
		}
	}
	
	@Override
	public void onStop() {
		if (m_internalContainerType == InternalContainerType.InternalContainerStarred) {
			m_internalContainerMgr.unsetInternalContainerFragment(this);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter comes from the manager and outlives this fragment, so its row listener is
		// cleared here to stop it from calling into a destroyed fragment.
		m_arrayAdapter.setOnClickListener(null);
		m_asynchronousCallbackThread.stopThread();
		try {
			// join waits for the thread to finish after stopThread; an interrupt only prints the
			// stack trace, and destruction continues.
			m_asynchronousCallbackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts to the fragment's relay thread; if posting throws, the error is printed and the
	 * callback never runs.
	 */
	public void callAsyncCallback(IAsynchronousCallback callback, Object data) {
		try {
			m_asynchronousCallbackThread.postMessage(callback, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both popup menus are built on first use by preparePopupMenu, and the menu is anchored to the
	 * given view inside the activity's content view.
	 */
	public void showSortBar(View v) {
		if (m_sortMenu == null) {
			preparePopupMenu();
		}
		m_sortMenu.show(v, m_activity.getContentView());
	}
	
	/**
	 * Sets the spinner directly, unlike notifyInternalContainer, so it must be called on the UI
	 * thread; the fetch runs on the application thread.
	 */
	public void refreshInternalContainer() {
		if (m_refreshItem != null) {
			m_refreshItem.setLoading(true);
		}
		m_application.callAsyncCallback(m_getInternalContainerAction, null);
	}
	
	/**
	 * Menu entry ids come from integer resources, and both listeners compare their id argument to
	 * the same resources to choose an action.
	 */
	private void preparePopupMenu() {
		m_sortMenu = new PopupMenu(m_activity);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_title),
			getString(R.string.sort_by_title), R.drawable.track);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_artist),
			getString(R.string.sort_by_artist), R.drawable.artist);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_album),
			getString(R.string.sort_by_album), R.drawable.album);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_length),
			getString(R.string.sort_by_length), R.drawable.length);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_creator),
			getString(R.string.sort_by_creator), R.drawable.creator);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_add_time),
			getString(R.string.sort_by_add_time), R.drawable.create_time);
		m_sortMenu.setOnItemClickListener(mSortActionListener);
		m_trackMenu = new PopupMenu(m_activity);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_play),
			getString(R.string.play), R.drawable.action_play);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_info),
			getString(R.string.info), R.drawable.action_info);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_queue),
			getString(R.string.queue), R.drawable.queue);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_search),
			getString(R.string.search), R.drawable.action_search);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_favorites),
			getString(R.string.add_favorite), R.drawable.favorites);
		m_trackMenu.setOnItemClickListener(mTrackActionListener);
	}
	
	/**
	 * Every branch works on the row remembered in m_position, not on the position passed in, which
	 * belongs to the menu entry.
	 */
	private AdapterView.OnItemClickListener mTrackActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Track t = m_arrayAdapter.getItem(m_position);
			if (id == getResources().getInteger(R.integer.action_play)) {
				playTrack(m_position);
			} else if (id == getResources().getInteger(R.integer.action_info)) {
				Intent i = new Intent();
				// Rows without metadata have no name, so the info screen gets the URI as the name
				// to display.
				if (t.m_name == null) {
					i.putExtra(getString(R.string.extra_favorite_name), t.m_uri);
				} else {
					i.putExtra(getString(R.string.extra_favorite_name), t.m_name);
				}
				i.putExtra(getString(R.string.extra_favorite_uri), t.m_uri);
				i.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
				startActivity(i);						
			} else if (id == getResources().getInteger(R.integer.action_favorites)) {
				// Favorites and search need a track name; placeholder rows only show a toast.
				if (t.m_name == null) {
					m_activity.showToast(R.string.missing_track_information);
				} else {
					Intent i = new Intent();
					i.putExtra(getString(R.string.extra_add_favorite), t.m_uri);
					i.putExtra(getString(R.string.extra_add_favorite_name), 
						t.m_name + " - " + t.m_album);
					i.setClass(m_activity.getApplicationContext(), 
						ActivityFavorites.class);
					startActivity(i);
				}
			} else if (id == getResources().getInteger(R.integer.action_queue)) {
				// Queueing is network work, so it is handed to the application thread with the
				// track URI as the data.
				m_application.callAsyncCallback(m_queueUriAction, t.m_uri);
			} else if (id == getResources().getInteger(R.integer.action_search)) {
				if (t.m_name == null) {
					m_activity.showToast(R.string.missing_track_information);
				} else {
					Intent i = new Intent();
					i.putExtra(getString(R.string.extra_search_type), 
						getString(R.string.extra_search_track));
					i.putExtra(getString(R.string.extra_search_string), 
						t.m_name);
					i.setClass(m_activity.getApplicationContext(), 
						ActivitySearch.class);
					startActivity(i);
				}
			}
		}

	};
	
	/**
	 * Tapping the current sort key flips its direction, and any other key becomes the key in
	 * ascending order. Example: with title ascending, tapping title gives title descending;
	 * tapping artist then gives artist ascending.
	 */
	private AdapterView.OnItemClickListener mSortActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == getResources().getInteger(R.integer.action_sort_by_title)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByTitle) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByTitle);
					m_playlistSettings.setSortAscending(true);
				}
			} else if (id == getResources().getInteger(R.integer.action_sort_by_artist)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByArtist) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByArtist);
					m_playlistSettings.setSortAscending(true);
				}			
			} else if (id == getResources().getInteger(R.integer.action_sort_by_album)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByAlbum) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByAlbum);
					m_playlistSettings.setSortAscending(true);
				}	
			} else if (id == getResources().getInteger(R.integer.action_sort_by_length)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByLength) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByLength);
					m_playlistSettings.setSortAscending(true);
				}					
			} else if (id == getResources().getInteger(R.integer.action_sort_by_creator)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByCreator) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByCreator);
					m_playlistSettings.setSortAscending(true);
				}	
			} else if (id == getResources().getInteger(R.integer.action_sort_by_add_time)) {
				if (m_playlistSettings.getPlaylistSortType() == SortType.SortByCreateTime) {
					m_playlistSettings.setSortAscending(!m_playlistSettings.sortAscending());
				} else {
					m_playlistSettings.setPlaylistSortType(SortType.SortByCreateTime);
					m_playlistSettings.setSortAscending(true);
				}			
			}
			// Create time ascending is the default from onCreateView, so it is removed from
			// storage instead of saved, and only other choices are persisted.
			if ((m_playlistSettings.getPlaylistSortType() == SortType.SortByCreateTime) &&
				m_playlistSettings.sortAscending()) {
				m_application.getPlaylistsMgr().removePlaylistSettings(m_playlistSettings);
			} else {
				m_application.getPlaylistsMgr().setPlaylistSettings(m_playlistSettings);
			}
			m_application.getInternalContainerMgr().
				sortInternalContainerTracks(m_playlistSettings, m_arrayAdapter);
			refreshSortText();
		}	
	};

	/**
	 * Attached to each row through the adapter; the view's tag holds the row position as an
	 * Integer, and a tap plays that row without opening the menu.
	 */
	View.OnClickListener m_onTrackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			int pos = (Integer) v.getTag();
			playTrack(pos);
		}
	};
	
	/**
	 * Runs on the application thread; a null URI is ignored, and otherwise the player is started
	 * if needed before the queue request is sent.
	 */
	IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback() {
		@Override
		public void callback(Object data) {
			if (data != null) {
				launchSpotify();
				queueUriAction((String) data);
			}
		}	
	};
	
	/**
	 * Runs on the relay thread and moves the reply to the UI thread, because gotStarred changes
	 * the adapter and the views.
	 */
	IAsynchronousCallback m_gotStarred = new IAsynchronousCallback() {
		@Override
		public void callback(final Object data) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gotStarred((Spotify.GetStarredReply) data);
				}				
			});
		}	
	};
	
	/**
	 * Premium users viewing starred use getStarred, whose reply carries full track metadata; every
	 * other case fetches bare URIs through getTracks.
	 */
	IAsynchronousCallback m_getInternalContainerAction = new IAsynchronousCallback() {
		@Override
		public void callback(Object data) {
			if ((m_internalContainerType == InternalContainerType.InternalContainerStarred) &&
				(m_application.getIdentityMgr().isPremiumUser())) {
				getStarred();
			} else {
				getTracks();
			}
		}	
	};
	
	/**
	 * Runs on the application thread; null data is ignored, and the activity starts the player
	 * before the play request is sent.
	 */
	IAsynchronousCallback m_playInternalContainerTrackAction = new IAsynchronousCallback() {
		@Override
		public void callback(Object data) {
			if (data != null) {
				m_activity.launchSpotify();
				playInternalContainerTrackAction((PlayInternalContainerTrackData) data);
			}
		}	
	};
	
	IAsynchronousCallback m_gotTracks = new IAsynchronousCallback() {
		@Override
		public void callback(final Object data) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gotTracks((Spotify.TracksUriReply) data);
				}				
			});
		}	
	};
	
	/**
	 * The lookup manager's completion is posted to the relay thread, which passes it to
	 * m_uriMetadataCallback and then to the UI thread.
	 */
	IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback() {
		@Override
		public void callback(Object data) {
			callAsyncCallback(m_uriMetadataCallback, data);
		}	
	};
	
	IAsynchronousCallback m_uriMetadataCallback = new IAsynchronousCallback() {
		@Override
		public void callback(final Object data) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTrack((UriLookupMgr.UriLookup) data);
				}				
			});
		}	
	};
	
	/**
	 * Positions past half the list become negative offsets from the end, uses integer division,
	 * and the URI is sent with the offset. Example with 10 rows: pos 3 gives 3, pos 5 gives 5
	 * because 5 > 5 is false, and pos 8 gives 8 - 10 = -2.
	 */
	private void playTrack(int pos) {
		int ofs = pos;
		if (pos > (m_arrayAdapter.getCount() / 2)) {
			ofs = pos - m_arrayAdapter.getCount();
		}
		Track t = m_arrayAdapter.getItem(pos);
		PlayInternalContainerTrackData pisd = new PlayInternalContainerTrackData();
		pisd.targetUri = t.m_uri;
		pisd.pos = ofs;
		m_application.callAsyncCallback(m_playInternalContainerTrackAction, pisd);
	}
	
	/**
	 * Two paths exist: the adapter's row listener plays at once, and the list's item listener
	 * opens the track menu for that row.
	 */
	private void initializeListInteractions() {
		m_arrayAdapter.setOnClickListener(m_onTrackClickListener);
		ListView lv = (ListView) m_view.findViewById(R.id.listViewInternalContainerTracks);
		lv.setAdapter(m_arrayAdapter);
		lv.setFastScrollEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Saved before the menu opens, so mTrackActionListener later acts on this row.
				m_position = position;
				if (m_trackMenu == null) {
					preparePopupMenu();
				}
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				m_trackMenu.show(view, m_activity.getContentView());
			}
		});
	}
	
	/**
	 * Runs on the application thread. An empty username sends nothing and skips the queue refresh.
	 * The starred URI is built as "spotify:user:<name>:starred" and sent with the track URI.
	 */
	private void queueUriAction(String uri) {
		String username = m_application.getIdentityMgr().getUsername();
		if (username.length() == 0) {
			return;
		}
		String starred = "spotify:user:";
		starred += username;
		starred += ":starred";
		Spotify.QueueUriMsg.Builder qub = Spotify.QueueUriMsg.newBuilder();
		qub.setUri(uri);
		qub.setStarredUri(starred);
		try {
			m_application.getNetworkLayer().sendMessage("queueUri", 
				qub.build().toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reached only when sending did not throw, so a failed send does not refresh the queue.
		m_application.getQueueMgr().updateQueue();
	}
	
	/**
	 * The toast is shown only when the state manager reports the player as not started and a start
	 * is requested.
	 */
	public void launchSpotify() {
		if (!m_application.getStateMgr().isSpotifyLaunched()) {
			m_application.getStateMgr().launchSpotify();
			Toast.makeText(m_activity, getString(R.string.launching_spotify), 
				Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Builds text such as "<sorted by> <key>, <ascending>"; an unknown sort type leaves out the
	 * key, and null settings leave the label unchanged.
	 */
	private void refreshSortText() {
		if (m_playlistSettings != null) {
			String sortedByText = getString(R.string.sorted_by) + " ";
			switch (m_playlistSettings.getPlaylistSortType()) {
			case SortByTitle:
				sortedByText += getString(R.string.title);
				break;
			case SortByArtist:
				sortedByText += getString(R.string.artist_l);
				break;
			case SortByAlbum:
				sortedByText += getString(R.string.album_l);
				break;
			case SortByLength:
				sortedByText += getString(R.string.length);
				break;
			case SortByCreator:
				sortedByText += getString(R.string.creator);
				break;				
			case SortByCreateTime:
				sortedByText += getString(R.string.create_time);
				break;
			default:
				break;
			}
			sortedByText += ", ";
			if (m_playlistSettings.sortAscending()) {
				sortedByText += getString(R.string.ascending);
			} else {
				sortedByText += getString(R.string.descending);
			}
			m_sortTypeTextView.setText(sortedByText);
		}
	}
	
	/**
	 * May be called from any thread: the spinner change is posted to the UI thread, and the fetch
	 * is queued on the application thread.
	 */
	public void notifyInternalContainer() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_refreshItem != null) {
					m_refreshItem.setLoading(true);
				}
			}
		});
		m_application.callAsyncCallback(m_getInternalContainerAction, null);
	}
	
	/**
	 * Clearing is posted to the UI thread because the adapter backs the visible list.
	 */
	public void notifyClean() {
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				m_arrayAdapter.clear();
			}
			
		});
	}
	
	/**
	 * Runs on the UI thread. The list is cleared and the spinner stopped first, so a failed fetch
	 * (null reply) leaves an empty list instead of stale rows.
	 */
	private void gotStarred(Spotify.GetStarredReply reply) {
		m_arrayAdapter.clear();
		if (m_refreshItem != null) {
			m_refreshItem.setLoading(false);
		}
		if (reply == null) {
			return;
		}
		List<Spotify.SpotifyTrack> stl = reply.getTracksList();
		for (Spotify.SpotifyTrack st : stl) {
			Track t = new Track();
			// A track is skipped when it carries the availability field and that field is false.
			if (st.hasIsAvailable()) {
				if (st.getIsAvailable() == false) {
					continue;
				}
			}
			t.m_name = st.getName();
			t.m_uri = st.getUri();
			t.m_artist = st.getArtist();
			t.m_artistUri = st.getArtistUri();
			t.m_album = st.getAlbum();
			t.m_albumUri = st.getAlbumUri();
			t.m_createTime = st.getCreateTime();
			t.m_creator = st.getCreator();
			t.m_length = st.getLength();
			t.m_index = st.getIndex();
			m_arrayAdapter.addItem(t);
		}
		// Replies come in server order, so the saved sort is applied and the label refreshed after
		// all rows are added.
		m_application.getInternalContainerMgr().
			sortInternalContainerTracks(m_playlistSettings, m_arrayAdapter);
		refreshSortText();
	}
	
	/**
	 * Runs on the application thread and blocks on the reply. Each path, including send errors,
	 * bad status and parse errors, posts exactly one result to m_gotStarred, null on failure, so
	 * the spinner always stops.
	 */
	private void getStarred() {
		NetworkPeer.NetworkReply nr = null;
		try {
			nr = m_application.getNetworkLayer().sendMessageAndWait(
				"getStarred", null, true);
		} catch (Exception e) {
			e.printStackTrace();
			callAsyncCallback(m_gotStarred, null);
			return;
		}
		if ((nr == null) || (nr.status != NetworkMsg.ReplyStatus.ReplySuccess)) {
			callAsyncCallback(m_gotStarred, null);
			return;
		}
		Spotify.GetStarredReply gsr = null;
		try {
			gsr = Spotify.GetStarredReply.parseFrom(nr.reply);
		} catch (Exception e) {
			callAsyncCallback(m_gotStarred, null);
			e.printStackTrace();
			return;
		}
		callAsyncCallback(m_gotStarred, gsr);
	}
	
	/**
	 * Runs on the application thread. The request targets the user's starred URI, except for the
	 * URI container, where the playlist URI replaces it. Each exit posts exactly one reply to
	 * m_gotTracks, null on failure.
	 */
	private void getTracks() {
		Spotify.TracksUriMsg.Builder tum = Spotify.TracksUriMsg.newBuilder();
		String username = m_application.getIdentityMgr().getUsername();
		if (username.length() == 0) {
			callAsyncCallback(m_gotTracks, null);
			return;
		}
		String starred = "spotify:user:";
		starred += username;
		starred += ":starred";
		String action = null;
		switch (m_internalContainerType) {
			case InternalContainerStarred:
				action = "getStarredTracks";
				break;
			case InternalContainerPersonal:
				action = "getPersonalTracks";
				break;				
			case InternalContainerLibrary:
				action = "getLibraryTracks";
				break;
			case InternalContainerInbox:
				action = "getInboxTracksUi";
				break;
			case InternalContainerDownloads:
				action = "getDownloadedTracks";
				break;
			case InternalContainerUri:
				action = "getPlaylistTracksUi";
				starred = m_uri;
				break;
			default:
				break;
		}
		tum.setStarredUri(starred);
		// A container kind without a request name gets a null reply, which clears the list and
		// stops the spinner.
		if (action == null) {
			callAsyncCallback(m_gotTracks, null);
			return;
		}
		NetworkPeer.NetworkReply nr = null;
		try {
			nr = m_application.getNetworkLayer().sendMessageAndWait(
				action, tum.build().toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
			callAsyncCallback(m_gotTracks, null);
			return;
		}
		if ((nr == null) || (nr.status != NetworkMsg.ReplyStatus.ReplySuccess)) {
			callAsyncCallback(m_gotTracks, null);
			return;
		}
		Spotify.TracksUriReply tur = null;
		try {
			tur = Spotify.TracksUriReply.parseFrom(nr.reply);
		} catch (InvalidProtocolBufferException e) {
			callAsyncCallback(m_gotTracks, null);
			e.printStackTrace();
			return;
		}
		callAsyncCallback(m_gotTracks, tur);
	}
	
	/**
	 * Runs on the UI thread. The reply holds only URIs: track URIs are filled from the local
	 * cache, local URIs are decoded, and all others become placeholder rows named after their URI.
	 */
	private void gotTracks(Spotify.TracksUriReply tur) {
		m_arrayAdapter.clear();
		if (m_refreshItem != null) {
			m_refreshItem.setLoading(false);
		}
		if (tur == null) {
			return;
		}

		List<String> utl = tur.getTracksList();
		boolean isQueryActive = false;
		for (String uri : utl) {
			Track t = null;
			if (uri.startsWith("spotify:track:")) {
				t = m_application.getQueueMgr().getDbAdapterTrackUri().getTrack(uri);
				// Not cached: the row is added as a placeholder below and filled in later by
				// updateTrack.
				if (t == null) {
					// only one lookup runs at a time, the rest is queued
					if (!isQueryActive) {
						// The first missing track starts a lookup right away; the rest wait in
						// m_tracksToLookup, and each finished lookup starts the next one.
						isQueryActive = true;
						m_application.getUriLookupMgr().lookupUri(uri, m_lookedUpCallback, false);
					} else {
						m_tracksToLookup.add(uri);
					}
				}
			} else if (uri.startsWith("spotify:local:")) {
				// A local URI must split into six parts: prefix, "local", artist, album, title and
				// length, each URL-decoded. Example: "spotify:local:A:B:C:215" gives artist A,
				// album B, title C and length 215. A non-numeric length becomes 0.
				String utl_s[] = uri.split(":");
				if ((utl_s != null) && (utl_s.length == 6)) {
					String artist = URLDecoder.decode(utl_s[2]);
					String album = URLDecoder.decode(utl_s[3]);
					String title = URLDecoder.decode(utl_s[4]);
					String length = URLDecoder.decode(utl_s[5]);
					t = new Track();
					t.m_album = album;
					t.m_artist = artist;
					t.m_name = title;
					t.m_uri = uri;
					try {
						t.m_length = Integer.parseInt(length);
					} catch (Exception e) {
						t.m_length = 0;
						e.printStackTrace();
					}
				}
			}
			// Any URI that is not cached, is not well formed or has an unknown prefix is shown
			// with the URI as its name, so no reply entry is dropped.
			if (t == null) {
				t = new Track();
				t.m_uri = uri;
				t.m_name = uri;
			}
			m_arrayAdapter.addItem(t);
		}	
		// As in gotStarred, the saved sort is reapplied to the rows, which come in server order.
		m_application.getInternalContainerMgr().
			sortInternalContainerTracks(m_playlistSettings, m_arrayAdapter);
	}

	/**
	 * First-in, first-out queue of track URIs waiting for a lookup; gotTracks fills it, and
	 * updateTrack removes one each time a lookup finishes.
	 */
	private ArrayList<String> m_tracksToLookup;
	/**
	 * Runs on the UI thread. The next lookup starts before this result is checked, so a failed
	 * lookup still advances the chain. Results are stored in the local cache so later fetches find
	 * them through getTrack.
	 */
	private void updateTrack(UriLookupMgr.UriLookup ul) {
		if (m_tracksToLookup.size() > 0) {
			String trackUri = m_tracksToLookup.get(0);
			m_tracksToLookup.remove(0);
			m_application.getUriLookupMgr().lookupUri(trackUri, m_lookedUpCallback, false);
		}
		if ((ul.m_trackLookup == null) || (ul.m_trackLookup.m_name == null)) {
			return;
		}
		// The row is found by URI; if the list was cleared or refilled without it, the result is
		// only dropped.
		Track t = m_arrayAdapter.getItem(ul.m_uri);
		if (t != null) {
			t.m_name = ul.m_trackLookup.m_name;
			t.m_artist = ul.m_trackLookup.m_artist;
			t.m_artistUri = ul.m_trackLookup.m_artistUri;
			t.m_album = ul.m_trackLookup.m_album;
			t.m_albumUri = ul.m_trackLookup.m_albumUri;
			t.m_length = ul.m_trackLookup.m_length;
			m_application.getQueueMgr().getDbAdapterTrackUri().insertTrack(t);
			m_arrayAdapter.notifyDataSetChanged();	
		}
	}
	
	/**
	 * Runs on the application thread. A starred-style message with offset and target URI is built
	 * first; the URI container replaces it with a message that also names the playlist. Send
	 * errors are printed and otherwise ignored.
	 */
	private void playInternalContainerTrackAction(PlayInternalContainerTrackData pisd) {
		Spotify.PlayStarredMsg.Builder psm = Spotify.PlayStarredMsg.newBuilder();
		psm.setPos(pisd.pos);
		if (pisd.targetUri != null) {
			psm.setTargetUri(pisd.targetUri);
		}
		String action = null;
		byte[] message = psm.build().toByteArray();
		switch (m_internalContainerType) {
			case InternalContainerStarred:
				action = "playStarred";
				break;
			case InternalContainerPersonal:
				action = "playPersonal";
				break;
			case InternalContainerLibrary:
				action = "playLibrary";
				break;
			case InternalContainerInbox:
				action = "playInbox";
				break;
			case InternalContainerDownloads:
				action = "playDownloads";
				break;
			case InternalContainerUri:
				action = "playUri";
				Spotify.PlayUriMsg.Builder pum = Spotify.PlayUriMsg.newBuilder();
				pum.setPos(pisd.pos);
				pum.setTargetUri(pisd.targetUri);
				pum.setUri(m_uri);
				message = pum.build().toByteArray();
				break;
			default:
				break;
		}
		try {
			m_application.getNetworkLayer().sendMessage(action, message, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Chosen once in onCreateView; it selects the adapter, the settings name, the fetch request
	 * and the play request.
	 */
	private enum InternalContainerType {
		InternalContainerStarred,
		InternalContainerPersonal,
		InternalContainerLibrary,
		InternalContainerInbox,
		InternalContainerDownloads,
		InternalContainerUri,
	}
	
	/**
	 * Carries the row's URI and the offset computed in playTrack to the play action on the
	 * application thread.
	 */
	private class PlayInternalContainerTrackData {
		public String targetUri;
		public int pos;
	}
}
