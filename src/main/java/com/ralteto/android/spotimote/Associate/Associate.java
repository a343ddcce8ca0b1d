/*
 * Plain holder for one paired server: name, address and port, an id, a unique id string, key and
 * IV bytes, and flags for auto-connect, default, track info and connecting when unavailable. Only
 * the id is set in the constructor, to 0, so every other field starts null, false or 0 until set.
 */
package com.ralteto.android.spotimote.Associate;

public class Associate {
	private String m_address;
	private boolean m_autoConnect;
	private byte m_encryptionKey[];
	private byte m_iv[];
	private long m_id;
	private String m_name;
	private String m_associateUniqueId;
	private boolean m_defaultAssociate;
	private int m_port;
	private boolean m_trackInfo;
	private boolean m_connectWhenUnavailable;

	public Associate() {
		m_id = 0;
	}

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public String getAssociateUniqueId() {
		return m_associateUniqueId;
	}

	public void setAssociateUniqueId(String associateUniqueId) {
		this.m_associateUniqueId = associateUniqueId;
	}

	public byte[] getEncryptionKey() {
		return m_encryptionKey;
	}

	/**
	 * The array is stored by reference, as is the IV below, so later changes to the caller's array
	 * show through here.
	 */
	public void setEncryptionKey(byte[] encryptionKey) {
		this.m_encryptionKey = encryptionKey;
	}

	public byte[] getIv() {
		return m_iv;
	}

	public void setIv(byte[] iv) {
		this.m_iv = iv;
	}

	public String getAddress() {
		return m_address;
	}

	public void setAddress(String address) {
		this.m_address = address;
	}

	public int getPort() {
		return m_port;
	}

	public void setPort(int port) {
		this.m_port = port;
	}

	public boolean getDefaultAssociate() {
		return m_defaultAssociate;
	}

	/**
	 * AssociateFragment sets this from the manager's default id when it rebuilds the list, and the
	 * adapter reads it to colour rows.
	 */
	public void setDefaultAssociate(boolean defaultAssociate) {
		this.m_defaultAssociate = defaultAssociate;
	}

	public boolean getAutoConnect() {
		return m_autoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.m_autoConnect = autoConnect;
	}

	public boolean getTrackInfo() {
		return m_trackInfo;
	}

	public void setTrackInfo(boolean trackInfo) {
		m_trackInfo = trackInfo;
	}

	public boolean getConnectWhenUnavailable() {
		return m_connectWhenUnavailable;
	}

	public void setConnectWhenUnavailable(boolean connectWhenUnavailable) {
		m_connectWhenUnavailable = connectWhenUnavailable;
	}

	public String toString() {
		return m_name;
	}

	/**
	 * Orders by name with String.compareTo, which is case-sensitive and throws
	 * NullPointerException when this name is null.
	 */
	public int compareTo(Associate another) {
		return m_name.compareTo(another.m_name);
	}
}
