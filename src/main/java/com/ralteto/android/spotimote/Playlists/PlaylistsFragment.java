/*
 * Browses the playlist tree held by PlaylistsMgr: folders, playlists and their tracks become
 * PlaylistEntry rows in the manager's shared adapter. Tapping a folder or playlist row moves the
 * manager's History into it; tapping a track or long-pressing a row opens a popup menu to play,
 * queue or inspect the entry. refreshPlaylist is the single redraw path; it rebuilds the adapter
 * only when the manager's current History differs from m_lastHistory, and it loads sort settings
 * before filling so new rows are sorted at once. Play, queue and credential actions go through the
 * application's asynchronous callback, which builds a protobuf message and sends it over the
 * network layer. Between onStart and onStop the fragment is registered with the manager, and
 * updateNotification lets any thread request a redraw on the UI thread.
 */
package com.ralteto.android.spotimote.Playlists;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Lookup.ActivityInfoAlbum;
import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Playlist;
import com.ralteto.android.spotimote.Playlists.PlaylistEntry.PlaylistEntryType;
import com.ralteto.android.spotimote.Playlists.PlaylistsMgr.History;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.SortType;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.android.spotimote.Track;

public class PlaylistsFragment extends Fragment {
	private PlaylistsMgr m_playlistsMgr;
	private Spotimote m_application;
	private PopupMenu m_playlistMenu;
	private PopupMenu m_toolsMenu;
	private PopupMenu m_sortMenu;
	/**
	 * Entry and adapter row saved by taps on non-folder, non-playlist rows and by every long
	 * press; mEntryActionListener acts on these when a menu item is chosen.
	 */
	private PlaylistEntry m_playlistEntry;
	private int m_position;
	private ListView m_list;
	private TextView m_playlistEntryTextView;
	private TextView m_sortTypeTextView;
	/**
	 * History on screen when onStop ran; refreshPlaylist skips the rebuild when the current
	 * History is this same object. It is cleared to null in onStart and by the refresh button, so
	 * the next refresh always rebuilds.
	 */
	private History m_lastHistory;
	/**
	 * Sort settings of the list on screen, replaced on each rebuild and changed in place by the
	 * sort menu.
	 */
	private PlaylistSettings m_playlistSettings;
	/**
	 * Worker thread owned by this fragment, started in onCreate and joined in onDestroy;
	 * callAsyncCallback posts to it.
	 */
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	private ActivityActionBar m_activity;
	private View m_view;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both casts throw ClassCastException if the host activity is not an ActivityActionBar or
		// its application is not Spotimote.
		m_activity = (ActivityActionBar) activity;
		m_application = (Spotimote)activity.getApplication();
		m_playlistsMgr = m_application.getPlaylistsMgr();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_view = inflater.inflate(R.layout.playlists_fragment, container, false);
		m_list = (ListView)m_view.findViewById(R.id.listViewPlaylists);
		m_playlistEntryTextView = (TextView)m_view.findViewById(R.id.textViewPlaylistEntry);
		m_sortTypeTextView = (TextView)m_view.findViewById(R.id.textViewPlaylistSorting);

		// Both helpers look up views, so m_view must be inflated first.
		initializeButtons();
		initializeListInteractions(m_list);

