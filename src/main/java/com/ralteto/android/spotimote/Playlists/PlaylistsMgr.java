/*
 * Keeps a tree of the remote side's playlists and a history stack used to move through it.
 * Connection events, the "metadataUpdated" message and the public retrieve methods hand work to
 * the application's async callback. The callbacks send a request, wait for the reply, parse it
 * with protobuf, then rebuild the tree or fill one playlist's tracks, and ask any attached
 * fragment to refresh. m_playlistsLock guards the tree and its URI map, and m_historyLock guards
 * the history. A rebuild or a disconnect clears the history, because history entries hold Playlist
 * objects from the replaced tree.
 */
package com.ralteto.android.spotimote.Playlists;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Playlist;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PlaylistsMgr implements NetworkLayer.NetworkLayerInterface 
{

	/**
	 * One navigation entry. The two-argument setCurrentHistory sets only the playlist and
	 * position, so the settings and selected playlist stay null unless a caller sets them and
	 * pushes the entry itself.
	 */
	static public class History {
		private Playlist m_playlist;
		private PlaylistSettings m_playlistSettings;
		private String m_selectedPlaylist;
		private int m_position = 0;
		
		public void setSelectedPlaylist(String selectedPlaylist) {
			m_selectedPlaylist = selectedPlaylist;
		}
		
		public void setPlaylist(Playlist playlist) {
			m_playlist = playlist;
		}
		
		public void setPlaylistSettings(PlaylistSettings playlistSettings) {
			m_playlistSettings = playlistSettings;
		}
		
		public void setPosition(int position) {
			m_position = position;
		}
		
		public int getPosition() {
			return m_position;
		}
		
		public PlaylistSettings getPlaylistSettings() {
			return m_playlistSettings;
		}
		
		public String getSelectedPlaylist() {
			return m_selectedPlaylist;
		}
		
		public Playlist getPlaylist() {
			return m_playlist;
		}
	}

	
	private Spotimote m_application;
	
	/**
	 * Stack with the current entry at index 0 and older entries after it.
	 */
	private ArrayList<History> m_history;
	private Lock m_historyLock;
	
	private Playlist m_playlists;
	/**
	 * Maps each URI to its node at every depth, so a track reply can find its playlist without
	 * walking the tree.
	 */
	private HashMap<String,Playlist> m_playlistsMap;
    private ArrayAdapterPlaylist m_playlistsAdapter;
	private Lock m_playlistsLock;
	
	private DbAdapterPlaylist m_playlistsDbAdapter;
	
    private PlaylistsFragment m_playlistsFragment;
	
	/**
	 * If registering with the network layer throws, the exception is only printed, and the manager
	 * gets no connect or metadata updates.
	 */
	public PlaylistsMgr(Spotimote application) {
		m_application = application;
		
		m_history = new ArrayList<History>();
		m_historyLock = new ReentrantLock();
		
		m_playlistsLock = new ReentrantLock();
		m_playlists = null;
		m_playlistsMap = new HashMap<String,Playlist>();

		m_playlistsDbAdapter = new DbAdapterPlaylist(m_application);
		m_playlistsDbAdapter.open();
		
		m_playlistsAdapter = new ArrayAdapterPlaylist(m_application, m_application);
		
		try {
			m_application.getNetworkLayer().addCallbacks(this);
			m_application.getNetworkLayer().addMessageCallback(m_metadataUpdatedCallback);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setActivity(PlaylistsFragment playlistsFragment) {
		m_playlistsFragment = playlistsFragment;
	}
	
	/**
	 * Clears only when the caller is the fragment still attached, so a late call from an old
	 * fragment cannot detach a newer one.
	 */
	public void unsetActivity(PlaylistsFragment playlistsFragment) {
		if (m_playlistsFragment == playlistsFragment) {
			m_playlistsFragment = null;
		}
	}

	
	/**
	 * Peeks without removing and returns null when the stack is empty.
	 */
	public History getCurrentHistory() {
		History history = null;
		
		m_historyLock.lock();
		if (m_history.size() > 0) {
			history = m_history.get(0);
		}
		m_historyLock.unlock();
		
		return history;
	}
	
	/**
	 * Pushes every time, unlike the overload below, which skips a push when the same playlist is
	 * on top.
	 */
	public void setCurrentHistory(History newHistory) {
		m_historyLock.lock();
		m_history.add(0, newHistory);
		m_historyLock.unlock();
	}
	
	public void setCurrentHistory(Playlist currentPlaylist, int position) {
		// Index 0 is the current entry. A new entry is pushed only when the playlist on top is a
		// different object, so reopening the same playlist adds nothing. The check and the push
		// happen under one lock.
		m_historyLock.lock();
		if (m_history.size() == 0 || m_history.get(0).getPlaylist() != currentPlaylist) {
			History history = new History();
			
			history.setPlaylist(currentPlaylist);				
			history.setPosition(position);
			
			m_history.add(0, history);
		}
		m_historyLock.unlock();
	}

	/**
	 * Pops the current entry and returns the new top. With one entry or none it returns null.
	 */
	public History getPreviousHistory() {
		m_historyLock.lock();
		if (m_history.size() > 0) {
			m_history.remove(0);
		}
		m_historyLock.unlock();
		
		return getCurrentHistory();
	}
	
	/**
	 * Holds the history lock across the nested calls, which take it again; this works because
	 * ReentrantLock lets the same thread lock it twice. Only entries whose playlist has a name
	 * move up. The parent is pushed at position 0, and callers read it back with
	 * getCurrentHistory.
	 */
	public void getParentPlaylist() {
		History	history;
		Playlist	parent;
		
		m_historyLock.lock();
		
		history = getCurrentHistory();

		if (history != null && history.getPlaylist() != null && history.getPlaylist().getName() != null) {
			parent = history.getPlaylist().getParent();
			setCurrentHistory(parent, 0);
			
			m_historyLock.unlock();
		} else {
			m_historyLock.unlock();
		}
	}

	public ArrayAdapterPlaylist	getPlaylistsAdapter() {
		return m_playlistsAdapter;
	}

	/**
	 * Sorts the adapter's entries in place by the settings' sort type and direction, then tells
	 * the adapter its data changed.
	 */
	public void sortPlaylistEntries(final PlaylistSettings playlist) {
		m_playlistsAdapter.sort(new Comparator<PlaylistEntry>() {

			@Override
			public int compare(PlaylistEntry object1, PlaylistEntry object2) {
				return object1.compareTo(object2, playlist.getPlaylistSortType(), playlist.sortAscending());
			}
		});
		m_playlistsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A non-negative id means a stored row exists, so it is updated; an id of -1 means the
	 * settings are new and get inserted.
	 */
	public void setPlaylistSettings(PlaylistSettings playlist) {
		if (playlist.getId() >= 0) {
			m_playlistsDbAdapter.updatePlaylist(playlist);
		} else {
			m_playlistsDbAdapter.insertPlaylist(playlist);
		}
	}
	
	public PlaylistSettings getPlaylistSettings(String uri) {
		PlaylistSettings	playlist;
		
		playlist = m_playlistsDbAdapter.getPlaylist(uri);
		
		return playlist;
	}
	
	/**
	 * A negative id was never stored, so there is nothing to delete.
	 */
	public void removePlaylistSettings(PlaylistSettings playlist) {
		if (playlist.getId() >= 0) {
			m_playlistsDbAdapter.removePlaylist(playlist);
		}		
	}

	public void retrievePlaylists() {
		m_application.callAsyncCallback(m_getPlaylists, null);		
	}

    /**
     * The playlist URI travels as the async callback's argument and is cast back to a String in
     * m_getTracks.
     */
    public void retrieveTracks(Playlist playlist) {
    	m_application.callAsyncCallback(m_getTracks, playlist.getURI());
    }
    
    /**
     * Sends a one-way notification only while connected; if it is not connected, nothing is sent
     * or queued.
     */
    public void notifyMetadataUpdated() {
		if (m_application.getNetworkLayer().isConnected() == true) {
			try {
				m_application.getNetworkLayer().sendMessage("notifyMetadataUpdated", null, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
	@Override
	public void connectedCallback(Associate associate) {
		notifyMetadataUpdated();
	}

	/**
	 * Clears the tree, then the history, each under its own lock. The fragment is notified only
	 * after both locks are released.
	 */
	@Override
	public void disconnectedCallback() {
		
		lockPlaylists();
		m_playlists = null;
		m_playlistsMap.clear();
		unlockPlaylists();
		
		m_historyLock.lock();
		m_history.clear();
		m_historyLock.unlock();

		if (m_playlistsFragment != null) {
			m_playlistsFragment.updateNotification();
		}
	}

    /**
     * Blocks on the reply, so it runs through m_getPlaylists off the caller's thread. A send
     * failure, a missing or failed reply, or a parse error returns early and leaves the current
     * tree in place.
     */
    private void getPlaylists() {
    	NetworkPeer.NetworkReply 	networkReply;
    	
    	try {
    		networkReply = m_application.getNetworkLayer().sendMessageAndWait("getPlaylists", null, true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		if (networkReply != null && networkReply.status == NetworkMsg.ReplyStatus.ReplySuccess) {
			Spotify.GetPlaylistsMsg	getPlaylistsMsg;
			
			try {
				getPlaylistsMsg = Spotify.GetPlaylistsMsg.parseFrom(networkReply.reply);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				return;
			}
			
			lockPlaylists();

			// The new root has no parent and is a folder. The map is cleared and refilled under
			// the same lock, so a reader holding the lock never sees old and new nodes mixed.
			m_playlists = new Playlist(null);
			m_playlists.setIsFolder(true);
			m_playlistsMap.clear();
			for (Spotify.SpotifyPlaylist spotifyPlaylist : getPlaylistsMsg.getPlaylistsList()) {
				Playlist newPlaylist = new Playlist(m_playlists);
				
				newPlaylist.setIsFolder(spotifyPlaylist.getFolder());
				newPlaylist.setName(spotifyPlaylist.getName());
				newPlaylist.setURI(spotifyPlaylist.getUri());
				newPlaylist.setTrackCount(spotifyPlaylist.getTrackCount());
				
				addChildren(newPlaylist, spotifyPlaylist);
	
				m_playlistsMap.put(spotifyPlaylist.getUri(), newPlaylist);
				
				m_playlists.getChildren().add(newPlaylist);
			}
			
			unlockPlaylists();

			m_historyLock.lock();
			m_history.clear();
			m_historyLock.unlock();
			
			if (m_playlistsFragment != null) {
				m_playlistsFragment.updateNotification();
			}
		}
    }

	/**
	 * Builds the subtree depth-first and adds each child to the map. A folder's track count is
	 * then replaced by its number of direct children; for example, a folder holding three
	 * playlists shows 3.
	 */
	private void addChildren(Playlist newPlaylist, Spotify.SpotifyPlaylist spotifyPlaylist) {
		for (Spotify.SpotifyPlaylist childPlaylist : spotifyPlaylist.getChildrenList()) {
			Playlist child = new Playlist(newPlaylist);
			child.setIsFolder(childPlaylist.getFolder());
			child.setName(childPlaylist.getName());
			child.setURI(childPlaylist.getUri());
			child.setTrackCount(childPlaylist.getTrackCount());
			
			addChildren(child, childPlaylist);

			m_playlistsMap.put(childPlaylist.getUri(), child);
			
			newPlaylist.getChildren().add(child);
		}
		if (newPlaylist.isFolder()) {
			newPlaylist.setTrackCount(newPlaylist.getChildren().size());
		}
	}
	
    /**
     * The reply is matched to a node by the URI the reply carries. If a rebuild has removed that
     * URI from the map, the tracks are dropped.
     */
    private void getPlaylistTracks(String playlist) {
    	Spotify.GetPlaylistsTracksMsg.Builder	getPlaylistTracksBuilder;
    	NetworkPeer.NetworkReply 				networkReply;    	
    	
    	getPlaylistTracksBuilder = Spotify.GetPlaylistsTracksMsg.newBuilder();
    	
    	getPlaylistTracksBuilder.setPlaylistUri(playlist);
    	
   		try {
   			networkReply = m_application.getNetworkLayer().sendMessageAndWait("getPlaylistTracks", getPlaylistTracksBuilder.build().toByteArray(), true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 
		
		if (networkReply != null && networkReply.status == NetworkMsg.ReplyStatus.ReplySuccess) {
			Spotify.GetPlaylistsTracksReply			getPlaylistsReply;
			
			try {
				getPlaylistsReply = Spotify.GetPlaylistsTracksReply.parseFrom(networkReply.reply);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
				return;
			}
			
			lockPlaylists();
			
			Playlist playlistElement = m_playlistsMap.get(getPlaylistsReply.getPlaylistUri());
			if (playlistElement != null) {
				playlistElement.setGotTracks(true);
				// Refetching replaces the track list rather than appending to it.
				playlistElement.getTracks().clear();
				for (Spotify.SpotifyTrack spotifyTrack : getPlaylistsReply.getTracksList()) {
					Track track = new Track();
					// Skips tracks only when the flag is present and false. Tracks without the
					// flag are kept.
					if (spotifyTrack.hasIsAvailable() == true && spotifyTrack.getIsAvailable() == false) {
						continue;
					}
					track.m_name = spotifyTrack.getName();
					track.m_uri = spotifyTrack.getUri();
					track.m_artist = spotifyTrack.getArtist();
					track.m_artistUri = spotifyTrack.getArtistUri();
					track.m_album = spotifyTrack.getAlbum();
					track.m_albumUri = spotifyTrack.getAlbumUri();
					track.m_creator = spotifyTrack.getCreator();
					track.m_length = spotifyTrack.getLength();
					track.m_index = spotifyTrack.getIndex();
					track.m_createTime = spotifyTrack.getCreateTime();
					
					playlistElement.getTracks().add(track);
				}
				// Keeps a non-zero count sent by the server. A count of 0 with 12 available tracks
				// becomes 12.
				if (playlistElement.getTrackCount() == 0) {
					playlistElement.setTrackCount(playlistElement.getTracks().size());
				}

				// Unlocks before notifying, so the fragment can take the lock while it reads the
				// tree.
				unlockPlaylists();
				
				if (m_playlistsFragment != null) {
					m_playlistsFragment.updateNotification();
				}
			} else {
				unlockPlaylists();
			}
		} 
    }

    /**
     * Public so UI code can hold the tree stable while walking it from getPlaylistsRoot.
     */
    public void lockPlaylists() {
    	m_playlistsLock.lock();
    }
    
    public void unlockPlaylists() {
    	m_playlistsLock.unlock();
    }
    
    /**
     * Returned without locking. It is null before the first load and after a disconnect.
     */
    public Playlist getPlaylistsRoot() {
    	return m_playlists;
    }

    /**
     * A "metadataUpdated" message from the peer triggers a full refetch of the playlists. It sends
     * no reply, matching requireReply returning false.
     */
    private PeerMsgHandler.MessageCallback m_metadataUpdatedCallback = new PeerMsgHandler.MessageCallback() 
	{		
		@Override
		public String getKeyword() {
			return "metadataUpdated";
		}
		@Override
		public boolean requireReply() {
			return false;
		}
		@Override
		public byte[] messageHandler(byte[] message) throws Exception {
			m_application.callAsyncCallback(m_getPlaylists, null);
			return null;
		}
	};

    /**
     * Runs getPlaylists when the application invokes the async callback. The object argument is
     * ignored.
     */
    IAsynchronousCallback m_getPlaylists = new IAsynchronousCallback() 
	{		
		@Override
		public void callback(Object object) {
			getPlaylists();
		}
	};

	/**
	 * Expects the object to be the playlist URI passed by retrieveTracks.
	 */
	IAsynchronousCallback m_getTracks = new IAsynchronousCallback() 
	{		
		@Override
		public void callback(Object object) {
			getPlaylistTracks((String) object);
		}
	};
	
	
}
