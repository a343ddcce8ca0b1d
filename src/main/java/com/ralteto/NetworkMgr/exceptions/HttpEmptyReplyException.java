/*
 * Signals that a request got no reply body, keeping the message keyword and a copy of the peer's
 * address, port and id.
 */
package com.ralteto.NetworkMgr.exceptions;

import com.ralteto.NetworkMgr.Peer;

public class HttpEmptyReplyException extends Exception
{

	private static final long serialVersionUID = 3047780296946636731L;
	
	String m_keyword;
	String m_address;
	String m_port;
	String m_id;
	
	/**
	 * Each of the three peer-taking constructors calls this, so peer must be non-null or
	 * construction fails with a NullPointerException; the no-argument constructor leaves all four
	 * fields null.
	 */
	private void getInfo(String keyword, Peer peer)
	{
		m_keyword = keyword;
		m_address = peer.getAddress();
		m_port = peer.getPort();
		m_id = peer.getId();
	}
	
	public HttpEmptyReplyException()
	{
	}

	public HttpEmptyReplyException(String detailMessage, String keyword, Peer peer)
	{
		super(detailMessage);
		getInfo(keyword, peer);
	}

	public HttpEmptyReplyException(String keyword, Peer peer, Throwable throwable)
	{
		super(throwable);
		getInfo(keyword, peer);
	}

	public HttpEmptyReplyException(String detailMessage, String keyword, Peer peer, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfo(keyword, peer);
	}

}
