package com.ralteto.android.spotimote.Queue;

import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Spotimote;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The QueueMgr holds the queue adapter, the track database adapter and the
 * flag telling whether the queue should be updated.
 */
public class QueueMgr implements NetworkLayer.NetworkLayerInterface {

	/**
	 * Reference to this application.
	 */
	private Spotimote m_application;

	/**
	 * The queue's ListView adapter.
	 */
	private ArrayAdapterQueue m_queueAdapter;

	/**
	 * Database adapter which is able to retrieve and store tracks by there URI
	 * and DB ID, in a local database.
	 */
	private DbAdapterTracksUri m_dbAdapterTrackUri;

	/**
	 * Flag indicating if the queue should be updated or not.
	 */
	private boolean m_shouldUpdateQueue;

	/**
	 * Synchronization lock for {@code m_shouldUpdateQueue}
	 */
	private Lock m_shouldUpdateQueueLock;

	/**
	 * Reference to the QueueFragment. This object is NULL as long as no
	 * QueueFragment is set.
	 */
	private QueueFragment m_queueFragment;

	/**
	 * Constructor if this class
	 * 
	 * @param application
	 *            Reference to this applications.
	 */
	public QueueMgr(Spotimote application) {

		// Fill the members
		m_application = application;
		// The application serves both as the Context for the inflater and as the Spotimote
		// reference.
		m_queueAdapter = new ArrayAdapterQueue(application, application);
		m_dbAdapterTrackUri = new DbAdapterTracksUri(application);
		// Opened once here. Callers of getDbAdapterTrackUri rely on the database already being
		// open.
		m_dbAdapterTrackUri.open();
		m_shouldUpdateQueue = true;
		m_shouldUpdateQueueLock = new ReentrantLock();

		// Update callbacks
		try {
			m_application.getNetworkLayer().addCallbacks(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get indicates if the queue should be updated or not.
	 * 
	 * @return TRUE if queue should be updated, else FALSE.
	 */
	public boolean shouldUpdateQueue() {

		// The flag is read and written from several threads, so all access goes through this lock.
		m_shouldUpdateQueueLock.lock();
		boolean ret = m_shouldUpdateQueue;
		m_shouldUpdateQueueLock.unlock();
		return ret;
	}

	/**
	 * Set flag indicating if the queue should be updated or not.
	 * 
	 * @param shouldUpdateQueue
	 *            New value for flag.
	 */
	public void setShouldUpdateQueue(boolean shouldUpdateQueue) {

		m_shouldUpdateQueueLock.lock();
		m_shouldUpdateQueue = shouldUpdateQueue;
		m_shouldUpdateQueueLock.unlock();
	}

	/**
	 * Get the queue adapter.
	 * 
	 * @return queueAdapter.
	 */
	public ArrayAdapterQueue getQueueAdapter() {
		return m_queueAdapter;
	}

	/**
	 * Get tracksUriAdapter.
	 * 
	 * @return tracksUriAdapter.
	 */
	public DbAdapterTracksUri getDbAdapterTrackUri() {
		return m_dbAdapterTrackUri;
	}

	/**
	 * Set {@code m_queueFragment}.
	 * @param queueFragment Reference to QueueFragment.
	 */
	public void setQueueFragment(QueueFragment queueFragment) {
		m_queueFragment = queueFragment;
	}

	/**
	 * Unset {@code m_queueFragment}.
	 * @param queueFragment Reference to QueueFragment.
	 */
	public void unsetQueueFragment(QueueFragment queueFragment) {

		// Clears only if the caller is the registered fragment, so an old fragment unsetting
		// itself late cannot drop a newer one.
		if (m_queueFragment == queueFragment) {
			m_queueFragment = null;
		}
	}

	/**
	 * Set {@code m_shouldUpdateQueue} to true and notify QueueFragment.
	 */
	public void updateQueue() {

		// Set before notifying so the fragment sees true when it reacts.
		setShouldUpdateQueue(true);

		// Notify QueueFragment if available.
		QueueFragment f = m_queueFragment;
		if (f != null) {
			f.notifyUpdate();
		}
	}

	@Override
	public void connectedCallback(Associate associate) {
		return;
	}

	@Override
	public void disconnectedCallback() {

		// Notify QueueFragment if available.
		QueueFragment f = m_queueFragment;
		if (f != null) {
			f.notifyClean();
		}
	}
}
