/*
 * Gives one remote target a message-level interface over a NetworkConnection. Each send builds a
 * fresh NetworkMsg stamped with the current token, serializes it, and hands it either to the
 * connection or to a given NetworkSocket. The peer registers itself as the connection's callback
 * listener and relays post-connect, disconnect and exception events to a weakly held
 * NetworkPeerCallbacks. A post-connect event also replaces the token used by later sends.
 */
package com.ralteto.NetworkMgr;

import java.lang.ref.WeakReference;

public class NetworkPeer implements NetworkConnection.NetworkConnectionCallbacks {
	NetworkConnection m_networkConnection;
	WeakReference<NetworkPeerCallbacks> m_callbacks;
	String m_token;
	public Peer m_target;
	
	NetworkPeer(NetworkPeerCallbacks callbacks, NetworkConnection networkConnection, Peer target) {
		m_networkConnection = networkConnection;
		m_target = target;
		// The listener is held weakly, so once nothing else references it, relayed events are
		// silently dropped.
		m_callbacks = new WeakReference<NetworkPeerCallbacks>(callbacks);
		m_token = networkConnection.getToken();
		m_networkConnection.addCallbacks(this);
	}
	
	public Exception getLastConnectionException() {
		return m_networkConnection.getLastConnectionException();
	}
	
	/**
	 * generateMsg assigns a new process-wide id and fills m_msg with the serialized bytes; a null
	 * content leaves the data field unset.
	 */
	public NetworkMsg generateMsg(String keyword, byte[] content, boolean async) throws Exception {
		NetworkMsg networkMsg = new NetworkMsg();
		networkMsg.m_msgAsync = async;
		networkMsg.m_msgToken = m_token;
		networkMsg.m_msgData = content;
		networkMsg.m_msgKeyword = keyword;
		networkMsg.generateMsg();
		return networkMsg;
	}
	
	public void sendMessage(String keyword, byte[] content, boolean async) throws Exception {
		m_networkConnection.sendMessage(generateMsg(keyword, content, async));
	}

	public String getConnectionAddress() {
		return m_networkConnection.getConnectionAddress();
	}
	
	public class NetworkReply {
		public byte[] reply;
		public NetworkMsg.ReplyStatus status;
		public String statusInfo;
	}
	
	/**
	 * Blocks in the connection until it yields a reply. A null from it is passed on as null;
	 * otherwise the reply payload, status and status info are copied into a NetworkReply.
	 */
	public NetworkReply sendMessageAndWait(String keyword, byte[] content, boolean async) throws Exception {
		NetworkMsg reply = m_networkConnection.sendMessageAndWait(generateMsg(keyword, content, async));

		if (reply == null) return null;
		
		NetworkReply networkReply = new NetworkReply();
		networkReply.reply = reply.m_replyData;
		networkReply.status = reply.m_replyStatus;
		networkReply.statusInfo = reply.m_replyStatusInfo;
		return networkReply;
	}

	public void sendMessage(NetworkSocket networkSocket, String keyword, byte[] content, boolean async) throws Exception {
		networkSocket.sendMessage(generateMsg(keyword, content, async));
	}

	/**
	 * Sends on the given socket instead of the connection and repackages the reply that the socket
	 * returns in the same way as the other overload.
	 */
	public NetworkReply sendMessageAndWait(NetworkSocket networkSocket, String keyword, byte[] content, boolean async) throws Exception {
		NetworkMsg reply = networkSocket.sendMessage(generateMsg(keyword, content, async));

		if (reply == null) return null;
		
		NetworkReply networkReply = new NetworkReply();
		networkReply.reply = reply.m_replyData;
		networkReply.status = reply.m_replyStatus;
		networkReply.statusInfo = reply.m_replyStatusInfo;
		return networkReply;
	}

	public interface NetworkPeerCallbacks {
		public void postConnectCallback(NetworkSocket networkSocket);
		public void disconnectedCallback(NetworkSocket networkSocket, Exception e);
		public void exception(Exception e);
	}

	/**
	 * The token is stored before relaying, so messages generated inside the listener's callback
	 * already carry the new one.
	 */
	@Override
	public void postConnectCallback(NetworkSocket networkSocket, String token) {
		m_token = token;
		NetworkPeerCallbacks callbacks = m_callbacks.get();
		if (callbacks != null) callbacks.postConnectCallback(networkSocket);
	}

	@Override
	public void disconnectedCallback(NetworkSocket networkSocket, Exception e) {
		NetworkPeerCallbacks callbacks = m_callbacks.get();
		if (callbacks != null) callbacks.disconnectedCallback(networkSocket, e);
	}

	@Override
	public void exception(Exception e) {
		NetworkPeerCallbacks callbacks = m_callbacks.get();
		if (callbacks != null) callbacks.exception(e);
	}
}
