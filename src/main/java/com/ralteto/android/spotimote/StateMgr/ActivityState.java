package com.ralteto.android.spotimote.StateMgr;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityAsynchronousCallbackMgr;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.InternalContainer.ActivityInternalContainer;
import com.ralteto.android.spotimote.Playlists.ActivityPlaylists;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.Queue.ActivityQueue;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.Spotimote;
import com.ralteto.networkcore.PreferencesHandler;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

/**\class ActivityState
 * \brief This class handles the top level activity state
 * This activity is used to launch other activities, or display various informations about the current
 * state of the application.
 */
public class ActivityState extends ActivityAsynchronousCallbackMgr implements PreferencesHandler.PreferenceClient
{
	/**
	 * Keep a reference to the instantiated application
	 * This avoids doing a cast everytime a single call is made to the application object
	 */
	private Spotimote m_application;

	/**
	 * Keep a reference to the state manager
	 */
	private StateMgr m_stateMgr;

	/**
	 * Keep a reference to the menus we pop up on pressing the action bar items
	 */
	PopupMenu m_searchMenu;
	PopupMenu m_activityMenu;
	
	/**
	 * Menu of the possible main screen options
	 */
	PopupMenu m_screenMenu;
    private int m_screenOption;
    private TextView m_screenOptionTextView;
    private View m_searchLayout;
    private View m_playlistsLayout;
    private View m_favoritesLayout;
    private View m_starredLayout;
    
	private boolean m_quitOnBackPressed;
    
