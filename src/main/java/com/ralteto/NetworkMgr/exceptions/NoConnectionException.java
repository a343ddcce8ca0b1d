/*
 * Reports a missing connection to a peer, copying the peer's address, port and id when built; the
 * peer-taking constructors need a non-null peer, while the no-argument one leaves all three fields
 * null.
 */
package com.ralteto.NetworkMgr.exceptions;

import com.ralteto.NetworkMgr.Peer;

public class NoConnectionException extends Exception
{

	private static final long serialVersionUID = -2755218429947434976L;
	
	String m_address;
	String m_port;
	String m_id;
	
	private void getInfoFromPeer(Peer peer)
	{
		m_address = peer.getAddress();
		m_port = peer.getPort();
		m_id = peer.getId();
	}
	
	public NoConnectionException()
	{
	}

	public NoConnectionException(String detailMessage, Peer peer)
	{
		super(detailMessage);
		getInfoFromPeer(peer);
	}

	public NoConnectionException(Peer peer, Throwable throwable)
	{
		super(throwable);
		getInfoFromPeer(peer);
	}

	public NoConnectionException(String detailMessage, Peer peer, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfoFromPeer(peer);
	}

}
