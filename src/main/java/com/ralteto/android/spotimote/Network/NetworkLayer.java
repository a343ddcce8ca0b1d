/*
 * Connects the app to a peer through a NetworkCore on NETWORK_PORT, translating Associate records
 * into MappedPeer objects for its connection manager. Connection events arrive in
 * connectedCallback, which records the connected state and server id under m_connectionLock and
 * forwards the event to every listener registered with addCallbacks. The automatic server
 * detection preference, read in onPreference, decides whether connecting is treated as manual.
 * connectToAssociate posts the actual connect through the application's async callback.
 */
package com.ralteto.android.spotimote.Network;

import android.content.SharedPreferences;

import com.ralteto.NetworkMgr.CryptoTools;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.MappedPeer;
import com.ralteto.networkcore.NetworkCore;
import com.ralteto.networkcore.PreferencesHandler;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetworkLayer implements NetworkCore.NetworkCoreInterface, PreferencesHandler.PreferenceClient {
	public static final int NETWORK_PORT = 5116;
	
	public interface NetworkLayerInterface {
		void connectedCallback(Associate associate);
		void disconnectedCallback();
	}
	
	private Spotimote m_application;
	private NetworkCore m_networkCore;
	
	/**
	 * Guards m_connected and m_serverId, which connectedCallback writes and isConnected and
	 * getServerId read.
	 */
	private Lock m_connectionLock;
	private boolean m_connected;
	private String m_serverId;
	private boolean m_automaticDetection;
	
	/**
	 * Listeners are held weakly, and collected ones are skipped at dispatch.
	 */
	private ArrayList<WeakReference<NetworkLayerInterface>> m_callbacks;
	private Lock m_callbacksLock;
	
	IAsynchronousCallback m_asyncConnect = new IAsynchronousCallback() {
		@Override
		public void callback(Object object) {
			// Runs through the application's async callback, off the caller's thread.
			// Afterwards connecting stays manual while automatic detection is off.
			m_networkCore.getConnectionMgr().connectToPeer(mappedPeerFromAssociate((Associate)object), !m_automaticDetection);
		}
		
	};

	public NetworkLayer(Spotimote application) throws InvalidParameterException, KeywordAlreadyHandledException {
		m_application = application;
		
		m_connectionLock = new ReentrantLock();
		m_connected = false;
		m_serverId = null;
		// Stays true until onPreference reads the stored setting.
		m_automaticDetection = true;
		
		m_callbacksLock = new ReentrantLock();
		m_callbacks = new ArrayList<WeakReference<NetworkLayerInterface>>();
		
		// The core is built with this object as its event interface, and this object then
		// registers for preference changes.
		m_networkCore = new NetworkCore(m_application, this, NETWORK_PORT);
		m_networkCore.getPreferencesHandler().addPreferencesClient(this);
	}
	
	public NetworkCore getNetworkCore() {
		return m_networkCore;
	}
	
	public void addCallbacks(NetworkLayerInterface callback) {
		WeakReference<NetworkLayerInterface> callbackRef = new WeakReference<NetworkLayerInterface>(callback);
		
		m_callbacksLock.lock();
			m_callbacks.add(callbackRef);
		m_callbacksLock.unlock();
	}
	
	/**
	 * Removes only the first entry holding callback. The break is required because continuing the
	 * for-each after a removal would make the iterator throw ConcurrentModificationException.
	 */
	public void removeCallbacks(NetworkLayerInterface callback) {
		m_callbacksLock.lock();
			for (WeakReference<NetworkLayerInterface> callbackRef : m_callbacks) {
				if (callbackRef.get() == callback) {
					m_callbacks.remove(callbackRef);
					break;
				}
			}
		m_callbacksLock.unlock();
	}
	
	public void addMessageCallback(PeerMsgHandler.MessageCallback callback) throws KeywordAlreadyHandledException, InvalidParameterException {
		m_networkCore.addMessageCallback(callback);
	}
	
	/**
	 * The Associate is stored as user data so that connectedCallback can hand it back to
	 * listeners. The port becomes a string, so 5116 gives "5116". An AES key with the associate's
	 * IV is attached only when the associate has a key.
	 */
	public MappedPeer mappedPeerFromAssociate(Associate associate) {
		MappedPeer peer = new MappedPeer();
		
		peer.setId(associate.getAssociateUniqueId());
		peer.setAddress(associate.getAddress());
		peer.setPort(Integer.toString(associate.getPort()));
		peer.setDefault(associate.getDefaultAssociate());
		peer.setName(associate.getName());
		peer.setUserData(associate);
		peer.setAutoConnect(associate.getAutoConnect());
		peer.setConnectWhenUnavailable(associate.getConnectWhenUnavailable());
		
		if (associate.getEncryptionKey() != null) {
			CryptoTools.EncryptionKey key = new CryptoTools.EncryptionKey(CryptoTools.EncryptionKeyType.EncryptionKeyAes);
			key.m_encryptionKey = associate.getEncryptionKey();
			key.m_iv = associate.getIv();
			peer.setEncryptionKey(key);
		} else
			peer.setEncryptionKey(null);
		return peer;
	}
	
	public void addAssociate(Associate associate) {
		// Only associates flagged for auto-connect are handed to the connection manager.
		if (associate.getAutoConnect())
			m_networkCore.getConnectionMgr().addPeer(mappedPeerFromAssociate(associate));
	}
	
	public void refreshAssociates() {
		m_networkCore.getConnectionMgr().launchMulticastRequest();
	}
	
	public void connectToAssociate(Associate associate) {
		// The manual flag is set before the connect is posted. While it stays set, further calls
		// are ignored, except with automatic detection off, where it is always set.
		if (!m_automaticDetection || !m_networkCore.getConnectionMgr().isConnectingManually()) {
			m_networkCore.getConnectionMgr().setConnectingManually(true);
			m_application.callAsyncCallback(m_asyncConnect, associate);
		}
	}
	
	public void clearAssociates() {
		m_networkCore.getConnectionMgr().cleanPeers();
	}
	
	public void stop() {
	
	}
	
	public void disconnect(boolean removeAvailablePeer) {
		m_networkCore.getConnectionMgr().disconnectFromPeer(removeAvailablePeer);
	}

	public boolean isConnected() {
		boolean connected = false;
		
		m_connectionLock.lock();
			connected = m_connected;
		m_connectionLock.unlock();
		
		return connected;
	}
	
	public String getServerId() {
		String serverId = null;
		
		m_connectionLock.lock();
			serverId = m_serverId;
		m_connectionLock.unlock();
		
		return serverId;
	}
	
	public void sendMessage(String keyword, byte[] content, boolean async) throws Exception {
		m_networkCore.getConnectionMgr().sendMessage(keyword, content, async);
	}
	
	public Exception getLastConnectionException() {
		return m_networkCore.getConnectionMgr().getLastConnectionException();
	}
	
	public NetworkPeer.NetworkReply sendMessageAndWait(String keyword, byte[] content, boolean async) throws Exception {
		return m_networkCore.getConnectionMgr().sendMessageAndWait(keyword, content, async);
	}

	//NetworkCoreInterface
	@Override
	public void connectedCallback(boolean connected, MappedPeer peer, Exception reason) {
		// State is updated before the listeners run, so a listener that calls isConnected sees the
		// new value.
		m_connectionLock.lock();
			m_connected = connected;
			if (connected)
				m_serverId = peer.getId();
		m_connectionLock.unlock();
		
		ArrayList<WeakReference<NetworkLayerInterface>> callbacks = null;
		
		m_callbacksLock.lock();
			// Listeners are called on a copy taken under the lock, so they can add or remove
			// listeners during notification without changing the list being iterated.
			callbacks = (ArrayList<WeakReference<NetworkLayerInterface>>)m_callbacks.clone();
		m_callbacksLock.unlock();
		
		for (WeakReference<NetworkLayerInterface> callbackRef : callbacks) {
			NetworkLayerInterface callback = callbackRef.get();
			if (callback != null) {
				// The peer's user data is cast back to the Associate set in
				// mappedPeerFromAssociate.
				if (connected)
					callback.connectedCallback((Associate)peer.getUserData());
				else 
					callback.disconnectedCallback();
			}
		}
	}
	
	public String getCurrentPeerAddress() {
		return m_networkCore.getConnectionMgr().getCurrentPeerAddress();
	}
	
	public String getCurrentPeerPort() {
		return m_networkCore.getConnectionMgr().getCurrentPeerPort();
	}
	
	public String getCurrentPeerId() {
		return m_networkCore.getConnectionMgr().getCurrentPeerId();
	}
	
	public String getCurrentPeerConnectionAddress() {
		return m_networkCore.getConnectionMgr().getCurrentPeerConnectionAddress();
	}
	
	public String getCurrentPeerName() {
		return m_networkCore.getConnectionMgr().getCurrentPeerName();
	}

	@Override
	public void onPreference(SharedPreferences sharedPreferences, boolean started) {
		// A missing setting counts as enabled. With detection off, the connection manager is told
		// that connecting is manual.
		m_automaticDetection = sharedPreferences.getBoolean(m_application.getString(R.string. preferences_automatic_server_detection), true);
		m_networkCore.getConnectionMgr().setConnectingManually(m_automaticDetection==false);
	}
}
