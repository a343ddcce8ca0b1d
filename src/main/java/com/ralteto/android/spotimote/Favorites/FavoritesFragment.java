/*
 * Shows the favorites list held by the remote peer and lets the user play, queue, browse, inspect,
 * add, edit and delete entries, keeping an open add/edit dialog in step with URIs that arrive
 * later. Blocking network requests run on the application's callback queue. Their results are
 * posted to this fragment's own AsynchronousCallbackThread, then handed to the UI thread with
 * runOnUiThread before any view is touched. The list adapter belongs to FavoritesMgr and outlives
 * the fragment, which registers with the manager from onStart to onStop. The dialog's two text
 * fields are shared under m_EditDialogSync and are non-null only while a dialog is open.
 */
package com.ralteto.android.spotimote.Favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.ralteto.NetworkMgr.NetworkMsg.ReplyStatus;
import com.ralteto.NetworkMgr.NetworkPeer.NetworkReply;
import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.Favorite;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.InternalContainer.ActivityInternalContainer;
import com.ralteto.android.spotimote.Lookup.ActivityInfoAlbum;
import com.ralteto.android.spotimote.Lookup.ActivityInfoArtist;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Lookup.UriLookupMgr;
import com.ralteto.android.spotimote.Lookup.UriLookupMgr.UriLookup;
import com.ralteto.android.spotimote.Protobuf.Favorites.AddFavoriteMsg;
import com.ralteto.android.spotimote.Protobuf.Favorites.DeleteFavoriteMsg;
import com.ralteto.android.spotimote.Protobuf.Favorites.FavoriteInfo;
import com.ralteto.android.spotimote.Protobuf.Favorites.GetFavoritesReply;
import com.ralteto.android.spotimote.Protobuf.Favorites.UpdateFavoriteMsg;
import com.ralteto.android.spotimote.Protobuf.Spotify.PlayUriMsg;
import com.ralteto.android.spotimote.Protobuf.Spotify.QueueUriMsg;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Spotimote;

import greendroid.widget.LoaderActionBarItem;

public class FavoritesFragment extends Fragment
{
	// Context
	private ActivityActionBar m_activity;
	/**
	 * Application object, giving access to the network layer, the managers and the
	 * application-wide callback queue where the blocking requests run.
	 */
	private Spotimote m_application;

	// Components
	private FavoritesMgr m_favoritesMgr = null;
	private View m_view;
	/**
	 * Lock guarding m_uriEditText and m_nameEditText, which are written on dialog open and close
	 * and read when URIs and lookups arrive.
	 */
	private Object m_EditDialogSync;
	/**
	 * Non-null only while an add/edit dialog is open; newUri tests it to choose between filling
	 * the open dialog and opening a new one, and uriMetadata skips the result when it is null.
	 */
	private EditText m_uriEditText;
	private EditText m_nameEditText;

	// Information on actions
	private Favorite m_favorite;
	/**
	 * Fragment-local queue that carries results back from the application's queue; it exists only
	 * between onCreate and onDestroy.
	 */
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	
	// Refresh icon
	private LoaderActionBarItem m_refreshItem;

	// Action menu
	private PopupMenu m_favoriteMenu;
	/**
	 * Dispatches popup choices by comparing the item id with the integer resources that
	 * preparePopupMenu registered, always acting on m_favorite, the row last tapped in the list.
	 */
	private OnItemClickListener mFavoriteActionListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// m_favorite is set by the row click before the popup shows and cleared by
			// notifyClean, so a popup left open after a clean does nothing.
			if (m_favorite == null) return;

			if (id == getResources().getInteger(R.integer.action_play))
			{
				m_application.callAsyncCallback(m_playUriAction, m_favorite.getURI());
			}
			else if (id == getResources().getInteger(R.integer.action_content))
			{
				// Track URIs have no inner content to browse, so only other URIs open
				// ActivityInternalContainer, with the favorite's name as title and its URI as
				// target.
				if (m_favorite.getURI().startsWith("spotify:track"))
				{
					m_activity.showToast(R.string.unavailable_for_tracks);
				}
				else
				{
					Intent intent = new Intent();

					intent.putExtra(
							getString(R.string.extra_internal_container_title),	
							m_favorite.getName());

					intent.putExtra(
							getString(R.string.extra_internal_container_target_uri),	
							m_favorite.getURI());

					intent.putExtra(
							getString(R.string.extra_internal_container_type),	
							getString(R.string.extra_internal_container_uri));

					intent.setClass(m_activity.getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
			}
			else if (id == getResources().getInteger(R.integer.action_edit))
			{
				editFavoriteDialog(m_favorite, null, null);
			}
			else if (id == getResources().getInteger(R.integer.action_info))
			{
				infoFavorite();
			}
			else if (id == getResources().getInteger(R.integer.action_delete))
			{
				deleteFavorite();
			}
			else if (id == getResources().getInteger(R.integer.action_queue))
			{
				m_application.callAsyncCallback(m_queueUriAction, m_favorite.getURI());
			}			
		}
	};

