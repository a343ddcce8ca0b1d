/*
 * Extends Peer with saved-peer settings and retry bookkeeping for ConnectionMgr. The default,
 * auto-connect and connect-when-unavailable flags decide which pass of checkConnection may pick
 * the peer, and the failure count and last-try time are updated around connection attempts. It
 * also carries positions and an opaque user object for callers.
 */
package com.ralteto.networkcore;

import com.ralteto.NetworkMgr.Peer;

import java.util.ArrayList;
import java.util.Calendar;

public class MappedPeer extends Peer
{

	ArrayList<PeerPosition>	m_positions;
	
	boolean 				m_default;
	
	/**
	 * Reset to 0 on success or a manual connect, and raised by one after each failed automatic
	 * attempt.
	 */
	int						m_successiveFailedConnectionCount;

	/**
	 * Null until first stamped; a null value lets an attempt go ahead at once.
	 */
	Calendar				m_lastConnectionTry;
	
	Object					m_userData;
	
	boolean 				m_autoConnect;
	/**
	 * This flag and m_autoConnect must both be true for the peer to be tried without being
	 * announced.
	 */
	boolean 				m_connectWhenUnavailable;

	public MappedPeer()
	{
		m_positions = new ArrayList<PeerPosition>();
		
		m_default = false;
		
		m_successiveFailedConnectionCount = 0;
		
		m_userData = null;
		
		m_autoConnect = false;
		m_connectWhenUnavailable = false;
	}
	
	public void setUserData(Object data)
	{
		m_userData = data;
	}
	
	public Object getUserData()
	{
		return m_userData;
	}

	public void setDefault(boolean isDefault)
	{
		m_default = isDefault;
	}

	public boolean getDefault()
	{
		return m_default;
	}

	public void setSuccessiveFailedConnectionCount(int count)
	{
		m_successiveFailedConnectionCount = count;
	}

	public int getSuccessiveFailedConnectionCount()
	{
		return m_successiveFailedConnectionCount;
	}

	public void setLastConnectionTry(Calendar date)
	{
		m_lastConnectionTry = date;
	}

	public Calendar getLastConnectionTry()
	{
		return m_lastConnectionTry;
	}

	public void addPeerPosition(PeerPosition peerPosition)
	{
		m_positions.add(peerPosition);
	}

	/**
	 * Returns the live list, so callers' changes alter this peer.
	 */
	public ArrayList<PeerPosition> getPeerPositions()
	{
		return m_positions;
	}
	
	public boolean getAutoConnect()
	{
		return m_autoConnect;
	}

	public void setAutoConnect(boolean autoConnect)
	{
		m_autoConnect = autoConnect;
	}

	public boolean getConnectWhenUnavailable()
	{
		return m_connectWhenUnavailable;
	}

	public void setConnectWhenUnavailable(boolean connectWhenUnavailable)
	{
		m_connectWhenUnavailable = connectWhenUnavailable;
	}

	/**
	 * Static with two parameters, so it does not override Object.equals; address, id and port must
	 * all match.
	 */
	static boolean equals(MappedPeer peer1, MappedPeer peer2)
	{
		if (peer1.getAddress().contentEquals(peer2.getAddress()) && peer1.getId().contentEquals(peer2.getId()) && peer1.getPort().contentEquals(peer2.getPort()))
		{
			return true;
		}

		return false;
	}
	
}
