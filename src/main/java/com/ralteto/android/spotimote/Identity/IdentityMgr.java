/*
 * Keeps the user name and the premium flag and state string reported by the connected peer, with
 * one lock around all three so network callbacks and UI code read consistent values. The name
 * comes from shared preferences through onPreference and is written back by setUsername, and both
 * strip trailing spaces. On connect a notifyPremiumState request is sent, and the reply arrives
 * later as a premiumState message that stores the flag and state and then makes the state manager
 * refresh and re-fetch the cover. A disconnect resets the premium flag to false but leaves the
 * last state string in place.
 */
package com.ralteto.android.spotimote.Identity;

import android.content.SharedPreferences;

import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.PreferencesHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class IdentityMgr implements PreferencesHandler.PreferenceClient, NetworkLayer.NetworkLayerInterface {
	private Spotimote m_application;
	private String m_username;
	/**
	 * Stays null until the first premiumState message, because the constructor never sets it.
	 */
	private String m_spotifyState;
	private boolean m_premiumUser;
	/**
	 * Every read and write of the three identity fields in this class takes this lock, including
	 * the message handler below.
	 */
	private Lock m_identityLock;
	
	public IdentityMgr(Spotimote application) {
		m_application = application;
		m_identityLock = new ReentrantLock();
		m_username = "";
		m_premiumUser = false;
		// Network registration errors are only printed, so the object is still built and still
		// registers for preferences.
		try {
			m_application.getNetworkLayer().addCallbacks(this);
			m_application.getNetworkLayer().addMessageCallback(m_premiumStateCallback);
		} catch (Exception e) {e.printStackTrace();}
		
		m_application.getPreferencesHandler().addPreferencesClient(this);
	}
	
	public void onPreference(SharedPreferences prefs, boolean onCreateCall) {
		m_identityLock.lock();
		m_username = prefs.getString(m_application.getString(R.string.preferences_username), "");
		// Only plain trailing spaces are removed, so "bob  " becomes "bob" while leading spaces
		// and tabs stay.
		while (m_username.endsWith(" ")) {
			m_username = m_username.substring(0, m_username.length()-1);
		}
		m_identityLock.unlock();
	}
	public boolean isPremiumUser() {
		boolean result;
		m_identityLock.lock();
		result = m_premiumUser;
		m_identityLock.unlock();
		return result;
	}
	public String getSpotifyState() {
		String result;
		m_identityLock.lock();
		result = m_spotifyState;
		m_identityLock.unlock();
		return result;
	}
	public String getUsername() {
		String result;
		
		m_identityLock.lock();
		result = m_username;
		m_identityLock.unlock();
		return result;
	}
	public void setUsername(String username) {
		m_identityLock.lock();
		m_username = username;
		while (m_username.endsWith(" ")) {
			m_username = m_username.substring(0, m_username.length()-1);
		}
		// With no editor available, the trimmed name is kept in memory only and is not persisted.
		SharedPreferences.Editor preferenceEditor = m_application.getPreferencesHandler().getPreferencesEditor();
		if (preferenceEditor == null) {
			m_identityLock.unlock();
			return;
		}
		preferenceEditor.putString(m_application.getString(R.string.preferences_username), m_username);
		preferenceEditor.commit();
		m_identityLock.unlock();
	}
	public void connectedCallback(Associate associate) {
		try {
			// The answer does not come back from this call; it arrives asynchronously through
			// m_premiumStateCallback.
			m_application.getNetworkLayer().sendMessage("notifyPremiumState", null, true);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public void disconnectedCallback() {
		m_identityLock.lock();
		m_premiumUser = false;
		m_identityLock.unlock();
	}

	private PeerMsgHandler.MessageCallback m_premiumStateCallback =  new PeerMsgHandler.MessageCallback() {
			public String getKeyword() {
				return "premiumState";
			}
			
			public boolean requireReply() {
				return false;
			}
			
			public byte[] messageHandler(byte[] data) throws Exception {
				Spotify.GetPremiumStateReply reply = Spotify.GetPremiumStateReply.parseFrom(data);
				
				m_identityLock.lock();
				m_premiumUser = reply.getPremiumUser();
				m_spotifyState = reply.getState();
				m_identityLock.unlock();
				// The state manager is called after unlocking, so those calls never run while the
				// identity lock is held.
				m_application.getStateMgr().forceRefresh();
				m_application.getStateMgr().forceRetrieveCover();
				// No reply is sent, which matches requireReply returning false.
				return null;
			}
		};
}
