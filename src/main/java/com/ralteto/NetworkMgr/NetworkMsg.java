package com.ralteto.NetworkMgr;

import com.google.protobuf.ByteString;
import com.ralteto.NetworkMgr.Protobuf.Msgs;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance plays one of three roles: an outgoing message, a builder of a reply to another
 * message, or a parsed incoming message or reply. m_msg always holds the bytes of the last one
 * generated or parsed.
 */
public class NetworkMsg {
	/**
	 * Shared by every instance, so ids are unique across the process. The first id handed out is
	 * 1.
	 */
	private static long m_id = 0;
	private static Lock m_idLock = new ReentrantLock();
	
	// Message identification
	public long m_msgId;
	public String m_msgToken;

	// Message part
	public String m_msgKeyword;
	public byte[] m_msgData;
	public boolean m_msgAsync;

	public byte[] m_msg;  // Generic messages
	
	// Reply part
	public ReplyStatus m_replyStatus;
	public String m_replyStatusInfo;
	
	public byte[] m_replyData;
	
	public enum ReplyStatus {
		ReplySuccess(0),
		ReplyInvalidMsg(1),
		ReplyKeywordNotHandled(2),
		ReplyInvalidToken(3),
		ReplyNeedTokenForAsync(4),
		ReplyMsgFailed(5),
		ReplyTimeout(6),
		ReplyMsgNotSent(7),
		ReplyUnknownError(8);
		
		private int m_value;
		
		private ReplyStatus(int value) {
			m_value = value; 
		}
		
		public int getValue() {
			return m_value;
		}
		
		/**
		 * Numbers with no matching constant map to ReplyUnknownError, never null.
		 */
		public static ReplyStatus getReplyStatus(int value) {
			for (ReplyStatus status : values()) {
				if (status.getValue() == value) return status;
			}
			return ReplyUnknownError;
		}
	}

	/**
	 * Generate new identification number to track messages.
	 * @return Identification number.
	 */
	private long getNewId() {
		// The lock makes the read-increment-write atomic when several threads generate messages at
		// once.
		m_idLock.lock();
		long id = ++m_id;
		m_idLock.unlock();
		return id;
	}
	
	/**
	 * Generate message.
	 * Generated message will be placed to m_msg field.
	 * @throws Exception Message not generated.
	 */
	public void generateMsg() throws Exception {
		Msgs.Msg.Builder genericMsgBuilder = Msgs.Msg.newBuilder();
		
		byte[] data = m_msgData;
		// Every call takes a fresh id, so regenerating the same object changes its id.
		m_msgId = getNewId();

		genericMsgBuilder.setAsync(m_msgAsync);
		if (m_msgToken != null) genericMsgBuilder.setToken(m_msgToken);
		genericMsgBuilder.setId(m_msgId);
		// m_msgKeyword must be non-null, because protobuf setters reject null.
		genericMsgBuilder.setKeyword(m_msgKeyword);
		if (data != null) {
			genericMsgBuilder.setData(ByteString.copyFrom(data));
		}
		
		Msgs.Msg genericMsg = genericMsgBuilder.build();
		m_msg = genericMsg.toByteArray();
	}
	
	/**
	 * Generate reply from message.
	 * This message will be placed to m_msg field.
	 * reply data is taken from m_replyData message!
	 * @param msg Incoming message to be answered.
	 * @throws Exception Reply not generated.
	 */
	public void generateReply(NetworkMsg msg) throws Exception {
		// The reply is wrapped twice. The inner Reply carries the id of the incoming message. It
		// becomes the data of a new async Msg with keyword "reply", and that Msg gets a new id of
		// its own.
		NetworkMsg reply = generateGenericReply(msg);
		m_msgAsync = true;
		m_msgData = reply.m_msg;
		if (msg.m_msgToken != null) m_msgToken = msg.m_msgToken;  // Add back identification token if present
		m_msgKeyword = "reply";
		generateMsg();
	}
	
	/**
	 * Generate reply from message based on received message.
	 * Will generate reply based on specified m_replyData and return it as a new NetworkMsg.
	 * reply data is taken from m_replyData message!
	 * @param msg Incoming message to be answered.
	 * @return Prepared reply message.
	 * @throws Exception Reply not generated.
	 */
	private NetworkMsg generateGenericReply(NetworkMsg msg) throws Exception {
		NetworkMsg reply = new NetworkMsg();
		Msgs.Reply.Builder genericReplyMsgBuilder = Msgs.Reply.newBuilder();
		
		reply.m_msgId = msg.m_msgId;
		if (msg.m_msgToken != null) reply.m_msgToken = msg.m_msgToken;

		genericReplyMsgBuilder.setId(reply.m_msgId);
		if (m_replyData != null) genericReplyMsgBuilder.setData(ByteString.copyFrom(m_replyData));
		// m_replyStatus must be set before calling, or this line throws.
		genericReplyMsgBuilder.setStatus(Msgs.ReplyStatus.valueOf(m_replyStatus.getValue()));
		if (m_replyStatusInfo != null) genericReplyMsgBuilder.setStatusInfo(m_replyStatusInfo);
		
		Msgs.Reply genericReplyMsg = genericReplyMsgBuilder.build();
		reply.m_msg = genericReplyMsg.toByteArray();
		return reply;
	}
	
	/**
	 * Parse message from byte stream.
	 * @param data Message as byte stream.
	 * @throws Exception Message not parsed.
	 */
	public void parseMsg(byte[] data) throws Exception {
		Msgs.Msg genericMsg = Msgs.Msg.parseFrom(data);
		
		m_msgAsync = genericMsg.getAsync();
		// With no token in the message, m_msgToken keeps whatever value it already had.
		if (genericMsg.hasToken()) {
			m_msgToken = genericMsg.getToken();
		}
		m_msgId = genericMsg.getId();
		m_msgKeyword = genericMsg.getKeyword();
		
		if (genericMsg.hasData()) {
			m_msg = genericMsg.getData().toByteArray();
		} else {
			// With no data, both m_msg and m_msgData end up null.
			m_msg = null;
		}
		
		// Copy to message attributes
		m_msgData = m_msg; 
	}
	
	/**
	 * Parse reply from byte stream.
	 * @param reply Reply as byte stream.
	 * @throws Exception Reply not parsed.
	 */
	public void parseReply(byte[] reply) throws Exception {
		Msgs.Reply genericReplyMsg = Msgs.Reply.parseFrom(reply);
		parseReply(genericReplyMsg);
	}
	
	/**
	 * Parse reply from Reply protobuff.
	 * Parsed reply is in this instance of NetworkMsg.
	 * Message data are in m_msg attribute + parts in NetworkMsg.
	 * @param genericReplyMsg Reply to parse.
	 * @throws Exception Reply not parsed.
	 */
	public void parseReply(Msgs.Reply genericReplyMsg) throws Exception {
		m_msgId = genericReplyMsg.getId();
		// Status numbers this enum does not know become ReplyUnknownError.
		m_replyStatus = ReplyStatus.getReplyStatus(genericReplyMsg.getStatus().getNumber());
		if (genericReplyMsg.hasStatusInfo()) {
			m_replyStatusInfo = genericReplyMsg.getStatusInfo();
		} else {
			// Missing status info becomes "" rather than null, so callers can use it without a
			// null check.
			m_replyStatusInfo = "";
		}
		if (genericReplyMsg.hasData()) {
			m_msg = genericReplyMsg.getData().toByteArray();
		} else {
			m_msg = null;
		}

		// Copy to reply attributes
		m_replyData = m_msg;
	}
}