		// Only a connected session whose user is not premium prompts for account credentials, and
		// it does so each time the view is created.
		if(m_application.getNetworkLayer().isConnected() && ( m_application.getIdentityMgr().isPremiumUser() == false ))
		{
			// Allow the user to input user credentials
			enterUserCredentials();
		}
        return m_view;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		// Waits for the worker to be running before any message can be posted to it.
		m_asynchronousCallbackThread.waitThreadStart();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Registers with the manager so it can push updates to this fragment while started, and
		// gives back the play buttons' click listener that onStop detached.
		m_playlistsMgr.setActivity(this);
		m_playlistsMgr.getPlaylistsAdapter().setOnClickListener(m_playlistEntryButtonClickListener);
		refreshPlaylist();
		// Only this refresh may skip the rebuild (see onStop), so what the manager pushes later is
		// drawn.
		m_lastHistory = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Colors are applied on every resume, so a background color changed while paused shows up.
		m_view.findViewById(R.id.browseLayout).setBackgroundColor(m_application.getBackgroundColor());
		m_view.findViewById(R.id.sortLayout).setBackgroundColor(m_application.getBackgroundColor());
	}

	@Override
	public void onStop() {
		super.onStop();

		// The adapter belongs to PlaylistsMgr and outlives this fragment, so its click listener is
		// detached here, and set again in onStart.
		m_playlistsMgr.getPlaylistsAdapter().setOnClickListener(null);
		m_playlistsMgr.unsetActivity(this);

		// Records the History on screen; onStop runs on the UI thread, so runOnUiThread executes
		// this at once.
		refreshingDone();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops the worker and waits for it to end; an interrupt during the wait is printed and
		// the wait abandoned.
		m_asynchronousCallbackThread.stopThread();
		try {
			m_asynchronousCallbackThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queues the callback with its argument on this fragment's worker thread; a posting failure is
	 * printed and the call dropped.
	 */
	public void callAsyncCallback(IAsynchronousCallback asynchronousCallback, Object object) {
		try {
			m_asynchronousCallbackThread.postMessage(asynchronousCallback, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showSortBar(View view) {
		// All three menus are built together, so one null check per menu is enough.
		if (m_sortMenu == null) preparePopupMenus();	
		m_sortMenu.show(view, m_activity.getContentView());
	}

	public void showToolsBar(View view) {
		if (m_toolsMenu == null) preparePopupMenus();	
		m_toolsMenu.show(view, m_activity.getContentView());
	}

	/**
	 * Steps the manager back one History. Returns false when no History is left, which leaves the
	 * back press to the activity; otherwise it redraws and returns true.
	 */
	public boolean back() {
		m_playlistsMgr.getPreviousHistory();
		History currentHistory = m_playlistsMgr.getCurrentHistory();
		boolean backPressedConsumed = true;
	
		if (currentHistory == null) {
			backPressedConsumed = false;
		} else {
			refreshPlaylist();
		}
	
		return backPressedConsumed;
	}
	
	/**
	 * Menu item ids come from integer resources, and the listeners compare the clicked id against
	 * the same resources. action_info appears in both the entry and the tools menu, but each menu
	 * has its own listener, so the ids do not clash.
	 */
	private void preparePopupMenus() {
		m_playlistMenu = new PopupMenu(m_activity);
		m_playlistMenu.addMenuItem(getResources().getInteger(R.integer.action_play), getString(R.string.play), R.drawable.action_play);
		m_playlistMenu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.gd_info), R.drawable.action_info);
		m_playlistMenu.addMenuItem(getResources().getInteger(R.integer.action_queue), getString(R.string.queue), R.drawable.queue_top);
		
		m_playlistMenu.setOnItemClickListener(mEntryActionListener);
		
		m_sortMenu  = new PopupMenu(m_activity);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_original_order), getString(R.string.original_order), R.drawable.none);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_title), getString(R.string.sort_by_title), R.drawable.track);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_artist), getString(R.string.sort_by_artist), R.drawable.artist);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_album), getString(R.string.sort_by_album), R.drawable.album);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_length), getString(R.string.sort_by_length), R.drawable.length);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_creator), getString(R.string.sort_by_creator), R.drawable.creator);
		m_sortMenu.addMenuItem(getResources().getInteger(R.integer.action_sort_by_add_time), getString(R.string.sort_by_add_time), R.drawable.create_time);
		
		m_sortMenu.setOnItemClickListener(mSortActionListener);
		
		m_toolsMenu = new PopupMenu(m_activity);
		m_toolsMenu.addMenuItem(getResources().getInteger(R.integer.action_artist), getString(R.string.set_user_info), R.drawable.artist);
		m_toolsMenu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.spotify_info), R.drawable.action_info);

		m_toolsMenu.setOnItemClickListener(mToolsActionListener);
	}
	
	/**
	 * Carries the dialog's input through m_application.callAsyncCallback to
	 * m_setUserCredentialsCallback.
	 */
	private class UserCredentials {
		public String username;
		public String password;
	};
	
	/**
	 * Opens an info activity only for Track entries, chosen by URI prefix: spotify:track,
	 * spotify:artist or spotify:album opens the matching activity. Any other prefix, or a
	 * non-Track entry, opens nothing. Name and URI travel as extras keyed by string resources.
	 */
	private void showPlaylistDetails(PlaylistEntry playlistEntry) {
		if (playlistEntry.getType() == PlaylistEntryType.Track) {
			Intent intent = new Intent();
		
			intent.putExtra(getString(R.string.extra_favorite_name), playlistEntry.getName());
			intent.putExtra(getString(R.string.extra_favorite_uri), playlistEntry.getURI());
					
			if (playlistEntry.getURI().startsWith("spotify:track")) {
				intent.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
			} else if (playlistEntry.getURI().startsWith("spotify:artist")) {
				intent.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
			} else if (playlistEntry.getURI().startsWith("spotify:album")) {
				intent.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
			} else {
				// do nothing
				return;
			}
			startActivity(intent);
		}
	}
	
	/**
	 * Queues a Track by its own URI, or a Playlist as the newline-separated URIs of its tracks;
	 * all other types are ignored.
	 */
	private void queuePlaylist(PlaylistEntry playlistEntry) {
		if ((playlistEntry.getType() != PlaylistEntryType.Track) &&
			(playlistEntry.getType() != PlaylistEntryType.Playlist)) return;
		
		String tracks;
		
		if (playlistEntry.getType() == PlaylistEntryType.Playlist) {
			tracks = generateTracksString(playlistEntry.getPlaylist());
		} else {
			tracks = playlistEntry.getURI();
		}
			
		// generateTracksString returns the playlist URI itself when tracks are not loaded yet, so
		// equality means the track list is unknown. The user is then asked whether to queue the
		// playlist URI instead.
		if ((tracks.equals(playlistEntry.getURI()) == true) && (playlistEntry.getType() == PlaylistEntryType.Playlist)) {
			final AlertDialog alertDialog;
			
			alertDialog = new AlertDialog.Builder(m_activity).create();
			alertDialog.setTitle(R.string.queue_playlist);
			
			String msg = getString(R.string.playlist_tracks_not_available);
			alertDialog.setMessage(msg);
			
			alertDialog.setIcon(R.drawable.icon);

			// Final copy so the anonymous listener can capture it.
			final String uriToQueue = tracks;
			alertDialog.setButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					m_application.callAsyncCallback(m_queueUriAction, uriToQueue);
				}
			});

			alertDialog.setButton2(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
				}
			});
			alertDialog.show();
		} else {
			// Example: a loaded playlist with tracks t1 and t2 sends t1, newline, t2, newline,
			// without asking.
			m_application.callAsyncCallback(m_queueUriAction, tracks);
		}
	}
	
	/**
	 * Arguments for playUriAction: the URI to play, a row position, and for a track the track's
	 * own URI as target.
	 */
	private class PlayUriData {
		public String uri;
		public int pos;
		public String targetUri;
	};
	
	/**
	 * A Playlist entry, or any entry without a parent playlist, plays its own URI from position 0.
	 * A track plays its parent playlist with the track as target, and its row is sent as an offset
	 * from the end when it lies past the middle.
	 */
	private void playEntry(PlaylistEntry playlistEntry, int position) {
		PlayUriData playUriData = new PlayUriData();
		Playlist playlist = playlistEntry.getPlaylist();
		
		if ((playlist == null) || (playlistEntry.getType() == PlaylistEntryType.Playlist)) {
			playUriData.uri = playlistEntry.getURI();
			playUriData.pos = 0;
		} else {			
			playUriData.uri  = playlist.getURI();
			int pos = position;
			
			// Example with 10 rows: row 7 exceeds 10/2 = 5 and becomes 7 - 10 = -3, while row 5 is
			// not greater than 5 and stays 5. With 9 rows integer division puts the midpoint at 4.
			if (pos > m_playlistsMgr.getPlaylistsAdapter().getCount() / 2) pos -= m_playlistsMgr.getPlaylistsAdapter().getCount();
			playUriData.targetUri = playlistEntry.getURI();
			playUriData.pos = pos;
		}
		
		m_application.callAsyncCallback(m_playUriAction, playUriData);
	}
	
	/**
	 * Taps on folder and playlist rows navigate. Taps on other rows, and long presses on any row,
	 * open the entry menu for Track or Playlist entries.
	 */
	private void initializeListInteractions(final ListView list) {
		m_playlistsMgr.getPlaylistsAdapter().setOnClickListener(m_playlistEntryButtonClickListener);
		
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PlaylistEntry playlistEntry = m_playlistsMgr.getPlaylistsAdapter().getItem(position);

				if ((playlistEntry.getType() == PlaylistEntryType.Folder) || (playlistEntry.getType() == PlaylistEntryType.Playlist)) {
					// Saving the selected URI and row in the History being left lets
					// refreshPlaylist scroll back to that row when the user returns.
					if (m_playlistsMgr.getCurrentHistory() != null) {
						m_playlistsMgr.getCurrentHistory().setSelectedPlaylist(playlistEntry.getURI());
						m_playlistsMgr.getCurrentHistory().setPosition(position);
					}
					
					// Pushes a new History for the child, opened at row 0.
					m_playlistsMgr.setCurrentHistory(playlistEntry.getPlaylist(), 0);
					refreshPlaylist();
				} else {
					view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						
					m_playlistEntry = m_playlistsMgr.getPlaylistsAdapter().getItem(position);
					m_position = position;

					// Playlist rows were handled by the branch above, so here only Track rows open
					// the menu.
					if ((m_playlistEntry.getType() == PlaylistEntryType.Track) || (m_playlistEntry.getType() == PlaylistEntryType.Playlist)) {
						if (m_playlistMenu == null) preparePopupMenus();
					
						m_playlistMenu.show(view, m_activity.getContentView());
					}
				}
			}
		});

		list.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				m_playlistEntry = m_playlistsMgr.getPlaylistsAdapter().getItem(position);
				m_position = position;
					
				// A long press is the only way to open the menu for a Playlist row, since a tap on
				// one navigates into it. Folder rows store the entry but open nothing.
				if ((m_playlistEntry.getType() == PlaylistEntryType.Track) || (m_playlistEntry.getType() == PlaylistEntryType.Playlist)) {
					if (m_playlistMenu == null) preparePopupMenus();

					m_playlistMenu.show(view, m_activity.getContentView());
				}
				
				// Returning true consumes the long click, so releasing the press does not also fire
				// the item click.
				return true;
			}
		});

		list.setFastScrollEnabled(true);
		// Lets focusable views inside rows, such as controls using
		// m_playlistEntryButtonClickListener, take focus and clicks.
		list.setItemsCanFocus(true);
	}
	
	private void initializeButtons() {
		ImageView m_homeImage = (ImageView)m_view.findViewById(R.id.imageHome);
		
		m_homeImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// The manager lock is held while the root is read and made the current History, as
				// in refreshPlaylist.
				m_playlistsMgr.lockPlaylists();
				m_playlistsMgr.setCurrentHistory(m_playlistsMgr.getPlaylistsRoot(), 0);
				m_playlistsMgr.unlockPlaylists();
				
				refreshPlaylist();
			}
		});

		ImageView m_backImage = (ImageView)m_view.findViewById(R.id.imageBack);
		
		m_backImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				// Unlike back(), this button redraws even when no History remains; refreshPlaylist
				// then falls back to the root.
				m_playlistsMgr.getPreviousHistory();
				refreshPlaylist();
			}
		});

		ImageView m_upImage = (ImageView)m_view.findViewById(R.id.imageUp);
		
		m_upImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				// Asks the manager for the parent level; the redraw shows whatever History is
				// current afterwards.
				m_playlistsMgr.getParentPlaylist();
				refreshPlaylist();
			}
		});
		
		ImageView m_refreshImage = (ImageView)m_view.findViewById(R.id.imageRefresh);

		m_refreshImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
				// Clearing m_lastHistory forces the next refreshPlaylist to rebuild. A named
				// non-folder playlist reloads its tracks; otherwise the whole playlist list is
				// reloaded. Nothing is redrawn here.
				m_lastHistory = null;
				History currentHistory = m_playlistsMgr.getCurrentHistory();
				if ((currentHistory != null) && 
					(currentHistory.getPlaylist() != null) && 
					(currentHistory.getPlaylist().getName() != null) && 
					(currentHistory.getPlaylist().isFolder() == false)) {
					m_playlistsMgr.retrieveTracks(m_playlistsMgr.getCurrentHistory().getPlaylist());
				} else {
					m_playlistsMgr.retrievePlaylists();
				}
			}
		});
	}

	/**
	 * Can be called from any thread; the redraw is posted to the UI thread.
	 */
	public void updateNotification() {
		m_activity.runOnUiThread(new Runnable() {
            public void run() {
            	refreshPlaylist();
            }
        });
	}

	/**
	 * Shows the account dialog, whose underlined link text opens a web page. On OK the username
	 * loses trailing spaces, the password is taken as typed, and both go to
	 * m_setUserCredentialsCallback through the application's asynchronous callback. Cancel and
	 * back only dismiss the dialog.
	 */
	private void enterUserCredentials( ) {
		final Dialog dialog = new Dialog(m_activity);

	    dialog.setContentView(R.layout.user_data);
	    dialog.setTitle(R.string.spotify_user_account);
	    dialog.setCancelable(true);

	    TextView facebookTextView = (TextView)dialog.findViewById(R.id.not_facebook_account);
	    SpannableString content = new SpannableString(getString(R.string.not_facebook_account));
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    facebookTextView.setText(content);
	    facebookTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/account/set-device-password/"));
				startActivity(myIntent);
			}
		});
	    
		Button cancelButton = (Button) dialog.findViewById(R.id.ButtonEditUserDataCancel);
		
	    cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	    
		Button okButton = (Button) dialog.findViewById(R.id.ButtonEditUserDataOk);

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserCredentials userCredentials = new UserCredentials();

				EditText editTextUserName = (EditText) dialog.findViewById(R.id.EditTextUserName);
				userCredentials.username = editTextUserName.getText().toString();
				
				EditText editTextPassword = (EditText) dialog.findViewById(R.id.EditTextPassword);
				userCredentials.password = editTextPassword.getText().toString();
				
				// Remove trailing spaces, which might be inserted by auto correction on smart phones
				while(userCredentials.username.endsWith(" ") == true) {
					// Example: abc followed by two spaces loses one space per pass and ends as
					// abc; a name of only spaces ends empty.
					userCredentials.username = userCredentials.username.substring(0, userCredentials.username.length() - 1);
				}
				
				dialog.dismiss();
				m_application.callAsyncCallback(m_setUserCredentialsCallback, userCredentials);
			}
		});

		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
			}
		});
		
	    dialog.show();
	}
	
	/**
	 * Ignores null; otherwise sends the credentials with setUserCredentials.
	 */
	IAsynchronousCallback m_setUserCredentialsCallback = new IAsynchronousCallback() {
		public void callback(Object object) {
    		if (object != null) {
    			setUserCredentials((UserCredentials)object);
    		}
		}
	};
	
	/**
	 * action_artist reopens the credentials dialog. action_info shows the identity manager's state
	 * in a toast, or an invalid-state message when that state is null or empty.
	 */
	private AdapterView.OnItemClickListener mToolsActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
			if (id == getResources().getInteger(R.integer.action_artist)) {
				enterUserCredentials();	
			} else if (id == getResources().getInteger(R.integer.action_info)) {
				String spotifyState = m_application.getIdentityMgr().getSpotifyState();
				if ((spotifyState == null) || (spotifyState.length() == 0)) {
					m_activity.showToast(m_application.getString(R.string.invalid_spotify_state));
				} else {
					m_activity.showToast(m_application.getString(R.string.spotify_state) + " " + spotifyState);
				}
			} 
		}
	};

	/**
	 * Builds a SetUserDataMsg and sends it as setUserData; a send failure is printed and not
	 * retried.
	 */
	private void setUserCredentials(UserCredentials userCredentials) {
		Spotify.SetUserDataMsg.Builder setUserDataMsg = Spotify.SetUserDataMsg.newBuilder();
				
		setUserDataMsg.setUserName(userCredentials.username);
		setUserDataMsg.setPassword(userCredentials.password);

        try {
			m_application.getNetworkLayer().sendMessage("setUserData", setUserDataMsg.build().toByteArray(), true);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Makes the root the current History when none exists. Rebuilds only when the current History
	 * differs from m_lastHistory: it clears the adapter and title, chooses sort settings, attaches
	 * the adapter, fills it and restores the saved row.
	 */
	private void refreshPlaylist() {
		History currentHistory = m_playlistsMgr.getCurrentHistory();

		if (currentHistory == null) {
			m_playlistsMgr.lockPlaylists();
			m_playlistsMgr.setCurrentHistory(m_playlistsMgr.getPlaylistsRoot(), 0);
			currentHistory = m_playlistsMgr.getCurrentHistory();
			m_playlistsMgr.unlockPlaylists();
		}
		
		if ((currentHistory != null) && (m_lastHistory != currentHistory)) {
			m_playlistsMgr.getPlaylistsAdapter().clear();
			m_playlistEntryTextView.setText("");
	
			m_playlistsMgr.lockPlaylists();
			
			if ((currentHistory.getPlaylist() != null) && (currentHistory.getPlaylist().getName() != null)) {
				// Settings must be ready before fillAdapter, because fillPlaylist sorts with them
				// and refreshSortText displays them. A playlist without stored settings gets fresh
				// ones for its URI; an unnamed or absent playlist, which is shown as the root
				// below, gets settings with an empty URI.
				m_playlistSettings = m_playlistsMgr.getPlaylistSettings(currentHistory.getPlaylist().getURI());
				if (m_playlistSettings == null) m_playlistSettings = new PlaylistSettings(currentHistory.getPlaylist().getURI());
			} else {
				m_playlistSettings = new PlaylistSettings("");
			}
			
			m_playlistsMgr.unlockPlaylists();
			
			// The manager's adapter is attached on every rebuild, so a newly inflated ListView
			// gets it too.
			m_list.setAdapter(m_playlistsMgr.getPlaylistsAdapter());
			
			m_playlistsMgr.lockPlaylists();
			
			if ((currentHistory.getPlaylist() != null) && (currentHistory.getPlaylist().getName() != null)) {
				fillAdapter(currentHistory.getPlaylist());
			} else {
				fillAdapter(m_playlistsMgr.getPlaylistsRoot());
			}

			m_playlistsMgr.unlockPlaylists();

			// The saved row is restored only if it still exists, 30 pixels from the top; for
			// example, row 12 in a list of 10 rows is skipped.
			if (currentHistory.getPosition() < m_playlistsMgr.getPlaylistsAdapter().getCount()) {
				m_list.setSelectionFromTop(currentHistory.getPosition(), 30);
			}
		}
	}

	/**
	 * A null playlist leaves the list and title empty. Folders list their children; other
	 * playlists list their tracks.
	 */
	private void fillAdapter(Playlist playlist) {
		if (playlist != null) {
			if (playlist.getName() != null) { 
				m_playlistEntryTextView.setText(playlist.getName());
			} else {
				m_playlistEntryTextView.setText("");
			}
			refreshSortText();
			

			if (playlist.isFolder()) {
				fillFolder(playlist);
			} else {
				fillPlaylist(playlist);
			}
		}
	}
	
	/**
	 * The clicked view's tag must hold its adapter row as an Integer; that row's entry is played
	 * directly, without a menu.
	 */
	OnClickListener m_playlistEntryButtonClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
        	v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        	
        	int position = (Integer)v.getTag();
        	
        	PlaylistEntry playlistEntry = m_playlistsMgr.getPlaylistsAdapter().getItem(position);
        	
        	playEntry(playlistEntry, position);
        }
    };

	/**
	 * Loaded tracks become Track entries, and then all entries are sorted with m_playlistSettings.
	 * If the tracks are not loaded, they are requested instead and the list stays empty for now.
	 */
	private void fillPlaylist(Playlist playlist) {
		if (playlist.gotTracks()) {
			List<Track> tracks = playlist.getTracks();
			for (Track track : tracks) {
				// Each entry keeps the parent playlist, so playEntry can play that playlist with
				// this track as target.
				PlaylistEntry playlistEntry = new PlaylistEntry(playlist);
					playlistEntry.setName(track.m_name);
					playlistEntry.setURI(track.m_uri);
					playlistEntry.setType(PlaylistEntryType.Track);
					playlistEntry.setAlbum(track.m_album);
					playlistEntry.setAlbumUri(track.m_albumUri);
					playlistEntry.setArtist(track.m_artist);
					playlistEntry.setArtistUri(track.m_artistUri);
					playlistEntry.setCreator(track.m_creator);
					playlistEntry.setLength(track.m_length);

					playlistEntry.setCreateTime(track.m_createTime);
					
					playlistEntry.setIndex(track.m_index);
					
					m_playlistsMgr.getPlaylistsAdapter().addItem(playlistEntry);
			}
			m_playlistsMgr.sortPlaylistEntries(m_playlistSettings);
		} else {
			m_playlistsMgr.retrieveTracks(playlist);
		}
	}
	
	/**
	 * Each child becomes one row typed Folder or Playlist, carrying its track count; folder
	 * listings are not sorted.
	 */
	private void fillFolder(Playlist playlist) {
		List<Playlist> playlists = playlist.getChildren();
			
		for (Playlist child : playlists) {			
			PlaylistEntry playlistEntry = new PlaylistEntry(child);
			playlistEntry.setName(child.getName());
			playlistEntry.setURI(child.getURI());
			playlistEntry.setTrackCount(child.getTrackCount());
			
			if (child.isFolder()) {
				playlistEntry.setType(PlaylistEntryType.Folder);
			} else {				
				playlistEntry.setType(PlaylistEntryType.Playlist);
			}
				
			m_playlistsMgr.getPlaylistsAdapter().addItem(playlistEntry);
		}
	}

	/**
	 * When tracks are not loaded, this requests them and returns the playlist URI, which
	 * queuePlaylist detects. Otherwise it appends every track URI followed by a newline; an empty
	 * loaded playlist gives an empty string.
	 */
	private String generateTracksString(Playlist playlist) {
		String tracks;
		
		if (playlist.gotTracks() == false) {
			m_playlistsMgr.retrieveTracks(playlist);
			tracks = playlist.getURI();
		} else {
			tracks = "";
			List<Track> trackList = playlist.getTracks();
			for (Track track : trackList) {
				tracks += track.m_uri;
				tracks += "\n";
			}
		}

		return tracks;
	}
	
	/**
	 * Ignores null; otherwise the string is sent by queueUriAction.
	 */
	IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback() {
		public void callback(Object object) {
    		if (object != null) {
    			queueUriAction((String)object);
    		}
		}
	};

	/**
	 * Returns without sending when the username is empty. Otherwise it sends the URI string with
	 * the user's starred URI (user abc gives spotify:user:abc:starred), then asks the queue
	 * manager to update. A send failure returns before that update.
	 */
	private void queueUriAction(String uri) {
		String username = m_application.getIdentityMgr().getUsername();
		
		if (username.length() == 0) return;
		
		String starredUri = "spotify:user:";

		starredUri += username;
		starredUri +=  ":starred";

		Spotify.QueueUriMsg.Builder queueUriMsgBuilder = Spotify.QueueUriMsg.newBuilder();
		
		queueUriMsgBuilder.setUri(uri);
		queueUriMsgBuilder.setStarredUri(starredUri);

        try {
			m_application.getNetworkLayer().sendMessage("queueUri", queueUriMsgBuilder.build().toByteArray(), true);
        } catch (Exception e) {
        	e.printStackTrace();
        	return;
        }

        m_application.getQueueMgr().updateQueue();
	}
	
	/**
	 * Ignores null; otherwise it calls launchSpotify on the activity before sending the play
	 * request.
	 */
	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback() {
		public void callback(Object object) {
    		if (object != null) {
    			m_activity.launchSpotify();
    			playUriAction((PlayUriData)object);
    		}
		}
	};

	/**
	 * Acts on m_playlistEntry and m_position saved by the last row tap or long press; it does
	 * nothing if no entry was saved.
	 */
	private AdapterView.OnItemClickListener mEntryActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
			if (m_playlistEntry != null) {
				if (id == getResources().getInteger(R.integer.action_play)) {
					playEntry(m_playlistEntry, m_position);
				} else if (id == getResources().getInteger(R.integer.action_info)) {
					showPlaylistDetails(m_playlistEntry);
				} else if (id == getResources().getInteger(R.integer.action_queue)) {
					queuePlaylist(m_playlistEntry);
				}
			}
		}
	};
	
	/**
	 * Choosing the active sort type flips the direction; choosing another type selects it
	 * ascending. Example: from title ascending, picking title gives title descending, and then
	 * picking artist gives artist ascending. A view with no playlist, or a folder, is refused with
	 * a toast.
	 */
	private AdapterView.OnItemClickListener mSortActionListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
			if (m_playlistsMgr.getCurrentHistory().getPlaylist() == null) {
				m_activity.showToast(R.string.nothing_to_sort);
			} else if (m_playlistsMgr.getCurrentHistory().getPlaylist().isFolder() == true) {
				m_activity.showToast(R.string.cant_sort_folders);
			} else {
				if (id == getResources().getInteger(R.integer.action_sort_original_order)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByNone) {
						// Same toggle as in each branch below: the current type flips direction.
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);	
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByNone);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_title)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByTitle) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByTitle);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_artist)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByArtist) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByArtist);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_album)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByAlbum) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByAlbum);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_length)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByLength) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByLength);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_creator)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByCreator) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByCreator);
						m_playlistSettings.setSortAscending(true);
					}
				} else if (id == getResources().getInteger(R.integer.action_sort_by_add_time)) {
					if (m_playlistSettings.getPlaylistSortType() == SortType.SortByCreateTime) {
						m_playlistSettings.setSortAscending(m_playlistSettings.sortAscending() ? false : true);
					} else {
						m_playlistSettings.setPlaylistSortType(SortType.SortByCreateTime);
						m_playlistSettings.setSortAscending(true);
					}
				} 
				// The settings are stored on the current History and in the manager. They are
				// removed again when they equal the default, original order ascending, so only
				// non-default settings stay stored.
				m_playlistsMgr.getCurrentHistory().setPlaylistSettings(m_playlistSettings);
				m_playlistsMgr.setPlaylistSettings(m_playlistSettings);					

				if ((m_playlistSettings.getPlaylistSortType() == SortType.SortByNone) && 
					(m_playlistSettings.sortAscending() == true)) {
					// If we have original sort order, we don't need to store the information
					m_playlistsMgr.removePlaylistSettings(m_playlistSettings);
				} else {
					m_playlistsMgr.setPlaylistSettings(m_playlistSettings);
				}			

				// Re-sorts the rows already in the adapter; no rebuild is needed.
				m_playlistsMgr.sortPlaylistEntries(m_playlistSettings);
				
				refreshSortText();
			}
		}
	};
	
	/**
	 * Builds text from the sorted_by string, the type name, a comma and the direction. The label
	 * is hidden only for original order ascending, the default; original order descending stays
	 * visible. Does nothing while m_playlistSettings is null.
	 */
	private void refreshSortText() {
		if (m_playlistSettings != null) {
			m_sortTypeTextView.setVisibility(View.VISIBLE);
			String sortString = getString(R.string.sorted_by) + " ";
			switch (m_playlistSettings.getPlaylistSortType()) {
				case SortByNone:
					sortString += getString(R.string.original_order_l);
					if (m_playlistSettings.sortAscending() == true) {
						m_sortTypeTextView.setVisibility(View.GONE);
					}
					break;
				case SortByTitle:
					sortString += getString(R.string.title);
					break;
				case SortByArtist:
					sortString += getString(R.string.artist_l);
					break;
				case SortByAlbum:
					sortString += getString(R.string.album_l);
					break;
				case SortByLength:
					sortString += getString(R.string.length);
					break;
				case SortByCreator:
					sortString += getString(R.string.creator);
					break;
				case SortByCreateTime:
					sortString += getString(R.string.create_time);
					break;
			}
			
			sortString += ", ";

			if (m_playlistSettings.sortAscending() == true) {
				sortString += getString(R.string.ascending);
			} else {
				sortString += getString(R.string.descending);
			}
			
			m_sortTypeTextView.setText(sortString);
		}
	}

	/**
	 * Records the History on screen as m_lastHistory, on the UI thread, where refreshPlaylist
	 * reads it.
	 */
	private void refreshingDone() {
        m_activity.runOnUiThread(new Runnable() {
            public void run() {
            	m_lastHistory = m_playlistsMgr.getCurrentHistory();
            }
        });
	}

	/**
	 * Builds a PlayUriMsg and sends it as playUri. The target URI is set only when present, since
	 * protobuf builder setters reject null. A send failure is only printed.
	 */
	private void playUriAction(PlayUriData playUriData) {
		Spotify.PlayUriMsg.Builder playUriMsgBuilder = Spotify.PlayUriMsg.newBuilder();
				
		playUriMsgBuilder.setUri(playUriData.uri);
		playUriMsgBuilder.setPos(playUriData.pos);
		if (playUriData.targetUri != null) {
			playUriMsgBuilder.setTargetUri(playUriData.targetUri);
		}

        try {
			m_application.getNetworkLayer().sendMessage("playUri", playUriMsgBuilder.build().toByteArray(), true);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
}
