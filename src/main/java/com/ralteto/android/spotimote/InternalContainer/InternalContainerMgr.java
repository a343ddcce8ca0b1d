/*
 * Owns one track adapter per container kind, plus the last opened container type, uri and title,
 * which ActivityInternalContainer uses when it is started without a type. Network events are
 * relayed to the currently registered InternalContainerFragment: a connection or a starredUpdated
 * message calls notifyInternalContainer, and a disconnection calls notifyClean. Fragments register
 * and unregister themselves, and only the registered one is notified. Sorting goes through here so
 * the comparator uses the given playlist's sort type and direction.
 */
package com.ralteto.android.spotimote.InternalContainer;

import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Playlists.PlaylistSettings;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

import java.util.Comparator;

public class InternalContainerMgr implements NetworkLayer.NetworkLayerInterface {
	private Spotimote m_application;
	
	private ArrayAdapterInternalContainer m_starredAdapter;
	private ArrayAdapterInternalContainer m_personalAdapter;
	private ArrayAdapterInternalContainer m_libraryAdapter;
	private ArrayAdapterInternalContainer m_inboxAdapter;
	private ArrayAdapterInternalContainer m_downloadsAdapter;
	private ArrayAdapterInternalContainer m_uriAdapter;

	private String m_lastInternalContainerType;
	private String m_lastInternalContainerUri;
	private String m_lastInternalContainerTitle;
	
	private InternalContainerFragment m_internalContainerFragment;

	public InternalContainerMgr(Spotimote application) {
		m_application = application;
		
		// The application serves as the context for each adapter's layout inflater.
		m_starredAdapter = new ArrayAdapterInternalContainer(application, application);
		m_personalAdapter = new ArrayAdapterInternalContainer(application, application);
		m_libraryAdapter = new ArrayAdapterInternalContainer(application, application);
		m_inboxAdapter = new ArrayAdapterInternalContainer(application, application);
		m_downloadsAdapter = new ArrayAdapterInternalContainer(application, application);
		m_uriAdapter = new ArrayAdapterInternalContainer(application, application);
		// A null type makes the activity fall back to starred until a container is opened.
		m_lastInternalContainerType = null;
		
		// Registration errors are only printed; the adapters are still created.
		try {
			m_application.getNetworkLayer().addCallbacks(this);
			m_application.getNetworkLayer().addMessageCallback(m_starredCallback);
		} catch (Exception e) {e.printStackTrace();}
	}

	public void setLastInternalContainerType(String type) {
		// Fixed types clear the stored uri and title, so values from an earlier uri container are
		// not carried over.
		setLastInternalContainerType(type, null, null);
	}

	public void setLastInternalContainerType(String type, String uri, String title) {
		m_lastInternalContainerType = type;
		m_lastInternalContainerUri = uri;
		m_lastInternalContainerTitle = title;
	}

	public String getLastInternalContainerType() {
		return m_lastInternalContainerType;
	}

	public String getLastInternalContainerUri() {
		return m_lastInternalContainerUri;
	}

	public String getLastInternalContainerTitle() {
		return m_lastInternalContainerTitle;
	}

	public ArrayAdapterInternalContainer getStarredAdapter() {
		return m_starredAdapter;
	}
	
	public ArrayAdapterInternalContainer getPersonalAdapter() {
		return m_personalAdapter;
	}
	
	public ArrayAdapterInternalContainer getLibraryAdapter() {
		return m_libraryAdapter;
	}

	public ArrayAdapterInternalContainer getInboxAdapter() {
		return m_inboxAdapter;
	}

	public ArrayAdapterInternalContainer getDownloadsAdapter() {
		return m_downloadsAdapter;
	}

	public ArrayAdapterInternalContainer getUriAdapter() {
		return m_uriAdapter;
	}
	
	public void sortInternalContainerTracks(final PlaylistSettings playlist, ArrayAdapterInternalContainer arrayAdapter) {
		// The comparator reads the sort type and direction from the playlist on each comparison,
		// so their values at sort time apply.
		arrayAdapter.sort(new Comparator<Track>() {
			@Override
			public int compare(Track object1, Track object2) {
				return object1.compareTo(object2, playlist.getPlaylistSortType(), playlist.sortAscending());
			}
        });
		// The adapter's sort does not notify the view, so the refresh is triggered here.
		arrayAdapter.notifyDataSetChanged();
	}

	public void setInternalContainerFragment(InternalContainerFragment fragment) {
		m_internalContainerFragment = fragment;
	}
	
	public void unsetInternalContainerFragment(InternalContainerFragment fragment) {
		// Only the registered fragment can clear the reference, so an old fragment unregistering
		// after a new one registered leaves the new one in place.
		if (m_internalContainerFragment == fragment) {
			m_internalContainerFragment = null;
		}
	}

	private void notifyMetadataUpdated() {
		InternalContainerFragment fragment;
		
		// The field is read once into a local, so the null check and the call use the same
		// reference even if unsetInternalContainerFragment runs meanwhile.
		fragment = m_internalContainerFragment;
		if (fragment != null) {
			fragment.notifyInternalContainer();
		}
	}

	public void connectedCallback(Associate associate) {
		notifyMetadataUpdated();
	}
	
	public void disconnectedCallback() {
		InternalContainerFragment fragment;
		
		fragment = m_internalContainerFragment;
		if (fragment != null) {
			fragment.notifyClean();
		}
	}

	private PeerMsgHandler.MessageCallback m_starredCallback = new PeerMsgHandler.MessageCallback() {
			public String getKeyword() {
				return "starredUpdated";
			}
			
			public boolean requireReply() {
				return false;
			}
			// The message body is ignored; the fragment is only told to reload.
			public byte[] messageHandler(byte[] data) throws Exception {
				notifyMetadataUpdated();
				// Returns no reply, in line with requireReply returning false.
				return null;
			}
		};
}
