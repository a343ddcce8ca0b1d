/*
 * Passes SharedPreferences changes on to clients held by weak references. The first
 * setSharedPreferences call stores the preferences, registers a change listener and notifies every
 * live client with firstCallFlag true. Later changes notify them with false. A client added after
 * that first pass gets an immediate call with true, and clients whose referents were collected are
 * dropped during notification.
 */
package com.ralteto.networkcore;

import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PreferencesHandler {

	public interface PreferenceClient {
		public abstract void onPreference(SharedPreferences sharedPreferences, boolean firstCallFlag);
	}
	
	ArrayList< WeakReference< PreferenceClient > >		m_preferencesClients;
	Lock												m_preferencesClientsLock;
	SharedPreferences									m_sharedPreferences;
	boolean												m_firstCalled;
	Lock												m_firstCalledSync;
	
	public PreferencesHandler() {
		m_preferencesClients = new ArrayList< WeakReference< PreferenceClient > >();
		m_preferencesClientsLock = new ReentrantLock();
		m_sharedPreferences = null;
		m_firstCalled = false;
		m_firstCalledSync = new ReentrantLock();
	}
	
	/**
	 * SharedPreferences holds its change listeners weakly, so this field keeps the listener alive
	 * for as long as the handler lives.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener 	m_sharedPreferencesChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			callPreferencesClients(false);
		}
	};
	
	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		// Once preferences are stored, later calls do nothing.
		if (m_sharedPreferences == null) {
			m_sharedPreferences = sharedPreferences;
			m_sharedPreferences.registerOnSharedPreferenceChangeListener(m_sharedPreferencesChangeListener);
			// Holding this lock across the first pass and the flag update makes a concurrent
			// addPreferencesClient wait until both are finished before it reads m_firstCalled.
			m_firstCalledSync.lock();
			callPreferencesClients(true);
			m_firstCalled = true;
			m_firstCalledSync.unlock();
		}
	}
	
	public SharedPreferences.Editor getPreferencesEditor() {
		return ((m_sharedPreferences == null) ? null : m_sharedPreferences.edit());
	}
	
	public void addPreferencesClient(PreferenceClient preferenceClient) {
		m_preferencesClientsLock.lock();
		m_preferencesClients.add(new WeakReference< PreferenceClient >(preferenceClient));
		m_preferencesClientsLock.unlock();
		m_firstCalledSync.lock();
		if (m_firstCalled) {
			preferenceClient.onPreference(m_sharedPreferences, true);
		}
		m_firstCalledSync.unlock();
	}
	
	public void removePreferencesClient(PreferenceClient preferenceClient) {
		m_preferencesClientsLock.lock();
		for (int i = 0; i < m_preferencesClients.size(); ++i) {
			// Matches by identity and removes at most one entry, the first one that refers to this
			// client.
			if (m_preferencesClients.get(i).get() == preferenceClient) {
				m_preferencesClients.remove(i);
				break;
			}
		}
		m_preferencesClientsLock.unlock();
	}
	
	private void callPreferencesClients(boolean firstCall) {
		m_preferencesClientsLock.lock();
		for (int i = 0; i < m_preferencesClients.size(); ++i) {
			WeakReference< PreferenceClient > weakReferencePreferenceClient = m_preferencesClients.get(i);
			PreferenceClient preferenceClient = weakReferencePreferenceClient.get();
			if (preferenceClient != null) {
				preferenceClient.onPreference(m_sharedPreferences, firstCall);
			}
			else {
				// Stepping i back keeps the next entry, which has shifted into slot i, from being
				// skipped.
				m_preferencesClients.remove(i);
				--i;
			}
		}
		m_preferencesClientsLock.unlock();
	}
}