	// Click listeners
	OnClickListener m_onItemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// The clicked view's tag must hold an Integer row position; a null or non-Integer tag
			// would throw here.
			int position = (Integer)v.getTag();
			// Plays at once without the popup; the play request itself runs on the application
			// queue.
			m_application.callAsyncCallback(m_playUriAction, m_favoritesMgr.getFavoritesAdapter().getItem(position).getURI());
		}
	};

	// Actions callbacks
	IAsynchronousCallback m_newUri = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			// Runs on the application queue and hops to this fragment's thread, then in m_newUriUi
			// to the UI thread, because newUri touches dialog views.
			callAsyncCallback(m_newUriUi, object);
		}
	};

	IAsynchronousCallback m_newUriUi = new IAsynchronousCallback()
	{
		@Override
		public void callback(final Object object)
		{
			// Run on UI thread
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					newUri((String)object);
				}
			});
		}
	};

	IAsynchronousCallback m_lookedUpCallback = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			// UriLookupMgr delivers a UriLookup here, and it follows the same two hops before
			// uriMetadata edits the name field.
			callAsyncCallback(m_uriMetadataCallback, object);
		}
	};

	IAsynchronousCallback m_uriMetadataCallback = new IAsynchronousCallback()
	{
		@Override
		public void callback(final Object object)
		{
			// Run on UI thread
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					uriMetadata((UriLookup)object);
				}
			});
		}
	};

	IAsynchronousCallback m_gotFavorites = new IAsynchronousCallback()
	{
		@Override
		public void callback(final Object object)
		{
			// Run on UI thread
			m_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// A null reply means the request failed; getFavorites still clears the list
					// and stops the loader.
					getFavorites((GetFavoritesReply)object);
				}
			});
		}
	};
	
	IAsynchronousCallback m_queueUriAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			// A null URI is ignored; otherwise Spotify is launched on the device before the queue
			// request is sent.
			if (object != null)
			{
				m_activity.launchSpotify();
				queueUriAction((String)object);
			}
		}
	};

	IAsynchronousCallback m_getFavoritesAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			// Runs the blocking getFavorites request on the application queue, which posts its
			// result to m_gotFavorites.
			getFavorites();
		}
	};

	IAsynchronousCallback m_addFavoriteAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			// The add, delete and update actions each block on the network and, on success, reload
			// the list themselves on the same thread.
			addFavorite((Favorite)object);
		}
	};

	IAsynchronousCallback m_deleteFavoriteAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			deleteFavorite((Favorite)object);
		}
	};

	IAsynchronousCallback m_updateFavoriteAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			updateFavorite((Favorite)object);
		}
	};

	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback()
	{
		@Override
		public void callback(Object object)
		{
			if (object != null)
			{
				m_activity.launchSpotify();
				playUriAction((String)object);
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////
	// Android messages management
	////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The cast requires the host activity to be an ActivityActionBar; these fields are used by
		// every later callback, so onAttach must come first.
		m_activity = (ActivityActionBar)activity;
		m_application =  ((Spotimote) activity.getApplication());
		// The adapter and the last received URI live in this shared manager, so the list contents
		// survive the fragment.
		m_favoritesMgr = m_application.getFavoritesMgr();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		m_view = inflater.inflate(R.layout.favorites_fragment, container, false);

		// Create the dialog sync 
		m_uriEditText = null;
		// Each new view gets a fresh lock and cleared dialog and selection state, so nothing from
		// a previous view's dialog is carried over.
		m_EditDialogSync = new Object();
		m_favorite = null;

		// Initialize list interactions
		initializeListInteractions();

		// Check if there is an URI to add as a favorite
		String uri = m_activity.getIntent().getStringExtra(getString(R.string.extra_add_favorite));
		// When the activity was started with a URI to add, the add dialog opens filled with it and
		// with the optional name extra, and no lookup is started.
		if (uri != null)
		{
			String name = m_activity.getIntent().getStringExtra(getString(R.string.extra_add_favorite_name));
			editFavoriteDialog(null, uri, name);
		}

		return m_view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Call the super
		super.onCreate(savedInstanceState);

		// Create the asynchronous callback thread
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		// Blocks until the thread runs, so callbacks posted to it right after creation are not
		// lost.
		m_asynchronousCallbackThread.waitThreadStart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			// The first action bar item is taken as the refresh loader; if it is missing or of
			// another type, the exception is caught and the spinner is simply not shown.
			m_refreshItem = (LoaderActionBarItem)m_activity.getGDActionBar().getItem(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_refreshItem = null;
		}
	}

	@Override
	public void onStart()
	{
		// Set refresh item
		try
		{
			// onStart runs before onResume, so the loader item is looked up here as well before
			// setLoading is used.
			m_refreshItem = (LoaderActionBarItem)m_activity.getGDActionBar().getItem(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			m_refreshItem = null;
		}
		
		// Refresh the list
		refresh();

		// Set the activity for the manager
		m_favoritesMgr.setActivityFavorites(this);

		// Loader
		if (m_refreshItem != null) m_refreshItem.setLoading(true);

		// Start background operation to get favorites
		m_application.callAsyncCallback(m_getFavoritesAction, null);

		// Call the super
		super.onStart();
	}

	/**
	 * Undoes the registration made in onStart, so the manager no longer holds this fragment while
	 * it is stopped.
	 */
	@Override
	public void onStop()
	{
		// Unregister from manager
		m_favoritesMgr.unsetActivityFavorites(this);

		// Call the super
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Call the super
		super.onDestroy();

		// Avoid leaks on listener
		m_favoritesMgr.getFavoritesAdapter().setOnClickListener(null);

		// End thread
		m_asynchronousCallbackThread.stopThread();
		try
		{
			// Waits for the callback thread to end after stopThread; an interrupt only prints the
			// trace and leaves the thread unjoined.
			m_asynchronousCallbackThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Add request from the host with nothing supplied; the dialog then shows the manager's last
	 * received URI and looks up its name.
	 */
	public void addFavorite()
	{
		editFavoriteDialog(null, null, null);
	}
	
	/**
	 * Can be called from any thread: setting the loader and posting the request are both moved to
	 * the UI thread.
	 */
	public void refresh()
	{
		// Run on UI thread
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Loader
				if (m_refreshItem != null) m_refreshItem.setLoading(true);

				// Start background operation to get favorites
				m_application.callAsyncCallback(m_getFavoritesAction, null);
			}
		});		
	}

	/**
	 * Posts to this fragment's thread; if posting throws, the trace is printed and the callback,
	 * with the result it carried, is dropped.
	 */
	public void callAsyncCallback(IAsynchronousCallback callback, Object arg)
	{
		try
		{
			m_asynchronousCallbackThread.postMessage(callback, arg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// UI management
	////////////////////////////////////////////////////////////////////////////////////////
	
	private void preparePopupMenu()
	{
		// Create the menu and initialise it
		m_favoriteMenu = new PopupMenu(m_activity);

		// Each item id is an integer resource that mFavoriteActionListener compares against, so
		// the ids here and there must match.
		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_play),
				getString(R.string.play),
				R.drawable.action_play);

		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_content),
				getString(R.string.content),
				R.drawable.playlists);

		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_edit),
				getString(R.string.gd_edit),
				R.drawable.action_edit);

		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_info),
				getString(R.string.info),
				R.drawable.action_info);

		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_delete),
				getString(R.string.delete),
				R.drawable.action_delete);

		m_favoriteMenu.addMenuItem(
				getResources().getInteger(R.integer.action_queue),
				getString(R.string.queue),
				R.drawable.queue);

		// Set the action
		m_favoriteMenu.setOnItemClickListener(mFavoriteActionListener);
	}

	/**
	 * Two interactions share the manager's adapter: a row click opens the popup menu, while the
	 * adapter's own click listener plays the row's URI at once.
	 */
	private void initializeListInteractions()
	{
		// Set the click listener
		m_favoritesMgr.getFavoritesAdapter().setOnClickListener(m_onItemClickListener);

		// Get the list
		ListView list = (ListView)m_view.findViewById(R.id.listViewFavorites);

		// Set the adapter
		list.setAdapter(m_favoritesMgr.getFavoritesAdapter());
		list.setFastScrollEnabled(true);

		// Set listeners
		list.setOnItemClickListener(
				new OnItemClickListener()
				{
					// The popup is built on the first row click and then reused for every later
					// row.
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						// Set the current favorite
						m_favorite = m_favoritesMgr.getFavoritesAdapter().getItem(position);

						// Prepare menu if not done
						if (m_favoriteMenu == null) preparePopupMenu();

						// Display the popup
						m_favoriteMenu.show(view, m_activity.getContentView());
					}
				});
	}

	/**
	 * Empties the shared adapter and forgets the selected favorite on the UI thread, since callers
	 * may be on other threads.
	 */
	public void notifyClean()
	{
		// Run on UI thread
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Clean favorites
				m_favoritesMgr.getFavoritesAdapter().clear();
				m_favorite = null;
			}
		});
	}

	/**
	 * A clipboard URI starts the m_newUri chain, which ends in newUri on the UI thread.
	 */
	public void notifyClipboard(String uri)
	{
		// Handle the uri in the background
		m_application.callAsyncCallback(m_newUri, uri);
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// Actions
	////////////////////////////////////////////////////////////////////////////////////////

	private void uriMetadata(UriLookup uriLookup)
	{
		// Item been updated
		synchronized (m_EditDialogSync)
		{	
			// Check we have an edit dialog
			if (m_uriEditText != null)
			{
				// Check that this is the same URI
				String uri = m_uriEditText.getText().toString();
				// Lookups finish later, so the result is applied only if the field still shows the
				// same URI, ignoring case; if the user changed an album URI to a track URI
				// meanwhile, the album result is dropped. Tracks and albums get "name - artist",
				// artists just the name, and other URI kinds leave the field as it is.
				if (uri.equalsIgnoreCase(uriLookup.m_uri))
				{
					// Track
					if (uri.startsWith("spotify:track"))
						m_nameEditText.setText(uriLookup.m_trackLookup.m_name+" - "+uriLookup.m_trackLookup.m_artist);
					// Artist
					else if (uri.startsWith("spotify:artist"))
						m_nameEditText.setText(uriLookup.m_artistLookup.m_name);
					// Album
					else if (uri.startsWith("spotify:album"))
						m_nameEditText.setText(uriLookup.m_albumLookup.m_name+" - "+uriLookup.m_albumLookup.m_artist);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread for a new clipboard URI: with no dialog open it opens an empty add
	 * dialog, which reads the manager's last received URI itself; with one open it replaces the
	 * URI field and starts a lookup.
	 */
	private void newUri(String uri)
	{
		Log.d("test", "new uri : "+uri);

		// Item been updated
		synchronized (m_EditDialogSync)
		{
			// Check we have an edit dialog
			if (m_uriEditText == null)
			{
				// Display the edit dilaog
				editFavoriteDialog(null, null, null);
			}
			else
			{
				// Update uri
				m_uriEditText.setText(uri);

				// Lookup
				UriLookupMgr uriLookupMgr = m_application.getUriLookupMgr();
				// The lookup uses the manager's last received URI, not the uri argument;
				// uriMetadata applies the result only if it matches the field's text.
				uriLookupMgr.lookupUri(m_favoritesMgr.getLastReceivedUri(), m_lookedUpCallback, true);
			}
		}
	}

	/**
	 * Rebuilds the adapter from a reply on the UI thread; the list is cleared and the loader
	 * stopped even for a null reply, which leaves an empty list.
	 */
	private void getFavorites(GetFavoritesReply getFavoritesReply)
	{
		// Clean existing favorites
		m_favoritesMgr.getFavoritesAdapter().clear();

		if (m_refreshItem != null) m_refreshItem.setLoading(false);

		// Check we have favorites
		if (getFavoritesReply != null)
		{
			// For each favorite
			for (FavoriteInfo f : getFavoritesReply.getFavoritesList())
			{
				// Create a favorite element
				Favorite favorite = new Favorite();

				// Save values
				favorite.setName(f.getName());
				favorite.setURI(f.getUri());

				// Add favorite to the list
				m_favoritesMgr.getFavoritesAdapter().addItem(favorite);
			}

			// Check if we need to show an info dialog
			if (m_favoritesMgr.getFavoritesAdapter().getCount() == 0)
			{
				// The how-to dialog appears only when a successful reply holds no favorites and it
				// has not been shown before; the manager remembers that it was shown.
				if (!m_favoritesMgr.displayedInfoDialog())
				{
					// Remember we displayed
					m_favoritesMgr.setInfoDialogDisplayed(true);
					showTextViewDialog(
							getString(R.string.favorites),
							getString(R.string.how_to_add_favorites),
							getString(R.string.favorites_video));
				}
			}
		}
	}

	/**
	 * Asks for confirmation before deleting m_favorite, with the delete string, a space, the name
	 * and " ?" as the message.
	 */
	private void deleteFavorite()
	{
		// Prepare the dialog
		final AlertDialog alertDialog = new AlertDialog.Builder(m_activity).create();
		alertDialog.setTitle(R.string.delete_favorite);

		String msg = getString(R.string.delete);
		msg = msg + " ";
		msg = msg + m_favorite.getName();
		msg = msg + " ?";

		alertDialog.setMessage(msg);

		// Show icons
		alertDialog.setIcon(R.drawable.icon);

		// Handle buttons
		alertDialog .setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			// m_favorite is read when OK is pressed, not when the dialog was built, and the
			// deletion runs on the application queue.
			public void onClick(DialogInterface dialog, int which) {
				// Ask delete
				m_application.callAsyncCallback(m_deleteFavoriteAction, m_favorite);

				// Dismiss the dialog
				alertDialog.dismiss();
			}
		});

		alertDialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismiss the dialog
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	/**
	 * Picks the info screen from the URI prefix (track, artist or album); any other URI only shows
	 * a toast and starts nothing.
	 */
	private void infoFavorite()
	{
		// Send the information to the activity
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.extra_favorite_name), m_favorite.getName());
		intent.putExtra(getString(R.string.extra_favorite_uri), m_favorite.getURI());

		// Track
		if (m_favorite.getURI().startsWith("spotify:track"))
			intent.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
		// Artist
		else if (m_favorite.getURI().startsWith("spotify:artist"))
			intent.setClass(m_activity.getApplicationContext(), ActivityInfoArtist.class);
		// Album
		else if (m_favorite.getURI().startsWith("spotify:album"))
			intent.setClass(m_activity.getApplicationContext(), ActivityInfoAlbum.class);
		// Unsupported
		else
		{
			m_activity.showToast(R.string.no_favorite_info);
			return;
		}

		// Launch the activity
		startActivity(intent);
	}

	/**
	 * Serves three cases. With a favorite, the fields are filled from it for editing. With a URI,
	 * the caller's URI and name are used for adding. With both null, the manager's last received
	 * URI is shown and the name is filled in later by the lookup.
	 */
	private void editFavoriteDialog(final Favorite favorite, String uri, String name)
	{
		// Create the dialog
		final Dialog dialog = new Dialog(m_activity);

		// Set the layout
		dialog.setContentView(R.layout.edit_favorite);

		// Set the title
		if (favorite == null) dialog.setTitle(R.string.add_favorite);
		else dialog.setTitle(R.string.edit_favorite);

		// For cancel
		dialog.setCancelable(true);

		// Set values
		final EditText nameEditText = (EditText)dialog.findViewById(R.id.EditTextEditFavoriteName);
		final EditText uriEditText = (EditText)dialog.findViewById(R.id.EditTextEditFavoriteUri);	

		if (favorite != null)
		{
			nameEditText.setText(favorite.getName());
			uriEditText.setText(favorite.getURI());
		}
		else
		{
			// Check if we have directly the name & values
			if (uri == null)
			{
				// Set the last received URI
				String uri2 = m_favoritesMgr.getLastReceivedUri();	
				// The name field stays empty until uriMetadata fills it from the lookup started
				// below.
				uriEditText.setText(uri2);

				// Lookup
				UriLookupMgr uriLookupMgr = m_application.getUriLookupMgr();
				uriLookupMgr.lookupUri(m_favoritesMgr.getLastReceivedUri(), m_lookedUpCallback, true);
			}
			else
			{
				nameEditText.setText(name);
				uriEditText.setText(uri);
			}
		}

		// Set this
		synchronized (m_EditDialogSync)
		{
			// Set the URI edit text
			m_uriEditText = uriEditText;
			// Publishing the fields lets newUri and uriMetadata update this dialog; each way of
			// closing it below sets them back to null.
			m_nameEditText = nameEditText;
		}

		// On cancel we forget the uri
		dialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				synchronized (m_EditDialogSync)
				{
					// Set the URI edit text
					m_uriEditText = null;
					m_nameEditText = null;
				}
			}
		});

		// Set listeners
		Button cancelButton = (Button) dialog.findViewById(R.id.ButtonEditFavoriteCancel);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				synchronized (m_EditDialogSync)
				{
					// Set the URI edit text
					m_uriEditText = null;
					m_nameEditText = null;
				}

				// Close the dilag
				dialog.dismiss();
			}
		});

		Button okButton = (Button) dialog.findViewById(R.id.ButtonEditFavoriteOk);
		okButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			// Both fields must be non-empty; otherwise a toast is shown and the dialog stays open
			// for correction.
			public void onClick(View v)
			{
				// Check name is valid
				if (nameEditText.getText().toString().length() == 0)
				{
					m_activity.showToast(R.string.invalid_name);
				}
				else if (uriEditText.getText().toString().length() == 0)
				{
					m_activity.showToast(R.string.invalid_uri);
				}
				else
				{
					// Add action
					if (favorite == null)
					{
						// Create a favorite to add 
						Favorite newFavorite = new Favorite();
						newFavorite.setName(nameEditText.getText().toString());
						newFavorite.setURI(uriEditText.getText().toString());

						// Add it
						m_application.callAsyncCallback(m_addFavoriteAction, newFavorite);
					}
					else
					{
						// Set the favorite
						favorite.setNewName(nameEditText.getText().toString());
						// For an edit, the favorite keeps its old name as the current name and
						// takes the typed name as its new name, because updateFavorite sends both;
						// the URI is overwritten in place.
						favorite.setURI(uriEditText.getText().toString());

						// Modify it
						m_application.callAsyncCallback(m_updateFavoriteAction, favorite);
					}

					// Clearing the fields before dismissing stops later lookups and clipboard URIs
					// from writing into a closed dialog.
					synchronized (m_EditDialogSync)
					{
						// Set the URI edit text
						m_uriEditText = null;
						m_nameEditText = null;
					}

					// Close the dialog
					dialog.dismiss();
				}
			}
		});

		// Display dialog
		dialog.show();
	}

	/**
	 * Both texts pass through Html.fromHtml, so markup in the string resources is rendered.
	 */
	private void showTextViewDialog(String title, String text, String centerText)
	{
		// Create the dialog
		final Dialog dialog = new Dialog(m_activity);

		// Set the layout
		dialog.setContentView(R.layout.textview_dialog);

		// Set the title
		dialog.setTitle(title);

		// For cancel
		dialog.setCancelable(true);

		// Set message 
		TextView message = (TextView)dialog.findViewById(R.id.TextViewDialog);
		message.setText(Html.fromHtml(text));

		// Set center message 
		TextView messageCenter = (TextView)dialog.findViewById(R.id.TextViewDialogCenter);
		messageCenter.setText(Html.fromHtml(centerText));

		// Set listeners
		Button okButton = (Button) dialog.findViewById(R.id.ButtonTextViewDialogOk);
		okButton.setOnClickListener(new android.view.View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Close the dialog
				dialog.dismiss();
			}
		});

		// Display dialog
		dialog.show();
	}

	////////////////////////////////////////////////////////////////////////////////////////
	// Network messages sending
	////////////////////////////////////////////////////////////////////////////////////////

	private void getFavorites()
	{
		// Send the message and wait for the reply
		NetworkReply reply = null;
		try
		{
			// Blocks this thread until the peer answers; each failure path below still posts null
			// to m_gotFavorites, so the UI always stops its loader.
			reply = m_application.getNetworkLayer().sendMessageAndWait("getFavorites", null, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			callAsyncCallback(m_gotFavorites, null);
			return;
		}

		// Check we have reply
		if ((reply == null) || (reply.status != ReplyStatus.ReplySuccess))
		{	    	
			callAsyncCallback(m_gotFavorites, null);
			return;
		}

		// Parse
		GetFavoritesReply getFavorites = null;
		try
		{
			getFavorites = GetFavoritesReply.parseFrom(reply.reply);
		}
		catch (InvalidProtocolBufferException e)
		{
			callAsyncCallback(m_gotFavorites, null);
			e.printStackTrace();
			return;
		}

		// Give the event
		callAsyncCallback(m_gotFavorites, getFavorites);

	}

	/**
	 * Sends the name and URI as a FavoriteInfo and reloads the list on this thread only if the
	 * peer reports success; failures are printed or ignored and leave the list as it was.
	 */
	private void addFavorite(Favorite favorite)
	{
		// Create the message
		AddFavoriteMsg.Builder addFavoriteBuilder = AddFavoriteMsg.newBuilder();
		FavoriteInfo.Builder favoriteInfoBuilder = FavoriteInfo.newBuilder();

		favoriteInfoBuilder.setName(favorite.getName());
		favoriteInfoBuilder.setUri(favorite.getURI());
		addFavoriteBuilder.setFavorite(favoriteInfoBuilder);

		// Send the message and wait for the reply
		NetworkReply reply = null;
		try
		{
			reply = m_application.getNetworkLayer().sendMessageAndWait("addFavorite", addFavoriteBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		// Check we have reply
		if ((reply == null) || (reply.status != ReplyStatus.ReplySuccess))
			return;

		// Refresh list
		getFavorites();
	}

	private void deleteFavorite(Favorite favorite)
	{
		// Create the message
		DeleteFavoriteMsg.Builder deleteFavoriteBuilder = DeleteFavoriteMsg.newBuilder();
		// The peer is given only the favorite's name to pick the entry to delete.
		deleteFavoriteBuilder.setName(favorite.getName());

		// Send the message and wait for the reply
		NetworkReply reply = null;
		try
		{
			reply = m_application.getNetworkLayer().sendMessageAndWait("deleteFavorite", deleteFavoriteBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		// Check we have reply
		if ((reply == null) || (reply.status != ReplyStatus.ReplySuccess))
			return;

		// Refresh list
		getFavorites();
	}

	private void updateFavorite(Favorite favorite)
	{
		// Create the message
		UpdateFavoriteMsg.Builder updateFavoriteBuilder = UpdateFavoriteMsg.newBuilder();			
		// The current name identifies the entry, while the new name and the URI carry the edited
		// values.
		updateFavoriteBuilder.setCurrentName(favorite.getName());
		updateFavoriteBuilder.setNewName(favorite.getNewName());
		updateFavoriteBuilder.setUri(favorite.getURI());

		// Send the message and wait for the reply
		NetworkReply reply = null;
		try
		{
			reply = m_application.getNetworkLayer().sendMessageAndWait("updateFavorite", updateFavoriteBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		// Check we have reply
		if ((reply == null) || (reply.status != ReplyStatus.ReplySuccess))
			return;

		// Refresh list
		getFavorites();
	}

	/**
	 * No reply is awaited, unlike the favorites requests; a send failure only prints the trace.
	 */
	private void playUriAction(String uri)
	{
		// Create the set message
		PlayUriMsg.Builder playUriMsgBuilder = PlayUriMsg.newBuilder();			

		playUriMsgBuilder.setUri(uri);

		// Send the message
		try
		{
			m_application.getNetworkLayer().sendMessage("playUri", playUriMsgBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void queueUriAction(String uri)
	{
		// Create the set message
		QueueUriMsg.Builder queueUriMsgBuilder = QueueUriMsg.newBuilder();			

		String username = m_application.getIdentityMgr().getUsername();
		// Without a known username no starred URI can be built, so nothing is sent and the queue
		// is not updated.
		if (username.length() == 0) return;
		
		// Builds spotify:user:<username>:starred, so username u1 gives spotify:user:u1:starred,
		// which is sent along with the queued URI.
		String uriStarred = "spotify:user:";
		uriStarred = uriStarred + username;
		uriStarred = uriStarred + ":starred";
		
		queueUriMsgBuilder.setUri(uri);
		queueUriMsgBuilder.setStarredUri(uriStarred);

		// Send the message
		try
		{
			m_application.getNetworkLayer().sendMessage("queueUri", queueUriMsgBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// Inform
		m_application.getQueueMgr().updateQueue();
	}

}
