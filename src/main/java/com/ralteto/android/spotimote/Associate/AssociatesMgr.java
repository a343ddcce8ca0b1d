package com.ralteto.android.spotimote.Associate;

import android.content.SharedPreferences;

import com.ralteto.NetworkMgr.Peer;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.ConnectionMgr;
import com.ralteto.networkcore.PreferencesHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Associates management class. Handles network associates update and peer
 * availability.
 */
public class AssociatesMgr implements PreferencesHandler.PreferenceClient, ConnectionMgr.PeerAvailableCallback,
		NetworkLayer.NetworkLayerInterface {
	/** ****************************** PRIVATE FIELDS *************************** */

	Spotimote m_application;

	private DbAdapterAssociates m_associatesDbAdapter;

	/**
	 * Guards m_associatesArray. It is reentrant, so a thread holding it through
	 * lockAssociatesArray can still call the locking methods below.
	 */
	private Lock m_associatesArrayLock;

	private ArrayList<Associate> m_associatesArray;

	/**
	 * A value of -1 means no default associate.
	 */
	private long m_defaultAssociate;

	private AssociateFragment m_associateFragment;

	/** ******************************** CONSTRUCTOR **************************** */

	/**
	 * Constructor.
	 */
	public AssociatesMgr(Spotimote absolumote) {
		m_application = absolumote;
		m_associatesDbAdapter = new DbAdapterAssociates(m_application);
		m_associatesDbAdapter.open();
		m_defaultAssociate = -1;
		m_associatesArrayLock = new ReentrantLock();
		// The array is loaded before subscribing below, so callbacks find it populated.
		m_associatesArray = m_associatesDbAdapter.getAllAssociates();

		// Subscribe to dependencies.
		m_application.getPreferencesHandler().addPreferencesClient(this);
		m_application.getNetworkLayer().getNetworkCore().getConnectionMgr().setCallback(this);
		m_application.getNetworkLayer().addCallbacks(this);
	}

	/**
	 * Applies and saves the default associate, then resets network associates.
	 */
	private void onStart() {
		// setDefaultAssociate may fall back to another associate; saving afterwards persists the
		// resolved id.
		setDefaultAssociate(m_defaultAssociate);
		saveDefaultAssociate();
		resetNetworkAssociates();
	}

	/** ******************************* NETWORK ASSOCIATES ********************** */

	/**
	 * Resets the network layer's associates from the associates array.
	 */
	public void resetNetworkAssociates() {
		m_associatesArrayLock.lock();
		// The network layer is cleared and refilled under the lock, so it mirrors the array
		// exactly.
		m_application.getNetworkLayer().clearAssociates();
		for (Associate currentAssociate : m_associatesArray) {
			m_application.getNetworkLayer().addAssociate(currentAssociate);
		}
		m_associatesArrayLock.unlock();
	}

	// *********************************** SETTERS / GETTERS *************************** */

	/**
	 * Returns whether there are any associates.
	 */
	public boolean hasAssociates() {
		boolean ret = false;

		m_associatesArrayLock.lock();
		if (m_associatesArray.size() != 0) {
			ret = true;
		}
		m_associatesArrayLock.unlock();

		return ret;
	}

	/**
	 * Returns the associates database adapter.
	 */
	public DbAdapterAssociates getAssociatesDbAdapter() {
		return m_associatesDbAdapter;
	}

	/**
	 * Locks the associates array.
	 */
	public void lockAssociatesArray() {
		// Pair with unlockAssociatesArray around outside access to the array, e.g.
		// removeAssociate, which takes no lock itself.
		m_associatesArrayLock.lock();
	}

	/**
	 * Removes an associate from the array.
	 */
	public void removeAssociate(Associate associate) {
		// Matches by database id. The break after removal is required, because continuing the
		// for-each after remove would throw ConcurrentModificationException.
		for (Associate existingAssociate : m_associatesArray) {
			if (existingAssociate.getId() == associate.getId()) {
				m_associatesArray.remove(existingAssociate);
				break;
			}
		}
	}

	/**
	 * Resets the associates array from the database.
	 */
	public void resetAssociates() {
		m_associatesArray = m_associatesDbAdapter.getAllAssociates();
	}

	/**
	 * Unlocks the associates array.
	 */
	public void unlockAssociatesArray() {
		m_associatesArrayLock.unlock();
	}

	/**
	 * Set the associate fragment instance.
	 */
	public void setAssociateFragment(AssociateFragment associateFragment) {
		m_associateFragment = associateFragment;
	}

	/**
	 * Get the associate fragment instance.
	 */
	public AssociateFragment getAssociateFragment() {
		return m_associateFragment;
	}

	// *********************************** DEFAULT ASSOCIATE *************************** */

	/**
	 * Resets the default associate to the first auto connect associate in the
	 * list.
	 */
	public void resetDefaultAssociate() {
		// The default becomes the first auto-connect associate in array order. For example, [A
		// auto=false, B auto=true, C auto=true] gives B's id. The result is -1 when the array is
		// null or empty, or when no associate has auto connect.
		if (m_associatesArray != null && m_associatesArray.size() > 0) {
			int i = 0;
			for (i = 0; i < m_associatesArray.size(); i++) {
				if (m_associatesArray.get(i).getAutoConnect()) {
					m_defaultAssociate = m_associatesArray.get(i).getId();
					m_associatesArray.get(i).setDefaultAssociate(true);
					break;
				}
			}
			// i reaches the size only when the loop found no auto-connect associate.
			if (i >= m_associatesArray.size()) {
				m_defaultAssociate = -1;
			}
		} else {
			m_defaultAssociate = -1;
		}
	}

	/**
	 * Sets the default associate attribute for every associate, according to the specified associateId and their
	 * autoConnect status.
	 */
	public void setDefaultAssociate(long associateId) {
		// A null array leaves m_defaultAssociate unchanged.
		if (m_associatesArray != null) {
			if (m_associatesArray.size() != 0) {
				this.m_defaultAssociate = associateId;
				boolean foundDefaultAssociate = false;
				for (int i = 0; i < m_associatesArray.size(); i++) {
					// The requested id sticks only if that associate also has auto connect; every
					// other flag is cleared. If the requested id 7 has auto connect off, the
					// default falls back to resetDefaultAssociate.
					if (m_associatesArray.get(i).getId() == m_defaultAssociate && m_associatesArray.get(i).getAutoConnect()) {
						foundDefaultAssociate = true;
						m_associatesArray.get(i).setDefaultAssociate(true);
					} else {
						m_associatesArray.get(i).setDefaultAssociate(false);
					}
				}
				if(!foundDefaultAssociate) {
					resetDefaultAssociate();
				}

			} else {
				m_defaultAssociate = -1;
			}
		}
	}

	/**
	 * Save the default associate in preferences.
	 */
	public void saveDefaultAssociate() {
		SharedPreferences.Editor editor = m_application.getPreferencesHandler().getPreferencesEditor();
		// Without an editor, nothing is saved and the fragment is not notified.
		if (editor != null) {
			editor.putLong(m_application.getString(R.string.preferences_default_associate), m_defaultAssociate);
			editor.commit();

			if (m_associateFragment != null) {
				m_associateFragment.notifyResetItems();
			}
		}
	}

	/**
	 * Returns the default associate.
	 */
	public long getDefaultAssociate() {
		return m_defaultAssociate;
	}

	/** ****************************** PREFERENCE CLIENT ************************** */

	/**
	 * Handles preferences change.
	 * 
	 * @param sharedPreferences
	 *            Shared preferences.
	 * @param init
	 *            Whether it is the first call.
	 */
	public void onPreference(SharedPreferences sharedPreferences, boolean init) {
		// Yields -1 when the preference key is absent.
		setDefaultAssociate(sharedPreferences.getLong(m_application.getString(R.string.preferences_default_associate),
				-1));

		// On the first call, the resolved default is persisted and the associates are pushed to
		// the network layer.
		if (init) {
			onStart();
		}
	}

	/** ****************************** PEER AVAILABLE ************************** */
	public void peerAvailableCallback(Peer peer) {
		// Check associate unique id.
		m_associatesArrayLock.lock();
		for (Associate associate : m_associatesArray) {
			// Peers are matched to associates by unique id ignoring case, and known peers are
			// ignored. The lock is released on both return paths.
			if (associate.getAssociateUniqueId().equalsIgnoreCase(peer.getId())) {
				m_associatesArrayLock.unlock();
				return;
			}
		}
		m_associatesArrayLock.unlock();

		// If it is a new peer, add it to available associates.
		Associate associate = new Associate();
		associate.setName(peer.getName());
		associate.setAssociateUniqueId(peer.getId());
		associate.setAddress(peer.getAddress());
		// The peer port arrives as a string; non-numeric text throws NumberFormatException to the
		// caller.
		associate.setPort(Integer.parseInt(peer.getPort()));
		// A null activity means discovered peers produce no toasts.
		addAssociateInDb(associate, null);
	}

	public boolean addAssociateInDb(Associate associate, ActivityActionBar activity) {
		// Every added associate is forced to auto connect and track info on, overriding values set
		// earlier by the caller.
		associate.setAutoConnect(true);
		associate.setTrackInfo(true);

		// Verify that the associate name and ID are unique.
		m_associatesArrayLock.lock();
		for (int i = 0; i < m_associatesArray.size(); i++) {
			// The unique id is compared before the name, case-sensitively, and the first conflict
			// stops the add.
			if (m_associatesArray.get(i).getAssociateUniqueId().equals(associate.getAssociateUniqueId())) {
				if (activity != null) {
					activity.showToast(R.string.associate_id_already_exists);
				}
				m_associatesArrayLock.unlock();
				return false;
			} else if (m_associatesArray.get(i).getName().equals(associate.getName())) {
				if (activity != null) {
					activity.showToast(R.string.associate_name_already_exists);
				}
				m_associatesArrayLock.unlock();
				return false;
			}
		}

		// Add the associate to the database, still under the lock, so no other add passes the
		// check above in between.
		if (!m_application.getAssociatesMgr().getAssociatesDbAdapter().insertAssociate(associate)) {
			m_associatesArrayLock.unlock();
			if (activity != null) {
				activity.showToast(R.string.error);
			}
		} else {
			this.m_associatesArray.add(associate);
			// Manage default associate.
			if (this.m_associatesArray.size() == 1) {
				m_application.getAssociatesMgr().resetDefaultAssociate();
				m_application.getAssociatesMgr().saveDefaultAssociate();
			}
			m_associatesArrayLock.unlock();
			m_application.getAssociatesMgr().resetNetworkAssociates();
			if (m_associateFragment != null) {
				m_associateFragment.notifyResetItems();
			}
			return true;
		}
		// Returns false for both a duplicate and a failed database insert.
		return false;
	}

	/**
	 * Sort the associate list.
	 */
	public void sortAssociates(ArrayAdapterAssociate m_associatesAdapter) {
		// Order comes from Associate.compareTo; notifyDataSetChanged then refreshes the list.
		m_associatesAdapter.sort(new Comparator<Associate>() {
			public int compare(Associate lhs, Associate rhs) {
				return lhs.compareTo(rhs);
			}
		});

		m_associatesAdapter.notifyDataSetChanged();
	}

	/** ******************************* NETWORK LAYER EVENTS ********************** */

	/**
	 * Handles connection event. Triggers track info update if necessary.
	 */
	@Override
	public void connectedCallback(Associate associate) {
		if (associate != null) {
			// Tell the server whether we want to receive track info.
			Spotify.RetrieveTrackInfoMsg.Builder retrieveTrackInfoMsg = Spotify.RetrieveTrackInfoMsg.newBuilder();
			// Sends this associate's track-info flag, but only while the network layer reports
			// connected. Send errors are printed and dropped.
			retrieveTrackInfoMsg.setRetrieveTrackInfo(associate.getTrackInfo());

			if (m_application.getNetworkLayer().isConnected() == true) {
				try {
					m_application.getNetworkLayer().sendMessage("retrieveTrackInfo",
							retrieveTrackInfoMsg.build().toByteArray(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles disconnection event.
	 */
	@Override
	public void disconnectedCallback() {

	}
}
