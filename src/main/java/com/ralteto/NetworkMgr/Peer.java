/*
 * Holds the identity and contact data of one remote endpoint: name, address, port, id and an
 * optional encryption key, all kept as plain mutable fields.
 */
package com.ralteto.NetworkMgr;

public class Peer {
	private String m_name;
	private String m_address;
	/**
	 * The port is kept as text; NetworkSocket hands it unchanged to HttpRawMessages.
	 */
	private String m_port;
	private String m_id;
	private CryptoTools.EncryptionKey m_encryptionKey;
	
	public Peer() {
		reset();
	}
	
	public Peer(String address, String port, String id, CryptoTools.EncryptionKey encryptionKey) {
		// This form leaves the name null.
		this(null, address, port, id, encryptionKey);
	}
	
	/**
	 * Copies field references, so the copy shares the same EncryptionKey object with the source.
	 */
	public Peer(Peer peer) {
		this(peer.m_name, peer.m_address, peer.m_port, peer.m_id, peer.m_encryptionKey);
	}
	
	public Peer(String name, String address, String port, String id, CryptoTools.EncryptionKey encryptionKey) {
		setName(name);
		setAddress(address);
		setPort(port);
		setId(id);
		setEncryptionKey(encryptionKey);
	}

	/**
	 * Sets every field to null, which is also the state the no-argument constructor produces.
	 */
	public void reset() {
		setName(null);
		setAddress(null);
		setPort(null);
		setId(null);
		setEncryptionKey(null);
	}
	
	public void setName(String name) {
		m_name = name;
	}

	public void setAddress(String address) {
		m_address = address;
	}

	public void setPort(String port) {
		m_port = port;
	}
	
	public void setId(String id) {
		m_id = id;
	}

	public void setEncryptionKey(CryptoTools.EncryptionKey encryptionKey) {
		m_encryptionKey = encryptionKey;
	}

	public String getName() {
		return m_name;
	}

	public String getAddress() {
		return m_address;
	}

	public String getPort() {
		return m_port;
	}
	
	public String getId() {
		return m_id;
	}
	
	public CryptoTools.EncryptionKey getEncryptionKey() {
		return m_encryptionKey;
	}
}
