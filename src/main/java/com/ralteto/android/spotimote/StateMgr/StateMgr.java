/*
 * Keeps a lock-guarded snapshot of the remote player's state (volume, shuffle and repeat, play
 * state, current track, position and cover). The snapshot is filled from "globalState" and
 * "trackPos" messages that arrive through the network layer, and the UI reads it through the
 * getters. When a global-state message brings a new track, the handler resets the position, clears
 * the cover and asks the cover manager for a new one; the cover callback keeps the result only if
 * it still matches the current track. User actions are passed to the application's async callback,
 * which then sends a bare keyword or a starred message over the network layer. Connection events
 * subscribe to notifications or reset the snapshot, and preferences drive the notification and
 * display flags; setCoverMgr must be called before the first track change.
 */
package com.ralteto.android.spotimote.StateMgr;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.graphics.Bitmap;

import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.PreferencesHandler;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StateMgr implements PreferencesHandler.PreferenceClient,
		NetworkLayer.NetworkLayerInterface {

	/**
	 * Guards the player-state fields, and each getter copies one field under it. It must be
	 * reentrant because the global-state handler calls generateNotification and isPlaying while
	 * already holding it, and both of those lock again.
	 */
	private Lock							m_stateLock;

	private int								m_volumeLevel;
	/**
	 * Set to -1 when a global-state reply carries no computer volume level, and to 0 initially and
	 * after a disconnect.
	 */
	private int								m_computerLevel;
	private boolean							m_shuffleActive;
	private boolean							m_repeatActive;
	private boolean							m_isPlaying;
	private boolean							m_spotifyLaunched;

	private String							m_currentTrack;
	private String							m_currentArtist;
	private String							m_currentTrackUri;
	private boolean							m_currentTrackStarred;

	private int								m_trackPos;
	private boolean							m_gotTrackPos;

	private Bitmap							m_cover;

	private CoverMgr						m_coverMgr;

	/**
	 * Starts at 1 and is only stored and returned here; nothing in this class interprets it.
	 */
	private int								m_mainScreenOption;

	/**
	 * Mirrors the show-track-info preference. When true, connecting also subscribes to
	 * track-position updates.
	 */
	private boolean							m_lockTrackInfo;

	private boolean							m_notificationAllowed;
	/**
	 * Track and artist last shown in the notification; the global-state handler rebuilds the
	 * notification only when these differ from the current values.
	 */
	private String							m_notificationTrack;
	private String							m_notificationArtist;

	/**
	 * When true, the volume actions send the computer-volume keywords. It is cleared when a reply
	 * lacks a computer volume level and on disconnect.
	 */
	private boolean							m_showComputerVolumeLevel;

	private NotificationManager				m_notificationManager;

	/**
	 * Handles "globalState" pushes. It sends no reply (returns null) and notifies the UI only for
	 * a successful status.
	 */
	private PeerMsgHandler.MessageCallback	m_globalStateCallback		= new PeerMsgHandler.MessageCallback() {

																			@Override
																			public boolean requireReply() {
																				return false;
																			}

																			@Override
																			public String getKeyword() {
																				return "globalState";
																			}

																			@Override
																			public byte [] messageHandler(
																					byte [] p_msg)
																					throws Exception {
																				Spotify.GetGlobalStateReply reply = Spotify.GetGlobalStateReply
																						.parseFrom(p_msg);

																				// Any other status drops the whole message, so
																				// neither the state nor the UI changes.
																				if (reply.getStatus() == Spotify.GetGlobalStateStatus.GetGlobalStateSuccess) {
																					String previousTrack;
																					String previousArtist;

																					m_stateLock
																							.lock();

																					m_volumeLevel = reply
																							.getVolumeLevel();

																					m_shuffleActive = reply
																							.getShuffleActive();
																					m_repeatActive = reply
																							.getRepeatActive();
																					m_isPlaying = reply
																							.getIsPlaying();

																					// Older replies without this field are treated as
																					// the player being launched.
																					if (reply
																							.hasSpotifyLaunched())
																						m_spotifyLaunched = reply
																								.getSpotifyLaunched();
																					else
																						m_spotifyLaunched = true; // default

																					if (reply
																							.hasComputerVolumeLevel())
																						m_computerLevel = reply
																								.getComputerVolumeLevel();
																					else {
																						// With no computer level reported, the
																						// computer-volume display is switched off so the
																						// volume actions fall back to the player keywords;
																						// -1 marks the level as unknown.
																						m_showComputerVolumeLevel = false;
																						m_computerLevel = -1;
																					}

																					// The old values are kept so the checks below can
																					// detect a track change.
																					previousTrack = m_currentTrack;
																					previousArtist = m_currentArtist;

																					m_currentTrack = reply
																							.getCurrentTrack();
																					m_currentArtist = reply
																							.getCurrentArtist();
																					m_currentTrackUri = reply
																							.getCurrentTrackUri();

																					if (reply
																							.hasTrackStarred())
																						m_currentTrackStarred = reply
																								.getTrackStarred();
																					else
																						m_currentTrackStarred = false; // default

																					// Case-insensitive test for a new track. Previous
																					// "Song"/"Band" and new "song"/"band" count as the
																					// same track, so the cover and position stay; a new
																					// "Other" resets the position to 0, clears the cover
																					// and requests one that arrives through m_gotCover.
																					if (previousTrack == null
																							|| previousArtist == null
																							|| !previousTrack
																									.equalsIgnoreCase(m_currentTrack)
																							|| !previousArtist
																									.equalsIgnoreCase(m_currentArtist)) {
																						m_trackPos = 0;

																						m_cover = null;

																						m_coverMgr
																								.getCover(
																										m_currentArtist,
																										m_currentTrack,
																										m_currentTrackUri,
																										m_gotCover,
																										true);
																					}

																					// compareTo is case-sensitive, unlike the check
																					// above, so a case-only change rebuilds the
																					// notification without refetching the cover.
																					if (m_notificationTrack == null
																							|| m_notificationArtist == null
																							|| m_currentTrack
																									.compareTo(m_notificationTrack) != 0
																							|| m_currentArtist
																									.compareTo(m_notificationArtist) != 0)
																						generateNotification();

																					// The queue is refreshed only while playing and only
																					// when the track or artist changed; a pause or a
																					// volume change alone does not trigger it.
																					if (isPlaying()
																							&& (!m_currentTrack
																									.equalsIgnoreCase(previousTrack) || !m_currentArtist
																									.equalsIgnoreCase(previousArtist)))
																						m_application
																								.getQueueMgr()
																								.updateQueue();

																					// Released before the fragment is told, so its
																					// callback runs without the state lock held.
																					StateMgr.this.m_stateLock
																							.unlock();

																					StateFragment testMain = StateMgr.this.m_application
																							.getMain();

																					// getMain can return null when no state fragment is
																					// present; the update is then stored without telling
																					// the UI.
																					if (testMain != null) {
																						testMain.notifyGlobalStateChanged();
																					}
																				}

																				return null;
																			}
																		};

	/**
	 * Handles "trackPos" pushes, which come only after a "notifyTrackPos" subscription. Position
	 * and flag are stored together under the lock before the UI is told.
	 */
	private PeerMsgHandler.MessageCallback	m_trackPosCallback			= new PeerMsgHandler.MessageCallback() {

																			@Override
																			public boolean requireReply() {
																				return false;
																			}

																			@Override
																			public String getKeyword() {
																				return "trackPos";
																			}

																			@Override
																			public byte [] messageHandler(
																					byte [] p_msg)
																					throws Exception {
																				Spotify.GetTrackPosMsg msg = Spotify.GetTrackPosMsg
																						.parseFrom(p_msg);

																				m_stateLock
																						.lock();

																				m_trackPos = msg
																						.getTrackPos();
																				m_gotTrackPos = msg
																						.getGotTrackPos();

																				m_stateLock
																						.unlock();

																				StateFragment testMain = StateMgr.this.m_application
																						.getMain();

																				if (testMain != null) {
																					testMain.notifyTrackPosChanged();
																				}

																				return null;
																			}
																		};

	/**
	 * Receives cover results from the cover manager. A result is stored only if its artist and
	 * track still match the current ones (ignoring case), so a late cover for a track that was
	 * skipped is dropped and the UI is not notified.
	 */
	IAsynchronousCallback					m_gotCover					= new IAsynchronousCallback() {

																			@Override
																			public void callback(
																					Object p_obj) {
																				CoverMgr.RetrieveCoverInfo info = (CoverMgr.RetrieveCoverInfo) p_obj;

																				boolean wantCover = false;
																				StateMgr.this.m_stateLock
																						.lock();
																				if (StateMgr.this.m_currentArtist != null
																						&& StateMgr.this.m_currentTrack != null
																						&& info.m_artist
																								.equalsIgnoreCase(StateMgr.this.m_currentArtist)
																						&& info.m_track
																								.equalsIgnoreCase(StateMgr.this.m_currentTrack)) {
																					wantCover = true;
																					StateMgr.this.m_cover = info.m_cover;
																				}
																				StateMgr.this.m_stateLock
																						.unlock();

																				if (wantCover) {
																					StateFragment testMain = StateMgr.this.m_application
																							.getMain();

																					if (testMain != null) {
																						testMain.notifyCoverChanged();
																					}
																				}
																			}

																		};

	/**
	 * Holds the uri and wanted starred flag copied under the lock for an asynchronous setStarred send.
	 */
	class StarTrack {
		public String	m_uri;
		public boolean	m_starred;
	}

	/**
	 * Invoked by the application's async mechanism with the StarTrack copied in
	 * changeCurrentTrackStarredState.
	 */
	public IAsynchronousCallback			m_sendSetTrackStarred		= new IAsynchronousCallback() {

																			@Override
																			public void callback(
																					Object p_obj) {
																				StateMgr.this
																						.setTrackStarred((StarTrack) p_obj);
																			}
																		};

	/**
	 * Invoked by the application's async mechanism with one of the action keywords from the
	 * simpleAction methods.
	 */
	public IAsynchronousCallback			m_sendSimpleAction			= new IAsynchronousCallback() {

																			@Override
																			public void callback(
																					Object p_obj) {
																				StateMgr.this
																						.sendSimpleAction((String) p_obj);
																			}
																		};

	private Spotimote						m_application;

	/**
	 * True only when the raw gesture resource was found and loaded successfully; callers should
	 * check it before using the library.
	 */
	private boolean							m_gesturesLibraryLoaded;

	private GestureLibrary					m_gesturesLibrary;

	/**
	 * Sets the same defaults that disconnectedCallback restores, then registers for preferences,
	 * network events and both message handlers.
	 */
	public StateMgr(Spotimote p_application) {
		this.m_application = p_application;

		m_stateLock = new ReentrantLock();

		m_volumeLevel = 0;
		m_computerLevel = 0;
		m_shuffleActive = false;
		m_repeatActive = false;
		m_isPlaying = false;
		m_spotifyLaunched = false;

		m_currentTrack = "";
		m_currentArtist = "";
		m_currentTrackUri = "";
		m_currentTrackStarred = false;

		m_trackPos = 0;
		m_gotTrackPos = false;

		m_mainScreenOption = 1;
		m_lockTrackInfo = false;

		m_showComputerVolumeLevel = false;

		PreferencesHandler sharedPreferenceHandler = m_application
				.getPreferencesHandler();
		sharedPreferenceHandler.addPreferencesClient(this);

		this.m_notificationManager = (NotificationManager) m_application
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A registration failure is only printed; the object is still built but then receives no
		// network messages.
		try {
			this.m_application.getNetworkLayer().addCallbacks(this);
			this.m_application.getNetworkLayer().addMessageCallback(
					m_globalStateCallback);
			this.m_application.getNetworkLayer().addMessageCallback(
					m_trackPosCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}

		m_gesturesLibraryLoaded = false;
		m_gesturesLibrary = GestureLibraries.fromRawResource(m_application,
				R.raw.gestures);
		if (m_gesturesLibrary != null && m_gesturesLibrary.load())
			m_gesturesLibraryLoaded = true;

		m_application.getPreferencesHandler().addPreferencesClient(this);
	}

	public void setCoverMgr(CoverMgr p_coverMgr) {
		m_coverMgr = p_coverMgr;
	}

	/**
	 * Tells the fragment to redraw from the current snapshot without changing any state.
	 */
	public void forceRefresh() {
		StateFragment testMain = StateMgr.this.m_application.getMain();
		if (testMain != null) {
			testMain.notifyGlobalStateChanged();
		}
	}

	/**
	 * Requires setCoverMgr to have been called. The result comes back through m_gotCover, which
	 * keeps it only for the track that is still current.
	 */
	public void forceRetrieveCover() {
		m_stateLock.lock();

		if (m_currentArtist != null && m_currentTrack != null
				&& m_currentTrackUri != null)
			m_coverMgr.getCover(m_currentArtist, m_currentTrack,
					m_currentTrackUri, m_gotCover, true);

		m_stateLock.unlock();
	}

	/**
	 * Notifications default to allowed when the key is missing, and each call shows or cancels the
	 * notification to match. The track-info and computer-volume flags are read only on the first
	 * call; later changes go through their setters, which persist the value.
	 */
	@Override
	public void onPreference(SharedPreferences p_pref, boolean p_firstCall) {
		String keyPreference;

		this.m_notificationAllowed = p_pref
				.getBoolean(
						m_application
								.getString(R.string.preferences_allow_notifications),
						true);

		if (this.m_notificationAllowed)
			generateNotification();
		else
			cancelNotification();

		if (p_firstCall) {
			// On first use the default "allowed" value is written out, so the stored preferences
			// show it explicitly.
			if (!p_pref
					.contains(m_application
							.getString(R.string.preferences_allow_notifications))) {
				PreferencesHandler sharedPreferenceHandler = m_application
						.getPreferencesHandler();

				SharedPreferences.Editor editor = sharedPreferenceHandler
						.getPreferencesEditor();

				editor.putBoolean(
						m_application
								.getString(R.string.preferences_allow_notifications),
						true);

				editor.commit();
			}

			keyPreference = m_application
					.getString(R.string.preferences_show_track_info);
			m_lockTrackInfo = p_pref.getBoolean(keyPreference, false);

			keyPreference = m_application
					.getString(R.string.preferences_show_computer_volume_level);
			m_showComputerVolumeLevel = p_pref.getBoolean(keyPreference, false);
		}
	}

	/**
	 * On connect, subscribes to global-state pushes and, if track info is locked on, to position
	 * pushes. It then records that a connection has happened.
	 */
	@Override
	public void connectedCallback(Associate p_associate) {
		try {
			m_application.getNetworkLayer().sendMessage(
					"notifyGlobalState",
					null,
					true);

			if (this.m_lockTrackInfo)
				m_application.getNetworkLayer().sendMessage(
						"notifyTrackPos",
						null,
						true);

		} catch (Exception e) {
			e.printStackTrace();
		}

		PreferencesHandler sharedPreferenceHandler = m_application
				.getPreferencesHandler();
		SharedPreferences.Editor prefsEditor = sharedPreferenceHandler
				.getPreferencesEditor();

		// The editor may be null, in which case the flag is not persisted.
		if (prefsEditor != null) {
			prefsEditor.putBoolean(m_application
					.getString(R.string.preferences_never_connected), false);
			prefsEditor.commit();
		}
	}

	/**
	 * Restores the constructor defaults and clears the cover; the notification fields are left
	 * alone, so the notification is rebuilt when the next track arrives.
	 */
	@Override
	public void disconnectedCallback() {
		StateFragment testMain;

		this.m_stateLock.lock();

		this.m_volumeLevel = 0;
		this.m_computerLevel = 0;
		m_shuffleActive = false;
		m_repeatActive = false;
		m_isPlaying = false;
		m_spotifyLaunched = false;

		m_currentTrack = "";
		m_currentArtist = "";
		m_currentTrackUri = "";

		m_currentTrackStarred = false;

		m_cover = null;

		m_trackPos = 0;
		m_gotTrackPos = false;

		m_showComputerVolumeLevel = false;

		this.m_stateLock.unlock();

		testMain = this.m_application.getMain();
		if (testMain != null) {
			testMain.notifyGlobalStateChanged();
		}
	}

	public int getVolumeLevel() {
		int result;

		m_stateLock.lock();
		result = m_volumeLevel;
		m_stateLock.unlock();

		return result;
	}

	public boolean isSpotifyLaunched() {
		boolean result;

		m_stateLock.lock();
		result = m_spotifyLaunched;
		m_stateLock.unlock();

		return result;
	}

	public int getComputerVolumeLevel() {
		int result;

		m_stateLock.lock();
		result = m_computerLevel;
		m_stateLock.unlock();

		return result;
	}

	public int getTrackPos() {
		int result;

		m_stateLock.lock();
		result = m_trackPos;
		m_stateLock.unlock();

		return result;
	}

	public boolean gotTrackPos() {
		boolean result;

		m_stateLock.lock();
		result = m_gotTrackPos;
		m_stateLock.unlock();

		return result;
	}

	public boolean isShuffleActive() {
		boolean result;

		m_stateLock.lock();
		result = m_shuffleActive;
		m_stateLock.unlock();

		return result;
	}

	public boolean isRepeatActive() {
		boolean result;

		m_stateLock.lock();
		result = m_repeatActive;
		m_stateLock.unlock();

		return result;
	}

	public boolean isPlaying() {
		boolean result;

		m_stateLock.lock();
		result = m_isPlaying;
		m_stateLock.unlock();

		return result;
	}

	public String getCurrentTrack() {
		String result;

		m_stateLock.lock();
		result = m_currentTrack;
		m_stateLock.unlock();

		return result;
	}

	public String getCurrentTrackUri() {
		String result;

		m_stateLock.lock();
		result = m_currentTrackUri;
		m_stateLock.unlock();

		return result;
	}

	public String getCurrentArtist() {
		String result;

		m_stateLock.lock();
		result = m_currentArtist;
		m_stateLock.unlock();

		return result;
	}

	public boolean isCurrentTrackStarred() {
		boolean result;

		m_stateLock.lock();
		result = m_currentTrackStarred;
		m_stateLock.unlock();

		return result;
	}

	/**
	 * Case-insensitive match against the current track. A null argument gives false, since
	 * equalsIgnoreCase(null) returns false.
	 */
	public boolean isCurrentTrack(String p_artist, String p_track) {
		boolean result = false;

		m_stateLock.lock();
		if (m_currentArtist != null && m_currentTrack != null
				&& m_currentArtist.equalsIgnoreCase(p_artist)
				&& m_currentTrack.equalsIgnoreCase(p_track))
			result = true;
		m_stateLock.unlock();

		return result;
	}

	public Bitmap getCover() {
		Bitmap result;

		m_stateLock.lock();
		result = m_cover;
		m_stateLock.unlock();

		return result;
	}

	/**
	 * The gesture, track-info, screen-option and computer-volume accessors below read their fields
	 * without taking the state lock.
	 */
	public GestureLibrary getGestureLibrary() {
		return m_gesturesLibrary;
	}

	public boolean gestureLibraryLoaded() {
		return m_gesturesLibraryLoaded;
	}

	public boolean lockTrackInfo() {
		return m_lockTrackInfo;
	}

	public int getMainScreenOption() {
		return m_mainScreenOption;
	}

	public void setMainScreenOption(int p_option) {
		m_mainScreenOption = p_option;
	}

	public boolean showComputerVolumeLevel() {
		return m_showComputerVolumeLevel;
	}

	/**
	 * Copies the uri and the wanted starred flag (the current one negated) under the lock. The
	 * network send then runs through the application's async callback with this copy.
	 */
	public void changeCurrentTrackStarredState() {
		// The flag is negated under the lock, so a starred track produces a request to unstar it
		// and an unstarred track a request to star it.
		StarTrack track = new StarTrack();

		m_stateLock.lock();
		track.m_uri = m_currentTrackUri;
		track.m_starred = !m_currentTrackStarred;
		m_stateLock.unlock();

		m_application.callAsyncCallback(m_sendSetTrackStarred, track);
	}

	/**
	 * Updates the field at once and persists it, so the next first call of onPreference reads the
	 * same value back.
	 */
	public void setShowComputerVolumeLevel(boolean p_show) {
		SharedPreferences.Editor prefsEditor;

		m_showComputerVolumeLevel = p_show;

		PreferencesHandler sharedPreferenceHandler = m_application
				.getPreferencesHandler();
		prefsEditor = sharedPreferenceHandler.getPreferencesEditor();

		if (prefsEditor != null) {
			prefsEditor
					.putBoolean(
							m_application
									.getString(R.string.preferences_show_computer_volume_level),
							p_show);
			prefsEditor.commit();
		}
	}

	public void setLockTrackInfo(boolean p_lock) {
		SharedPreferences.Editor prefsEditor;

		m_lockTrackInfo = p_lock;

		PreferencesHandler sharedPreferenceHandler = m_application
				.getPreferencesHandler();
		prefsEditor = sharedPreferenceHandler.getPreferencesEditor();

		if (prefsEditor != null) {
			prefsEditor.putBoolean(
					m_application
							.getString(R.string.preferences_show_track_info),
					p_lock);
			prefsEditor.commit();
		}
	}

	/**
	 * Builds the setStarred protobuf from the copied uri and flag. A send failure is only printed,
	 * and the local starred flag changes only when a later global-state reply reports it.
	 */
	private void setTrackStarred(StarTrack p_track) {
		Spotify.SetStarredMsg.Builder setStarredMsgBuilder = Spotify.SetStarredMsg.newBuilder();

		setStarredMsgBuilder.setUri(p_track.m_uri);
		setStarredMsgBuilder.setStarred(p_track.m_starred);

		try {
			m_application.getNetworkLayer().sendMessage(
					"setStarred",
					setStarredMsgBuilder.build().toByteArray(),
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With the computer volume shown, "pcVolumeUp" is sent instead of "volumeUp"; volume down
	 * follows the same rule.
	 */
	public void simpleActionVolumeUp() {
		if (m_showComputerVolumeLevel)
			m_application.callAsyncCallback(m_sendSimpleAction, "pcVolumeUp");
		else
			m_application.callAsyncCallback(m_sendSimpleAction, "volumeUp");
	}

	public void simpleActionVolumeDown() {
		if (m_showComputerVolumeLevel)
			m_application.callAsyncCallback(m_sendSimpleAction, "pcVolumeDown");
		else
			m_application.callAsyncCallback(m_sendSimpleAction, "volumeDown");
	}

	public void simpleActionPreviousTrack() {
		m_application.callAsyncCallback(m_sendSimpleAction, "actionPrev");
	}

	public void simpleActionNextTrack() {
		m_application.callAsyncCallback(m_sendSimpleAction, "actionNext");
	}

	public void simpleActionRepeat() {
		m_application.callAsyncCallback(m_sendSimpleAction, "actionRepeat");
	}

	public void simpleActionShuffle() {
		m_application.callAsyncCallback(m_sendSimpleAction, "actionShuffle");
	}

	public void simpleActionPlayPause() {
		m_application.callAsyncCallback(m_sendSimpleAction, "actionPlayPause");
	}

	public void launchSpotify() {
		m_application.callAsyncCallback(m_sendSimpleAction, "launchSpotify");
	}

	/**
	 * Sends the keyword with no payload; the network layer's exceptions are caught and printed.
	 */
	private void sendSimpleAction(String p_message) {
		try {
			m_application.getNetworkLayer().sendMessage(p_message, null, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unsubscribes only from global-state pushes and, unlike the track-position methods, does not
	 * check the connection first.
	 */
	public void stopStateNotifications() {
		try {
			m_application.getNetworkLayer().sendMessage(
					"stopNotifyGlobalState",
					null,
					true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only while connected; when disconnected nothing is queued, although a later connect
	 * subscribes again if track info is locked on.
	 */
	public void startTrackPosNotification() {
		if (m_application.getNetworkLayer().isConnected())
			try {
				m_application.getNetworkLayer().sendMessage(
						"notifyTrackPos",
						null,
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public void stopTrackPosNotification() {
		if (m_application.getNetworkLayer().isConnected())
			try {
				m_application.getNetworkLayer().sendMessage(
						"stopNotifyTrackPos",
						null,
						true);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * Reads track and artist through the locking getters. The ticker is "artist - track" when
	 * either one is non-empty, so artist "" and track "Intro" give " - Intro", while both empty
	 * give an empty ticker.
	 */
	public void generateNotification() {
		if (this.m_notificationAllowed == false) {
			cancelNotification();
			return;
		}

		String track;
		String artist;

		track = getCurrentTrack();
		artist = getCurrentArtist();

		Notification notification;

		if (track != null && artist != null
				&& (artist.length() != 0 || track.length() != 0)) {
			notification = new Notification(R.drawable.notification,
					artist + " - " + track, System.currentTimeMillis());
		} else {
			notification = new Notification(R.drawable.notification, "",
					System.currentTimeMillis());
		}

		Intent actionActivity = new Intent(m_application, ActivityState.class);

		// FLAG_UPDATE_CURRENT reuses a single pending intent that opens ActivityState instead of
		// piling up new ones.
		PendingIntent intent = PendingIntent.getActivity(m_application, 0,
				actionActivity, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.setLatestEventInfo(m_application, track, artist, intent);

		// Recorded so the global-state handler can skip rebuilding the notification while the
		// track stays the same.
		m_notificationArtist = artist;
		m_notificationTrack = track;

		// The fixed id is shared with cancelNotification, so each call replaces the same
		// notification and cancel removes it.
		m_notificationManager.notify(18111982, notification);
	}

	public void cancelNotification() {
		m_notificationManager.cancel(18111982);
	}
}
