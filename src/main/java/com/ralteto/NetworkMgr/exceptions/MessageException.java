/*
 * Describes a failed message exchange with a peer: the keyword, the ReplyStatus and status text
 * that came back, and the peer's address, port and id copied at construction. Every constructor
 * calls getExceptionInfo, so peer must be non-null.
 */
package com.ralteto.NetworkMgr.exceptions;

import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.Peer;

public class MessageException extends Exception
{

	private static final long serialVersionUID = -2633271762282814004L;
	
	String m_keyword;
	NetworkMsg.ReplyStatus m_status;
	String m_statusInfo;
	String m_address;
	String m_port;
	String m_id;
	
	private void getExceptionInfo(String keyword, NetworkMsg.ReplyStatus status, String statusInfo, Peer peer)
	{
		m_keyword = keyword;
		m_status = status;
		m_statusInfo = statusInfo;
		m_address = peer.getAddress();
		m_port = peer.getPort();
		m_id = peer.getId();
	}
	
	public MessageException(String detailMessage, String keyword, NetworkMsg.ReplyStatus status, String statusInfo, Peer peer)
	{
		super(detailMessage);
		getExceptionInfo(keyword, status, statusInfo, peer);
	}

	public MessageException(String keyword, NetworkMsg.ReplyStatus status, String statusInfo, Peer peer, Throwable throwable)
	{
		super(throwable);
		getExceptionInfo(keyword, status, statusInfo, peer);
	}

	public MessageException(String detailMessage, String keyword, NetworkMsg.ReplyStatus status, String statusInfo, Peer peer, Throwable throwable)
	{
		super(detailMessage, throwable);
		getExceptionInfo(keyword, status, statusInfo, peer);
	}
	
	/**
	 * For keyword "ping", status ReplyMsgFailed, info "boom", and a peer with address "h", port
	 * "80" and id "p1", the text ends " keyword : ping, status = ReplyMsgFailed, info : boom
	 * (h:80, p1)"; the status prints through the enum's toString.
	 */
	public String toString()
	{
		return super.toString() + " keyword : " + m_keyword + ", status = " + m_status + ", info : " + m_statusInfo + " (" + m_address + ":" + m_port + ", " + m_id + ")";
	}
}
