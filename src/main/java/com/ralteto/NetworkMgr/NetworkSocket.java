/*
 * Sends serialized NetworkMsg bytes to one peer as HTTP requests through HttpRawMessages and turns
 * each response body into a parsed reply. With an encryption key, the bytes are encrypted and
 * posted to /crypt and the response is decrypted with the same key; without one, they go unchanged
 * to /clear. Sends are serialized by m_sendLock. A transport, empty-response or reply-parsing
 * failure clears m_connected and reports disconnectedCallback, while setConnected marks the link
 * up and fires postConnectCallback with a token.
 */
package com.ralteto.NetworkMgr;

import com.ralteto.NetworkMgr.exceptions.HttpEmptyReplyException;
import com.ralteto.NetworkMgr.exceptions.NoConnectionException;
import com.ralteto.NetworkMgr.tools.HttpRawMessages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;

public class NetworkSocket {
	private CryptoTools.EncryptionKey m_encryptionKey = null;
	private WeakReference<NetworkSocketCallbacks> m_callbacks;
	private boolean m_connected;
	private Peer m_peer;
	private byte[] m_bytes;
	private HttpRawMessages m_httpRawMessages;
	private Lock m_sendLock;
	
	public interface NetworkSocketCallbacks {
		public void postConnectCallback(NetworkSocket networkSocket, String token);
		public void disconnectedCallback(NetworkSocket networkSocket, Exception e);
		public void exception(Exception e);
	}

	public NetworkSocket(NetworkSocketCallbacks callbacks, Peer peer, int socketTimeout) throws Exception {
		m_callbacks = new WeakReference<NetworkSocketCallbacks>(callbacks);
		m_connected = false;
		m_peer = peer;
		// This reusable 64 KiB read buffer is only touched inside sendMessage while m_sendLock is
		// held.
		m_bytes = new byte[65536];
		m_httpRawMessages = new HttpRawMessages(m_peer.getAddress(), m_peer.getPort(), "", socketTimeout);
		// The peer's key, if any, is installed up front; setEncryptionKey can replace it, and the
		// change affects the next send.
		if (m_peer.getEncryptionKey() != null) setEncryptionKey(m_peer.getEncryptionKey());
		m_sendLock = new ReentrantLock();
	}

	public String getConnectionAddress() {
		return m_httpRawMessages.getConnectionAddress();
	}
	
	public void setEncryptionKey(CryptoTools.EncryptionKey encryptionKey) {
		m_encryptionKey = encryptionKey;
	}

	public void closeConnection() {
		m_httpRawMessages.closeConnection();
	}

	public boolean isConnected() {
		return m_httpRawMessages.isConnected();
	}
	
	public NetworkMsg sendMessage(NetworkMsg networkMsg) throws Exception {
		HttpEntity result;

		m_sendLock.lock();

		// Check before even sending
		if (m_connected == true && m_httpRawMessages.isConnected() == false) {
			m_connected = false;
			// Each failure path releases the lock before notifying the listener and throwing,
			// which keeps the lock out of callback code.
			m_sendLock.unlock();

			NetworkSocketCallbacks callbacks = m_callbacks.get();
			if (callbacks != null) callbacks.disconnectedCallback(NetworkSocket.this, null);
			throw new NoConnectionException("connection lost", m_peer);
		}

		byte[] msgBytes;
		try {
			if (m_encryptionKey != null) {
				msgBytes = CryptoTools.encrypt(networkMsg.m_msg, m_encryptionKey);
				m_httpRawMessages.updatePath("/crypt");
			} else {
				m_httpRawMessages.updatePath("/clear");
				msgBytes = networkMsg.m_msg;
			}
		} catch (Exception e) {
			// An encryption failure is rethrown unchanged, without marking the socket disconnected
			// or notifying the listener.
			m_sendLock.unlock();
			throw e;
		}

		try {
			result = m_httpRawMessages.sendRawMessage(msgBytes);
		} catch (Exception e) {
			m_connected = false;
			m_sendLock.unlock();
			
			NetworkSocketCallbacks callbacks = m_callbacks.get();
			if (callbacks != null) callbacks.disconnectedCallback(NetworkSocket.this, e);

			// Wrap exception
			throw new Exception("error while sending message (" + networkMsg.m_msgKeyword + ")", e);
		}
		
		// A null result is treated like a lost connection and is reported to the listener with no
		// cause.
		if (result == null) {
			m_connected = false;
			m_sendLock.unlock();

			NetworkSocketCallbacks callbacks = m_callbacks.get();
			if (callbacks != null) callbacks.disconnectedCallback(NetworkSocket.this, null);
			throw new HttpEmptyReplyException("reply content is null", networkMsg.m_msgKeyword, m_peer);
		}
		
		NetworkMsg networkReplyMsg = new NetworkMsg();
		try {
			byte[] replyBytes = obtainByteData(result.getContent());
			if (m_encryptionKey != null) replyBytes = CryptoTools.decrypt(replyBytes, m_encryptionKey);
			networkReplyMsg.parseReply(replyBytes);
		} catch (Exception e) {
			m_connected = false;
			m_sendLock.unlock();

			NetworkSocketCallbacks callbacks = m_callbacks.get();
			if (callbacks != null) callbacks.disconnectedCallback(NetworkSocket.this, e);
			
			// The response is still released on this failure path, after the listener has been
			// told.
			m_httpRawMessages.freeRawMessageResult(result);
			throw new Exception("error while reading reply (" + networkMsg.m_msgKeyword + ")", e);
		}

		m_httpRawMessages.freeRawMessageResult(result);

		m_sendLock.unlock();

		return networkReplyMsg;
	}

	/**
	 * Collects the whole stream into memory in chunks of up to 65536 bytes, stopping when read
	 * returns zero or -1.
	 */
	private byte[] obtainByteData(InputStream inputStream) throws IOException {
		int numRead;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);

		while ((numRead = inputStream.read(m_bytes)) > 0) {
			byteArrayOutputStream.write(m_bytes, 0, numRead);
		}

		byte[] bytes = byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		return bytes;
	}
	
	/**
	 * Only a change to connected fires a callback; passing false just clears the flag without
	 * notifying anyone.
	 */
	public void setConnected(boolean connected, String token) {
		m_connected = connected;
		if(m_connected) {
		    NetworkSocketCallbacks callbacks = m_callbacks.get();
		    if (callbacks != null) callbacks.postConnectCallback(NetworkSocket.this, token);
		}
	}
}