	/** 
	 * This function is called when an activity is launched.
	 * In here we do standard initializations, we keep a reference to the application, and the StateMgr associated with it
	 * We then initialize the interactions
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The content view must be set before initializeInteractions, which looks up the layouts
		// with findViewById.
		setActionBarContentView(R.layout.state);
		getGDActionBar().setType(ActionBar.Type.Normal);
		
		setTitle(R.string.app_name);

		//Setup the actionbar
		getGDActionBar().addItem(ActionBarItem.Type.Search, R.integer.action_bar_search);
		getGDActionBar().addItem(ActionBarItem.Type.List, R.integer.action_bar_playlists);

		m_application = (Spotimote) getApplication();
		m_application.getUsageTracker().addPage("/State");
		m_stateMgr = m_application.getStateMgr();
		m_quitOnBackPressed = false;
		// Registered after m_stateMgr is assigned, because onPreference uses it.
		m_application.getPreferencesHandler().addPreferencesClient(this);
		initializeInteractions();
	}

	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
        switch (item.getItemId())
        {
        	case R.integer.action_bar_search:
        	{
        		// preparePopupMenus builds all three menus together, so one null check is enough
        		// to know the others exist.
        		if ( m_searchMenu == null )
        		{
        			preparePopupMenus();
        		}
        		m_searchMenu.show(item.getItemView(), getContentView());	
        		break;
        	}
        	case R.integer.action_bar_playlists:
        	{
        		// Same single check as for the search menu: all three menus are created at once.
        		if ( m_activityMenu == null )
        		{
        			preparePopupMenus();
        		}
        		m_activityMenu.show(item.getItemView(), getContentView());
        		// After the menu is shown, a null or empty username opens the username dialog with
        		// no callback, so only the name gets saved.
        		String username = m_application.getIdentityMgr().getUsername();
    			if ( username == null || username.length() == 0 )
    			{
    				editUsername(null);
    			}
        		break;
        	}
        	default:
        	{
        		return super.onHandleActionBarItemClick(item, position);
        	}
        }   
        // Handled items return true; any other item goes to the superclass.
        return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		//Make sure we use the default shared preferences
		m_application.getPreferencesHandler().setSharedPreferences(PreferenceManager.getDefaultSharedPreferences(this));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		m_application.getPreferencesHandler().removePreferencesClient(this);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Reapplies the state manager's option, which also rewrites the stored preference.
		selectMainScreenOption(m_stateMgr.getMainScreenOption());
		// Wide-screen mode depends only on whether the loaded layout contains tabletLayout.
		if ( findViewById(R.id.tabletLayout) != null )
		{
			m_application.setWideScreen(true);
			findViewById(R.id.tabletLayout).setBackgroundColor(m_application.getBackgroundColor());
		}
		else
		{
			m_application.setWideScreen(false);
		}
		if ( findViewById(R.id.currentScreeOption) != null )
		{
			findViewById(R.id.currentScreeOption).setBackgroundColor(m_application.getBackgroundColor());
		}
		// Disarming here means that after leaving and coming back, two back presses are needed
		// again to quit.
		m_quitOnBackPressed = false;
	}
	
	/**
	 * \fn onPreference(final SharedPreferences sharedPreferences, boolean firstCall)
	 * \brief This function is called for every preference that has been set in the application's preference file
	 * \param [in] sharedPreferences A pointer on the accessor of the preferences file
	 * \param [in] firstCall A boolean value indicating whether this is the first call from the loading of the application
	 * 						 Can be used to perform various validation checks
	 */
	@Override
	public void onPreference(final SharedPreferences sharedPreferences, final boolean firstCall)
	{
		// This function can be called from other threads, so call the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run()
		    {
				boolean keepScreenOn = sharedPreferences.getBoolean(getString(R.string.preferences_keep_screen_on), false); 
				if ( keepScreenOn )
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				
				// Defaults to the search screen when no main screen preference is stored.
				int mainScreenOption = sharedPreferences.getInt(getString(R.string.preferences_main_screen), getResources().getInteger(R.integer.action_search));
				selectMainScreenOption(mainScreenOption);
				// This keeps the state manager in step with the preference, so onResume restores
				// the same screen.
				m_stateMgr.setMainScreenOption(mainScreenOption);
				
				if ( firstCall )
				{
					//When running for the first time, we want to display a welcome dialog
					boolean neverConnected = sharedPreferences.getBoolean(m_application.getString(R.string.preferences_never_connected), true); 
					if ( neverConnected )
					{
						// Defaults to true, so the update toast appears only when the flag was
						// stored explicitly as false. The welcome dialog below is shown whenever
						// the never-connected flag holds, with or without the toast.
						boolean m_displayedWelcome = sharedPreferences.getBoolean(getString(R.string.preferences_displayed_welcome), true); 
						if ( m_displayedWelcome == false )
						{
							showToast(R.string.server_update_required, true);
						}
						showNeverConnectedDialog();
					}
				}			
		    }
		});
	}
	
	/**
	 * \fn public boolean dispatchKeyEvent (KeyEvent event)
	 * \brief This function is called whenever we receive an event either from a key press
	 * We override it to catch back key press: the first press shows a hint, the second one quits the application
	 * \param [in] event The description of the event 
	 * \return This function returns true if the event was handled, false otherwise
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	  boolean returnValue = true;
      int action = event.getAction();
      int keyCode = event.getKeyCode();
        // Back is consumed on both ACTION_DOWN and ACTION_UP and never reaches the superclass, so
        // the default finish never runs. Only the UP event acts: the first one shows a hint and
        // arms m_quitOnBackPressed, the second ends the process.
        switch (keyCode)
        {
        	case KeyEvent.KEYCODE_BACK: 
        	{
        		if ( action == KeyEvent.ACTION_UP )
        		{
        			if ( m_quitOnBackPressed )
        			{
	        			// The tracker flush and the notification teardown must come before
	        			// killProcess, because nothing after that call runs.
	        			m_application.getUsageTracker().dispatch();
    	    			m_application.getUsageTracker().stop();
	            		m_stateMgr.cancelNotification();
	            		m_stateMgr.stopStateNotifications();
	                    android.os.Process.killProcess(android.os.Process.myPid());
        			}
        			else
        			{
        				showToast(R.string.back_to_quit);
        				m_quitOnBackPressed = true;
	                }
        		}
        		break;
        	}
        	default:
        	{
        		returnValue = super.dispatchKeyEvent(event);
        		break;
        	}
        }
        return returnValue;
	}
	
	///////////////////////////////////// Private Methods ///////////////////////////////////////////

	/**
	 * \fn private void initializeInteractions()
	 * \brief This helper function initialiazes the various interactions available on this activity: event listeners on views, etc...
	 */
	private void initializeInteractions()
	{

		m_searchLayout = findViewById(R.id.searchLayout);
		m_playlistsLayout = findViewById(R.id.playlistsLayout);
		m_starredLayout = findViewById(R.id.starredLayout);
		m_favoritesLayout = findViewById(R.id.favoritesLayout);
		m_screenOptionTextView = (TextView) findViewById(R.id.textViewMainScreenOption);
		ImageButton toolsButton = (ImageButton) findViewById(R.id.ScreenTools);
		// The tools button exists only in some layouts, so the screen menu is reachable only where
		// it is present.
		if ( toolsButton != null )
		{
			toolsButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick( View v )
				{
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					// Same single check: preparePopupMenus creates this menu together with the
					// other two.
					if ( m_screenMenu == null )
	        		{
	        			preparePopupMenus();
	        		}
					m_screenMenu.show(v, getContentView());
				}
			});
		}
	}
	/**
	 * Shows the layout for the given action_* option and hides the other three. Also updates the
	 * label, stores the option in preferences and keeps it in m_screenOption.
	 */
	private void selectMainScreenOption(int mainScreenOption)
	{
	    // Nothing happens unless all four layouts exist in the loaded layout. In that case the
	    // label, the visibility and the stored preference all stay unchanged.
	    if ( m_searchLayout != null && m_playlistsLayout != null
	    		&& m_favoritesLayout != null && m_starredLayout != null )
	    {
		    // The label is optional; the layouts below are still switched when it is absent.
		    if ( m_screenOptionTextView != null )
		    {
		    	// An option matching none of the four leaves the label as it was, while the lines
		    	// below hide all four layouts.
		    	if ( mainScreenOption == getResources().getInteger(R.integer.action_search) )
		    	{
		    		m_screenOptionTextView.setText(R.string.search);
		    	}
		    	else if ( mainScreenOption == getResources().getInteger(R.integer.action_playlists))
		    	{
		    		m_screenOptionTextView.setText(R.string.playlists);
		    	}
		    	else if ( mainScreenOption == getResources().getInteger(R.integer.action_favorites))
		    	{
		    		m_screenOptionTextView.setText(R.string.favorites);
		    	}
		    	else if ( mainScreenOption == getResources().getInteger(R.integer.action_starred))
		    	{
		    		m_screenOptionTextView.setText(R.string.starred);
		    	}
		    }
	  
		    m_searchLayout.setVisibility(mainScreenOption == getResources().getInteger(R.integer.action_search) ? View.VISIBLE : View.GONE);
		    m_playlistsLayout.setVisibility(mainScreenOption == getResources().getInteger(R.integer.action_playlists) ? View.VISIBLE : View.GONE);
		    m_favoritesLayout.setVisibility(mainScreenOption == getResources().getInteger(R.integer.action_favorites)? View.VISIBLE : View.GONE);
		    m_starredLayout.setVisibility(mainScreenOption == getResources().getInteger(R.integer.action_starred) ? View.VISIBLE : View.GONE);
		    
			// The option is written back and committed synchronously on every call. This includes
			// calls from onPreference and onResume with the value just read.
			SharedPreferences.Editor editor = m_application.getPreferencesHandler().getPreferencesEditor();
			editor.putInt(getString(R.string.preferences_main_screen), mainScreenOption);
			editor.commit();
		    m_screenOption = mainScreenOption;
	    }
	}
	/**
	 * \fn private void preparePopupMenus()
	 * \brief This function prepares the pop-up menus: adds items, set onclick listeners
	 */
	private void preparePopupMenus()
	{
		m_activityMenu = new PopupMenu(this);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.favorites), R.drawable.favorites);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_starred), getString(R.string.starred), R.drawable.starred);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_playlists), getString(R.string.playlists), R.drawable.playlists);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_queue), getString(R.string.queue), R.drawable.queue);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_personal), getString(R.string.personal), R.drawable.artist);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_library), getString(R.string.library), R.drawable.personal);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_inbox), getString(R.string.inbox), R.drawable.inbox);
		m_activityMenu.addMenuItem(getResources().getInteger(R.integer.action_downloads), getString(R.string.downloads), R.drawable.downloads);
		// The listeners match on these action_* ids, so an item added here needs a matching branch
		// in its listener, or a click on it does nothing.
		m_activityMenu.setOnItemClickListener(mActivityListener);
		
		m_searchMenu = new PopupMenu(this);
		m_searchMenu.addMenuItem(getResources().getInteger(R.integer.action_track), getString(R.string.search_track), R.drawable.track);
		m_searchMenu.addMenuItem(getResources().getInteger(R.integer.action_album), getString(R.string.search_album), R.drawable.album);
		m_searchMenu.addMenuItem(getResources().getInteger(R.integer.action_artist), getString(R.string.search_artist), R.drawable.artist);
		m_searchMenu.setOnItemClickListener(mSearchListener);

		m_screenMenu = new PopupMenu(this);
		m_screenMenu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search);
		m_screenMenu.addMenuItem(getResources().getInteger(R.integer.action_playlists), getString(R.string.playlists), R.drawable.playlists);
		m_screenMenu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.favorites), R.drawable.favorites);
		m_screenMenu.addMenuItem(getResources().getInteger(R.integer.action_starred), getString(R.string.starred), R.drawable.starred);
		// These four options must stay the same as the four handled in selectMainScreenOption.
		m_screenMenu.setOnItemClickListener(mScreenListener);
		
	}
	
	/**
	 * \fn private void showMustBeConnectedDialog()
	 * \brief This function shows a dialog indicating that a network connection is necessary
	 */
	private void showMustBeConnectedDialog()
	{
		showTextViewDialog(getString(R.string.network_connection_necessary), 
				getString(R.string.need_network_connection),
				getString(R.string.download_server));
	}

	/**
	 * \fn private void showNeverConnectedDialog()
	 * \brief This function shows a welcome dialog which shown when the application has never connected to the server
	 */
	private void showNeverConnectedDialog()
	{
		showTextViewDialog(getString(R.string.welcome),getString(R.string.first_launch),
				getString(R.string.visit_evoluon));
	}
	
	/**
	 * \fn private void showTextViewDialog(final String title, final String text, final String centerText)
	 * \brief This function shows a generic informative pop-up with a title and a text
	 * \param [in] title The text of the pop up title
	 * \param [in] text The text displayed in the pop up itself
	 * \param [in] centerText A centered text displayed under the first text
	 */
	private void showTextViewDialog(final String title, final String text, final String centerText)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.textview_dialog);
		dialog.setTitle(title);
		dialog.setCancelable(true);

		TextView textView = (TextView) dialog.findViewById(R.id.TextViewDialog);
		// Both texts are parsed as HTML, so markup in the string resources is rendered.
		textView.setText(Html.fromHtml(text));
		
		TextView centerTextView = (TextView) dialog.findViewById(R.id.TextViewDialogCenter);
		centerTextView.setText(Html.fromHtml(centerText));
		
		Button button = (Button) dialog.findViewById(R.id.ButtonTextViewDialogOk);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * \fn private void editUsername(IAsynchronousCallback m_callback)
	 * \brief This function shows a pop up which allows a user to edit a username
	 * \param [in] m_callback If not null, called with the user's starred uri once the username is validated
	 */
	private void editUsername(final IAsynchronousCallback m_callback)
	{
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.username);
		dialog.setTitle(R.string.spotify_username);
		dialog.setCancelable(true);
		// Pre-filled with the current username so it can be edited rather than retyped.
		final EditText usernameEditText = (EditText) dialog.findViewById(R.id.EditTextEditUsername);
		usernameEditText.setText(m_application.getIdentityMgr().getUsername());
		TextView textView = (TextView) dialog.findViewById(R.id.not_facebook_account);
		if ( textView != null )
		{
			SpannableString content = new  SpannableString(getString(R.string.not_facebook_account));
	        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	        textView.setText(content);		
	        textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.spotify.com/account/set-device-password/"));
		        	startActivity(browserIntent);
				}
			});
		}

		// Cancel dismisses the dialog without saving anything.
		Button button = (Button) dialog.findViewById(R.id.ButtonEditUsernameCancel);
		button.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();	
			}
		});
		
		button = (Button) dialog.findViewById(R.id.ButtonEditUsernameOk);
		button.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v)
			{
				// The name is stored exactly as typed, trailing spaces included; only the uri
				// built below is trimmed.
				m_application.getIdentityMgr().setUsername(usernameEditText.getText().toString());
				// With a null callback, only the username is saved and no uri is built.
				if ( m_callback != null )
				{
					String username = usernameEditText.getText().toString();
					// Only trailing spaces are removed; leading ones stay. For example, "bob  "
					// gives "spotify:user:bob:starred".
					while ( username.endsWith(" ") )
					{
						username = username.substring(0, username.length() - 1);
					}
					String uri = "spotify:user:";
					uri += username + ":starred";
					m_application.callAsyncCallback(m_callback, uri);
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
	/**
	 * Sends a PlayUriMsg carrying the uri under the given keyword through the network layer.
	 */
	private void playAction(String keyword, String uri)
	{
		Spotify.PlayUriMsg.Builder messageBuilder = Spotify.PlayUriMsg.newBuilder();
		messageBuilder.setUri(uri);		
		// A failure to send is printed and dropped; the caller gets no indication of it.
		try
		{
			m_application.getNetworkLayer().sendMessage(keyword, messageBuilder.build().toByteArray(), true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	 /////// Listeners /////////
    /**
     * \var mActivityListener A listener for the activity popup menu 
     */
    private AdapterView.OnItemClickListener mActivityListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Without a network connection no screen is opened, whichever item was picked.
			if (!m_application.getNetworkLayer().isConnected())
			{
				showMustBeConnectedDialog();
			}
			else
			{	
				if ( id == getResources().getInteger(R.integer.action_favorites) )
				{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ActivityFavorites.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_starred) )
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_starred));
					intent.setClass(getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_playlists) )
				{
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), ActivityPlaylists.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_personal) )
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_personal));
					intent.setClass(getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_downloads) )
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_downloads));
					intent.setClass(getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_library) )
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_library));
					intent.setClass(getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
				else if ( id == getResources().getInteger(R.integer.action_queue) )
				{
					String username = m_application.getIdentityMgr().getUsername();
					// If the username is not set, prompt for its modification
					if ( username.length() == 0 )
					{
						editUsername(null);
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass(getApplicationContext(), ActivityQueue.class);
						startActivity(intent);
					}
				}
				else if ( id == getResources().getInteger(R.integer.action_inbox) )
				{
					Intent intent = new Intent();
					intent.putExtra(getString(R.string.extra_internal_container_type), getString(R.string.extra_internal_container_inbox));
					intent.setClass(getApplicationContext(), ActivityInternalContainer.class);
					startActivity(intent);
				}
			}
		}		
    };
    
    /**
     * \var mSearchListener A listener for the search popup menu 
     */
    private AdapterView.OnItemClickListener mSearchListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if ( id == getResources().getInteger(R.integer.action_track) )
			{
				Intent intent = new Intent();
				intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_track));
				intent.setClass(getApplicationContext(), ActivitySearch.class);
				startActivity(intent);
			}
			else if ( id == getResources().getInteger(R.integer.action_album) )
			{
				Intent intent = new Intent();
				intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_album));
				intent.setClass(getApplicationContext(), ActivitySearch.class);
				startActivity(intent);
			}
			else if ( id == getResources().getInteger(R.integer.action_artist) )
			{
				Intent intent = new Intent();
				intent.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_artist));
				intent.setClass(getApplicationContext(), ActivitySearch.class);
				startActivity(intent);
			}
		}		
    };
    
    private AdapterView.OnItemClickListener mScreenListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is compared against the same action_* integers the screen menu items were
			// added with.
			selectMainScreenOption((int)id);
		}
    };
    
    //////// Callbacks ////////////
    
    /**
     * \var m_playUriAction
     * \brief Launches Spotify and sends a "playUri" request for the given uri
     */
    IAsynchronousCallback m_playUriAction = new IAsynchronousCallback() {
		@Override
		public void callback( final Object urisObject )
		{
			// A null result sends nothing and does not launch Spotify. Spotify is launched before
			// the request is sent.
			if ( urisObject != null)
			{
				launchSpotify();
				String uris = (String)urisObject;
				playAction("playUri", uris);
			}
		}
    };

    /**
     * \var m_playInboxAction
     * \brief Launches Spotify and sends a "playInbox" request for the given uri
     */
    IAsynchronousCallback m_playInboxAction = new IAsynchronousCallback() {
		@Override
		public void callback( final Object urisObject )
		{
			// Same pattern as m_playUriAction, with the "playInbox" keyword.
			if ( urisObject != null)
			{
				launchSpotify();
				String uris = (String)urisObject;
				playAction("playInbox", uris);
			}
		}
    };

    /**
     * \var m_playLibraryAction
     * \brief Launches Spotify and sends a "playLibrary" request for the given uri
     */
    IAsynchronousCallback m_playLibraryAction = new IAsynchronousCallback() {
		@Override
		public void callback( final Object urisObject )
		{
			// Same pattern as m_playUriAction, with the "playLibrary" keyword.
			if ( urisObject != null)
			{
				launchSpotify();
				String uris = (String)urisObject;
				playAction("playLibrary", uris);
			}
		}
    };

    /**
     * \var m_playDownloadsAction
     * \brief Launches Spotify and sends a "playDownloads" request for the given uri
     */
    IAsynchronousCallback m_playDownloadsAction = new IAsynchronousCallback() {
		@Override
		public void callback( final Object urisObject )
		{
			// Same pattern as m_playUriAction, with the "playDownloads" keyword.
			if ( urisObject != null)
			{
				launchSpotify();
				String uris = (String)urisObject;
				playAction("playDownloads", uris);
			}
		}
    };

    /**
     * \var m_playPersonalAction
     * \brief Launches Spotify and sends a "playPersonal" request for the given uri
     */
    IAsynchronousCallback m_playPersonalAction = new IAsynchronousCallback() {
		@Override
		public void callback( final Object urisObject )
		{
			// Same pattern as m_playUriAction, with the "playPersonal" keyword.
			if ( urisObject != null)
			{
				launchSpotify();
				String uris = (String)urisObject;
				playAction("playPersonal", uris);
			}
		}
    };

}
