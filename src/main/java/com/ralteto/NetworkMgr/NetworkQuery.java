/*
 * Tracks one outgoing message through two one-shot handshakes, "sent" and "reply received", each
 * guarded by its own monitor and flag. A waiter blocks for up to m_messageTimeout milliseconds
 * (20000 by default). Whichever side sets a flag first decides that handshake's outcome, and later
 * calls on it are ignored.
 */
package com.ralteto.NetworkMgr;

public class NetworkQuery {
	public long m_time;
	public long m_messageTimeout = MESSAGE_TIMEOUT;

	public static final long MESSAGE_TIMEOUT = 20000;
	
	NetworkMsg m_msg;  // Original message

	Object m_syncMsgSent = new Object();
	boolean m_msgSent = false;
	
	Object m_syncReplyReceived = new Object();
	NetworkMsg m_reply;
	boolean m_replyReceived = false;
	
	/**
	 * If the wait ends with the flag unset, the message is marked ReplyTimeout and the flag is
	 * set, so a messageSent arriving at 25000 ms changes nothing. Returns true only for
	 * ReplySuccess.
	 */
	public boolean waitMessageSent() throws InterruptedException {
		synchronized (m_syncMsgSent) {
			if (m_msgSent == false) m_syncMsgSent.wait(m_messageTimeout);
			if (m_msgSent == false) {
				m_msg.m_replyStatus = NetworkMsg.ReplyStatus.ReplyTimeout;
				m_msg.m_replyStatusInfo = "";
				m_msgSent = true;
				return false;
			}
		}
		return (m_msg.m_replyStatus == NetworkMsg.ReplyStatus.ReplySuccess ? true : false);
	}
	
	public void messageSent(NetworkMsg.ReplyStatus status, String statusInfo) {
		synchronized (m_syncMsgSent) {
			if (m_msgSent == false) {
				m_msg.m_replyStatus = status;
				m_msg.m_replyStatusInfo = statusInfo;
				m_msgSent = true;
				m_syncMsgSent.notify();
			}
		}
	}
	
	public boolean waitReply() throws InterruptedException {
		synchronized (m_syncReplyReceived) {
			if (m_replyReceived == false) m_syncReplyReceived.wait(m_messageTimeout);
			if (m_replyReceived == false) {
				// On timeout, a fresh NetworkMsg replaces the missing reply so that m_reply always
				// carries a status.
				m_reply = new NetworkMsg(); 
				m_reply.m_replyStatus = NetworkMsg.ReplyStatus.ReplyTimeout;
				m_reply.m_replyStatusInfo = "";
				m_replyReceived = true;
				return false;
			}
		}
		return (m_reply.m_replyStatus == NetworkMsg.ReplyStatus.ReplySuccess ? true : false);
	}
	
	public void replyReceived(NetworkMsg reply) {
		synchronized (m_syncReplyReceived) {
			if (m_replyReceived == false) {
				m_reply = reply;
				m_replyReceived = true;
				m_syncReplyReceived.notify();
			}
		}
	}
}
