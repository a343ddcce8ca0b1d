/*
 * Tracks at most one active peer connection and decides which peer to connect to next. Peers
 * announced over the network arrive in newPeer and fill the available list, which is emptied when
 * the Wi-Fi SSID changes; saved peers are added with addPeer. When neither connected nor
 * connecting manually, checkConnection matches the two lists: first default saved peers, then any
 * saved peer seen online, then, in the foreground, the first saved peer at its stored address.
 * Connection state is guarded by m_connectionLock, is cleared on disconnect, and changes are
 * reported through the NetworkCore callbacks.
 */
package com.ralteto.networkcore;

import android.content.SharedPreferences;

import com.ralteto.NetworkMgr.CryptoTools;
import com.ralteto.NetworkMgr.MulticastMgr;
import com.ralteto.NetworkMgr.NetworkMgr;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.NetworkMgr.NetworkSocket;
import com.ralteto.NetworkMgr.Peer;
import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;
import com.ralteto.NetworkMgr.exceptions.NoWifiManagerException;
import com.ralteto.NetworkMgr.tools.WifiInfo;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConnectionMgr implements MulticastMgr.MulticastCallbacks, PreferencesHandler.PreferenceClient, NetworkPeer.NetworkPeerCallbacks
{

	NetworkMgr				m_networkMgr;

	NetworkCore				m_networkCore;

	/**
	 * Saved peers registered with addPeer; checkConnection reads them only through copies made
	 * under m_mappedPeersLock.
	 */
	ArrayList<MappedPeer>	m_mappedPeers;

	Lock 				m_mappedPeersLock;

	/**
	 * Peers announced on the network named by m_availablePeerswifiSsid; newPeer keeps entries
	 * unique by id, or by address plus port.
	 */
	ArrayList<Peer>		m_availablePeers;

	Lock		m_availablePeersLock;

	String		m_availablePeerswifiSsid;

	// Connection management

	boolean				m_connected;

	/**
	 * While true, checkConnection makes no automatic attempt and multicast is switched off.
	 */
	boolean				m_connectingManually;

	/**
	 * Guards m_connected, m_connectingManually, m_networkPeer, m_currentPeer and m_encryptionKey;
	 * it is released before calls into NetworkMgr, NetworkPeer or user callbacks.
	 */
	Lock				m_connectionLock;

	NetworkPeer			m_networkPeer;

	Peer				m_currentPeer;

	/**
	 * Holds the failure of the last attempt or the cause of the last disconnection; this class
	 * never resets it to null.
	 */
	Exception			m_lastConnectionException;

	/**
	 * Key of the connected peer, handed to sockets in postConnectCallback; null while
	 * disconnected.
	 */
	CryptoTools.EncryptionKey 		m_encryptionKey;

	/**
	 * Weak, so a listener that has been collected simply stops receiving peerAvailableCallback;
	 * null until setCallback is called.
	 */
	WeakReference<PeerAvailableCallback>	m_callback;

	/**
	 * Starts true; while true on Wi-Fi, checkConnection does not try saved peers that have not
	 * been announced.
	 */
	boolean 	m_didntSentMulticast;

	Lock 		m_didntSentMulticastLock;


	public ConnectionMgr(NetworkCore networkCore, int port)
	{
		m_networkCore = networkCore;

		m_networkMgr = new NetworkMgr(m_networkCore.getContext(), this, port);

		m_mappedPeers = new ArrayList<MappedPeer>();

		m_mappedPeersLock = new ReentrantLock();

		m_availablePeers = new ArrayList<Peer>();

		m_availablePeerswifiSsid = null;

		m_availablePeersLock = new ReentrantLock();

		m_connected = false;

		m_connectingManually = false;

		m_connectionLock = new ReentrantLock();

		m_networkPeer = null;

		m_callback = null;

		m_didntSentMulticast = true;

		m_didntSentMulticastLock = new ReentrantLock();

	}

	public void setCallback(PeerAvailableCallback callback)
	{
		m_callback = new WeakReference<ConnectionMgr.PeerAvailableCallback>(callback);
	}

	/**
	 * 
	 * @return true if connected to another peer
	 */
	public boolean isConnected()
	{
		m_connectionLock.lock();

		boolean connected = m_connected;

		m_connectionLock.unlock();

		return connected;
	}

	/**
	 * 
	 * @return true if trying to connect manually to another peer
	 */
	public boolean isConnectingManually()
	{
		m_connectionLock.lock();

		boolean connectingManually = m_connectingManually;

		m_connectionLock.unlock();

		return connectingManually;
	}

	/**
	 * Setter for connectingManually : prevent automatic peer connection
	 * 
	 * @param connectingManually
	 *            : desired value
	 */
	public void setConnectingManually(boolean connectingManually)
	{
		m_connectionLock.lock();

		m_connectingManually = connectingManually;

		m_connectionLock.unlock();
		
		// Manual mode and multicast are kept opposite: true switches multicast off, false switches
		// it back on.
		if (!connectingManually)
		{
			m_networkMgr.getMulticastMgr().setMulticastAllowed(true);
		}
		else
		{
			m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
		}
	}

	/**
	 * Peer address getter if connected
	 * 
	 * @return address or null
	 */
	public String getCurrentPeerAddress()
	{
		String address = null;

		m_connectionLock.lock();

		if (m_currentPeer != null)
		{
			address = m_currentPeer.getAddress();
		}

		m_connectionLock.unlock();

		return address;
	}

	/**
	 * Peer port getter if connected
	 * 
	 * @return port or null
	 */
	public String getCurrentPeerPort()
	{
		String port = null;

		m_connectionLock.lock();

		if (m_currentPeer != null)
		{
			port = m_currentPeer.getPort();
		}

		m_connectionLock.unlock();

		return port;
	}

	public String getCurrentPeerId()
	{
		String id = null;

		m_connectionLock.lock();

		if (m_currentPeer != null)
		{
			id = m_currentPeer.getId();
		}

		m_connectionLock.unlock();

		return id;
	}

	public String getCurrentPeerConnectionAddress()
	{
		String connectionAddress = null;

		m_connectionLock.lock();

		if (m_networkPeer != null)
		{
			connectionAddress = m_networkPeer.getConnectionAddress();
		}

		m_connectionLock.unlock();

		return connectionAddress;
	}

	/**
	 * Peer name getter if connected
	 * 
	 * @return name or null
	 */
	public String getCurrentPeerName()
	{
		String name = null;

		m_connectionLock.lock();

		if (m_currentPeer != null)
		{
			name = m_currentPeer.getName();
		}

		m_connectionLock.unlock();

		return name;
	}

	public void addMessageCallback(PeerMsgHandler.MessageCallback callback) throws KeywordAlreadyHandledException, InvalidParameterException
	{
		m_networkMgr.addMessageCallback(callback);
	}

	/**
	 * Allows multicast only when not connected, a Wi-Fi SSID is known, a preferences editor exists
	 * and no manual connection is in progress; every other path disables it.
	 */
	public void checkMulticastState()
	{
		if (isConnected())
		{
			m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
		}
		else
		{
			try
			{
				if (WifiInfo.getWifiSSID(m_networkCore.getContext()) == null)
				{
					m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
					return;
				}
			}
			catch (NoWifiManagerException e)
			{
				m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
				
				return;
			}
			
			if (m_networkCore.getPreferencesHandler().getPreferencesEditor() == null)
			{
				m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
			}
			else
			{
				boolean cm;
				
				m_connectionLock.lock();
				
				cm = m_connectingManually;
				
				m_connectionLock.unlock();
				
				if (!cm)
				{
					m_networkMgr.getMulticastMgr().setMulticastAllowed(true);
				}
				else
				{
					m_networkMgr.getMulticastMgr().setMulticastAllowed(false);
				}
			}
		}
	}

	public void launchMulticastRequest()
	{
		m_networkMgr.getMulticastMgr().sendMulticastPacket();
	}

	/**
	 * Returns true only after at least 5 successive failures, and stamps the last try whenever it
	 * returns false. With 5 to 9 failures and a last try more than 30 s ago, the peer is also
	 * dropped from the available list; otherwise an attempt is allowed once the last try is more
	 * than 60 s old. Example: 7 failures, 45 s ago gives removal and false; 7 failures, 10 s ago
	 * gives true; 12 failures, 45 s ago gives true.
	 */
	private boolean shouldWaitBeforeConnect(MappedPeer mappedPeer)
	{
		boolean shouldWait = false;

		if (mappedPeer.getLastConnectionTry() == null)
		{
			mappedPeer.setLastConnectionTry(Calendar.getInstance());
		}
		else if (mappedPeer.getSuccessiveFailedConnectionCount() < 5)
		{
			mappedPeer.setLastConnectionTry(Calendar.getInstance());
		}
		else
		{
			Calendar cal = Calendar.getInstance();

			cal.add(Calendar.SECOND, -30);

			// Calendar.compareTo gives -1 when the last try is earlier than the limit.
			if (mappedPeer.getSuccessiveFailedConnectionCount() < 10 && mappedPeer.getLastConnectionTry().compareTo(cal) == -1)
			{
				m_availablePeersLock.lock();

				for (Peer availablePeer : m_availablePeers)
				{
					if (availablePeer.getId().equalsIgnoreCase(mappedPeer.getId()))
					{
						// Breaking right after the removal keeps the for-each iterator from being
						// used on the changed list.
						m_availablePeers.remove(availablePeer);

						break;
					}
				}

				m_availablePeersLock.unlock();

				mappedPeer.setLastConnectionTry(Calendar.getInstance());
			}
			else
			{
				// Moves the limit from 30 s to 60 s before now.
				cal.add(Calendar.SECOND, -30);

				if (mappedPeer.getLastConnectionTry().compareTo(cal) == -1)
				{
					mappedPeer.setLastConnectionTry(Calendar.getInstance());
				}
				else
				{
					shouldWait = true;
				}
			}
		}
		
		return shouldWait;
	}

	/**
	 * On a non-null NetworkPeer, records it with the peer and its encryption key as the current
	 * connection and returns true; a null result or any exception returns false, and the exception
	 * is kept for getLastConnectionException.
	 */
	private boolean tryPeerConnection(Peer peerToTry)
	{
		try
		{
			NetworkPeer nPeer = connectToPeer(peerToTry, this);

			if (nPeer != null)
			{
				m_connectionLock.lock();

				m_networkPeer = nPeer;

				m_connected = true;

				m_currentPeer = peerToTry;
				
				m_encryptionKey = peerToTry.getEncryptionKey();

				m_connectionLock.unlock();

				return true;
			}
		}
		catch (Exception e)
		{
			m_lastConnectionException = e;

			PrintException.printException(e);
		}

		return false;
	}

	/**
	 * Runs three passes and stops at the first success, resetting that saved peer's failure count
	 * and reporting the MappedPeer, not the announced Peer, through connectedCallback. Each failed
	 * attempt adds one to the count, so one peer can gain two failures in one call.
	 */
	public void checkConnection()
	{
		// If we aren't connected, and aren't trying to connect manually

		if (!isConnected() && !isConnectingManually())
		{
			// If we have internet

			if (Online.isOnline(m_networkCore.getContext()))
			{
				ArrayList<Peer> peersCopy;
				ArrayList<MappedPeer> mappedpeersCopy;

				// Copy the lists so the locks aren't held for too long

				m_availablePeersLock.lock();

				// clone copies the list but not its elements, so failure counts set below change
				// the saved MappedPeer objects themselves.
				peersCopy = (ArrayList<Peer>) m_availablePeers.clone();

				m_availablePeersLock.unlock();

				m_mappedPeersLock.lock();

				mappedpeersCopy = (ArrayList<MappedPeer>) m_mappedPeers.clone();

				m_mappedPeersLock.unlock();

				// Look for an available default peer

				for (MappedPeer peer : mappedpeersCopy)
				{
					for (Peer onlinePeer : peersCopy)
					{
						// If that peer has the default property

						if (onlinePeer.getId().contentEquals(peer.getId()) && peer.getDefault())
						{
							// Try to use it, connect to it

							if (tryPeerConnection(onlinePeer))
							{
								peer.setSuccessiveFailedConnectionCount(0);

								// Call the user callback with the peer

								NetworkCore.NetworkCoreInterface callbacks = m_networkCore.getCallbacks();
								
								if (callbacks != null)
								{
									callbacks.connectedCallback(true, peer, null);
								}

								return;
							}
							else
							{
								peer.setSuccessiveFailedConnectionCount(peer.getSuccessiveFailedConnectionCount() + 1);
							}

							// Only the first matching available peer is tried

							break;
						}
					}
				}

				// Look for any available saved peer

				for (MappedPeer peer : mappedpeersCopy)
				{
					// A default peer whose attempt just failed is tried again here, together with
					// every non-default one.
					for (Peer onlinePeer : peersCopy)
					{
						// If the peer is in mapped peer

						if (onlinePeer.getId().contentEquals(peer.getId()))
						{
							if (tryPeerConnection(onlinePeer))
							{
								peer.setSuccessiveFailedConnectionCount(0);

								// Call the user callback with the peer

								NetworkCore.NetworkCoreInterface callbacks = m_networkCore.getCallbacks();

								if (callbacks != null)
								{
									callbacks.connectedCallback(true, peer, null);
								}

								return;
							}
							else
							{
								peer.setSuccessiveFailedConnectionCount(peer.getSuccessiveFailedConnectionCount() + 1);
							}
						}
					}
				}
				
				// Try a connection to a non available peer when in foreground, unless we are on wifi
				// and no multicast has been sent on the current network yet
				
				if (!m_networkCore.getOnForeground().applicationInBackground())
				{
					boolean canTryConnectionToNonAvailablePeer = true;
					
					// Only on Wi-Fi does the multicast flag block this pass; on other networks the
					// stored address is tried directly.
					if (Online.HaveWifi(m_networkCore.getContext()))
					{
						m_didntSentMulticastLock.lock();

						if (m_didntSentMulticast)
						{
							m_didntSentMulticastLock.unlock();

							canTryConnectionToNonAvailablePeer = false;
						}
						else
						{
							m_didntSentMulticastLock.unlock();
						}
					}

					if (canTryConnectionToNonAvailablePeer)
					{					
						for (MappedPeer peer : mappedpeersCopy)
						{
							if (peer.getAutoConnect() && peer.getConnectWhenUnavailable())
							{
								// The MappedPeer itself is passed, so its saved address and port
								// are used instead of an announcement.
								if (tryPeerConnection(peer))
								{
									peer.setSuccessiveFailedConnectionCount(0);
									
									// Call the user callback with the peer
									
									NetworkCore.NetworkCoreInterface callbacks = m_networkCore.getCallbacks();
									
									if (callbacks != null)
									{
										callbacks.connectedCallback(true, peer, null);
									}
									
									return;
								}
								else
								{
									peer.setSuccessiveFailedConnectionCount(peer.getSuccessiveFailedConnectionCount() + 1);
								}
							}
							
							// Only one peer allowed (the first in list)
							
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * No duplicate check: adding the same peer twice makes checkConnection try it twice.
	 */
	public void addPeer(MappedPeer peer)
	{
		m_mappedPeersLock.lock();

		m_mappedPeers.add(peer);

		m_mappedPeersLock.unlock();
	}

	public void cleanPeers()
	{
		m_mappedPeersLock.lock();

		m_mappedPeers.clear();

		m_mappedPeersLock.unlock();
	}

	/**
	 * Copies the NetworkPeer reference under the lock and sends after releasing it, so a slow send
	 * does not block state queries; when not connected nothing is sent and nothing is thrown.
	 */
	public void sendMessage(String keyword, byte[] message, boolean async) throws Exception
	{
		m_connectionLock.lock();

		if (m_networkPeer == null)
		{
			m_connectionLock.unlock();
		}
		else
		{
			NetworkPeer nPeer = m_networkPeer;

			m_connectionLock.unlock();

			nPeer.sendMessage(keyword, message, async);
		}
	}

	/**
	 * Returns null when not connected; otherwise whatever the NetworkPeer replies.
	 */
	public NetworkPeer.NetworkReply sendMessageAndWait(String keyword, byte[] message, boolean async) throws Exception
	{
		NetworkPeer.NetworkReply reply = null;

		m_connectionLock.lock();

		if (m_networkPeer == null)
		{
			m_connectionLock.unlock();
		}
		else
		{
			NetworkPeer nPeer = m_networkPeer;

			m_connectionLock.unlock();

			reply = nPeer.sendMessageAndWait(keyword, message, async);
		}

		return reply;
	}

	/**
	 * Clears the connection state before releasing the socket, so a later disconnectedCallback
	 * finds nothing left to release. With setDefaultConnection, the target is dropped from the
	 * available list by id, or by address and port, so checkConnection cannot choose it again
	 * until newPeer announces it. When nothing is connected, nothing happens and no callback runs.
	 */
	public void disconnectFromPeer(boolean setDefaultConnection)
	{
		if (m_networkMgr != null)
		{
			m_connectionLock.lock();

			if (m_networkPeer == null)
			{
				m_connectionLock.unlock();
			}
			else
			{
				NetworkPeer tmp = m_networkPeer;

				m_networkPeer = null;

				m_connected = false;

				m_encryptionKey = null;

				m_currentPeer = null;

				m_connectionLock.unlock();

				if (setDefaultConnection)
				{
					m_availablePeersLock.lock();

					for (int i = 0; i < m_availablePeers.size(); i++)
					{
						Peer peer = m_availablePeers.get(i);

						if (peer.getId().compareTo(tmp.m_target.getId()) == 0
								|| (peer.getAddress().compareTo(tmp.m_target.getAddress()) == 0 && peer.getPort().compareTo(tmp.m_target.getPort()) == 0))
						{
							// remove existing peer

							m_availablePeers.remove(peer);

							break;
						}
					}

					m_availablePeersLock.unlock();
				}

				m_networkMgr.disconnectFromPeer(tmp);

				// With m_networkPeer already null, this call only reports connectedCallback(false,
				// null, null).
				disconnectedCallback(null, null);
			}
		}
	}

	public Exception getLastConnectionException()
	{
		return m_lastConnectionException;
	}

	/**
	 * Manual connect. The manual flag is then set to connectingManually on success and on failure
	 * alike; false allows multicast again.
	 */
	public void connectToPeer(MappedPeer peer, boolean connectingManually)
	{
		// Disconnect previous connection

		disconnectFromPeer(false);

		// Reset the successive failed connection

		peer.setSuccessiveFailedConnectionCount(0);

		// Connect

		if (tryPeerConnection(peer))
		{
			// disconnectFromPeer(false) above keeps the previous peer in the available list; the
			// manual flag is applied only after the attempt, so multicast keeps its earlier state
			// while the attempt runs.
			setConnectingManually(connectingManually);

			// Call the user callback with the peer

			NetworkCore.NetworkCoreInterface callbacks = m_networkCore.getCallbacks();

			if (callbacks != null)
			{
				callbacks.connectedCallback(true, peer, null);
			}
		}
		else
		{
			setConnectingManually(connectingManually);
		}
	}

	/**
	 * Returns null when no NetworkMgr exists; connection errors propagate to tryPeerConnection.
	 */
	private NetworkPeer connectToPeer(Peer peer, NetworkPeer.NetworkPeerCallbacks callbacks) throws Exception
	{
		NetworkPeer p = null;

		if (m_networkMgr != null)
		{
			p = m_networkMgr.connectToPeer(peer, callbacks);
		}

		return p;
	}

	/**
	 * Records an announced peer for the current SSID. A different SSID from the stored one empties
	 * the list first, since its peers belong to another network. A peer equal by id, or by address
	 * and port, is not added again, yet the listener is still notified with the new object; the
	 * lock is released before the listener runs.
	 */
	@Override
	public void newPeer(Peer peer)
	{
		String ssid = null;

		try
		{
			ssid = WifiInfo.getWifiSSID(m_networkCore.getContext());
		}
		catch (NoWifiManagerException e)
		{
			PrintException.printException(e);
			
			// Without a Wi-Fi manager the announcement is dropped and no listener is told.
			return;
		}
		
		m_availablePeersLock.lock();
		
		// check if ssid has changed
		
		if (m_availablePeerswifiSsid == null)
		{
			m_availablePeerswifiSsid = ssid;
		}
		else if (!m_availablePeerswifiSsid.equals(ssid))
		{
			m_availablePeerswifiSsid = ssid;
			
			m_availablePeers.clear();
		}

		for (int i = 0; i < m_availablePeers.size(); i++)
		{
			Peer p = m_availablePeers.get(i);

			if (p.getId().compareTo(peer.getId()) == 0 || (p.getAddress().compareTo(peer.getAddress()) == 0 && p.getPort().compareTo(peer.getPort()) == 0))
			{
				// peer already known

				m_availablePeersLock.unlock();

				if (m_callback != null)
				{
					PeerAvailableCallback callback = m_callback.get();

					if (callback != null)
					{
						callback.peerAvailableCallback(peer);
					}
				}

				return;
			}
		}

		m_availablePeers.add(peer);

		m_availablePeersLock.unlock();

		if (m_callback != null)
		{
			PeerAvailableCallback callback = m_callback.get();

			if (callback != null)
			{
				callback.peerAvailableCallback(peer);
			}
		}
	}

	@Override
	public void exception(Exception exception)
	{
		PrintException.printException(exception);
	}

	@Override
	public void onPreference(SharedPreferences preferences, boolean isFirstPreference)
	{
	}

	/**
	 * Releases the NetworkPeer only if one is still recorded, so after disconnectFromPeer it only
	 * reports. connectedCallback runs on every call with the given cause, and a null cause leaves
	 * m_lastConnectionException unchanged.
	 */
	@Override
	public void disconnectedCallback(NetworkSocket socket, Exception e)
	{
		NetworkPeer tmpNetworkPeer = null;

		m_connectionLock.lock();

		if (m_networkPeer != null)
		{
			tmpNetworkPeer = m_networkPeer;
			
			m_connected = false;
			
			m_encryptionKey = null;

			m_currentPeer = null;
			
			m_networkPeer = null;
		}

		m_connectionLock.unlock();
		
		if (tmpNetworkPeer != null)
		{
			m_networkMgr.disconnectFromPeer(tmpNetworkPeer);
		}

		// Remember the disconnection cause

		if (e != null)
		{
			m_lastConnectionException = e;
		}

		// Callback

		NetworkCore.NetworkCoreInterface callbacks = this.m_networkCore.getCallbacks();
		
		if (callbacks != null)
		{
			callbacks.connectedCallback(false, null, e);
		}
	}

	/**
	 * Gives the socket whatever key is stored at that moment, which is null when no connection has
	 * been recorded.
	 */
	@Override
	public void postConnectCallback(NetworkSocket socket)
	{
		m_connectionLock.lock();
		
		socket.setEncryptionKey(m_encryptionKey);
		
		m_connectionLock.unlock();
	}
	
	/**
	 * The stored flag is read by checkConnection's third pass when the device is on Wi-Fi.
	 */
	@Override
	public void didntSentMultiOnCurrentNetwork(boolean didntSendMulticast)
	{
		m_didntSentMulticastLock.lock();
		
		m_didntSentMulticast = didntSendMulticast;
		
		m_didntSentMulticastLock.unlock();
	}

	/**
	 * Receives every peer passed to newPeer, repeats of known peers included.
	 */
	public interface PeerAvailableCallback
	{
		public void peerAvailableCallback(Peer peer);
	}

}
