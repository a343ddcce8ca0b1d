/*
 * Shows the remote player's state (track, artist, cover art, volume, shuffle, repeat and track
 * position) and turns taps, seek-bar drags and drawn gestures into commands. State changes arrive
 * through the public notify methods. These post callbacks to a private AsynchronousCallbackThread,
 * and each callback hops back to the UI thread to re-read StateMgr and update the views. Volume
 * and position edits go the other way: they are posted to the application's callback thread, then
 * built into protobuf messages and sent through the network layer. An optional track-info panel
 * appears when the track or artist changes and hides itself after a 5000 ms timer unless it is
 * locked. The lifecycle order matters: onAttach must set m_stateMgr and onCreate must start the
 * thread before onCreateView wires the views that every refresh method uses.
 */
package com.ralteto.android.spotimote.StateMgr;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralteto.android.popupmenu.PopupMenu;
import com.ralteto.android.spotimote.ActivityActionBar;
import com.ralteto.android.spotimote.AsynchronousCallbackThread;
import com.ralteto.android.spotimote.Favorites.ActivityFavorites;
import com.ralteto.android.spotimote.IAsynchronousCallback;
import com.ralteto.android.spotimote.Lookup.ActivityInfoTrack;
import com.ralteto.android.spotimote.Protobuf.Spotify;
import com.ralteto.android.spotimote.R;
import com.ralteto.android.spotimote.Search.ActivitySearch;
import com.ralteto.android.spotimote.Spotimote;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the gesture listener so the overlay in the layout can hand drawn strokes to
 * onGesturePerformed, but the listener is only registered when StateMgr reports its gesture
 * library loaded.
 */
public class StateFragment extends Fragment implements GestureOverlayView.OnGesturePerformedListener
{	
	/**
	 * Set by casting the host in onAttach, so the hosting activity must be an ActivityActionBar or
	 * attaching throws ClassCastException.
	 */
	private ActivityActionBar			m_activity;
	private Spotimote					m_application;
	private StateMgr					m_stateMgr;
	private View						m_view;
	private ImageView					m_stateCover;
	/**
	 * Logo decoded once in onAttach and shown by refreshCover whenever StateMgr has no cover; it
	 * stays null if decoding fails.
	 */
	private Bitmap						m_bitmap;
	/**
	 * The stateOptional panel; whether it is GONE is the only flag showTrackInfo and the cover
	 * click use to decide between showing and hiding.
	 */
	private View						m_stateTrackInfo;
	private SeekBar						m_stateVolumeLevel;
	private SeekBar						m_stateTrackPos;
	private ImageButton					m_stateShuffle;
	private ImageButton					m_stateRepeat;
	private TextView					m_stateCurrentTrack;
	private TextView					m_stateCurrentArtist;
	/**
	 * Replaced by a fresh Timer on every reset, because a cancelled java.util.Timer rejects any
	 * further schedule call.
	 */
	private Timer						m_stateTrackInfoTimer;
	private StateTrackInfoTask			m_stateTrackInfoTask;
	private ImageButton					m_actionLockTrackInfo;
	private ImageButton					m_actionStarTrack;
	private ImageButton					m_playButton;
	private ImageButton					m_soundButton;
	/**
	 * Both popup menus are built lazily, together, on the first tap of either the track or the
	 * artist text.
	 */
	private PopupMenu					m_trackMenu;
	private PopupMenu					m_artistMenu;
	
	/* Asynchronous messages -------------------------------------------- */
	private AsynchronousCallbackThread	m_asynchronousCallbackThread;
	
	//click on artist menu item
    private AdapterView.OnItemClickListener mArtistActionListener = new AdapterView.OnItemClickListener() {
		// Handles only the search id; any other id falls through, and a null artist silently does
		// nothing, unlike the track menu, which shows a toast.
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        {
			if(id == getResources().getInteger(R.integer.action_search)) 
			{
				String artist = m_stateMgr.getCurrentArtist();
    			if(artist != null)
    			{
	    			Intent i = new Intent();
	                i.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_artist));
	                i.putExtra(getString(R.string.extra_search_string), artist);
	                i.setClass(m_activity.getApplicationContext(), ActivitySearch.class);
	    		    startActivity(i);
    			}
				return;
			}
        }
    };
	
	//click on track menu item
    private AdapterView.OnItemClickListener mTrackActionListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
        {
			// The track, the artist and a non-empty URI are checked in that order before the item
			// id is looked at, so even Search is refused when the URI is missing; each failure
			// shows a toast and returns.
			String track = m_stateMgr.getCurrentTrack();
			if(track == null)
			{
				m_activity.showToast(R.string.no_track_info);
				return;
			}
			
			String artist = m_stateMgr.getCurrentArtist();
			if(artist == null)
			{
				m_activity.showToast(R.string.no_track_info);
				return;
			}
			
			String uri = m_stateMgr.getCurrentTrackUri();
			if(uri == null || uri.length() == 0)
			{
				// An empty or null URI gets a different message resource from a missing track or
				// artist.
				m_activity.showToast(R.string.unavailable_activate_get_track_info);
				return;
			}
			
			if(id == getResources().getInteger(R.integer.action_search)) 
			{
    			Intent i = new Intent();
                i.putExtra(getString(R.string.extra_search_type), getString(R.string.extra_search_track));
                i.putExtra(getString(R.string.extra_search_string), track);
                i.setClass(m_activity.getApplicationContext(), ActivitySearch.class);
    		    startActivity(i);
				return;
			}
			else if(id == getResources().getInteger(R.integer.action_info)) 
			{
    			Intent i = new Intent();
    			// The display name joins the two values, so track "Song" by artist "Band" is
    			// passed as "Song - Band".
    			i.putExtra(getString(R.string.extra_favorite_name), track + " - " + artist);
    			i.putExtra(getString(R.string.extra_favorite_uri), uri);
                i.setClass(m_activity.getApplicationContext(), ActivityInfoTrack.class);
    		    startActivity(i);
	            return;
			}
			else if(id == getResources().getInteger(R.integer.action_favorites)) 
			{
    			Intent i = new Intent();
    			i.putExtra(getString(R.string.extra_add_favorite_name), track + " - " + artist);
    			i.putExtra(getString(R.string.extra_add_favorite), uri);
                i.setClass(m_activity.getApplicationContext(), ActivityFavorites.class);
    		    startActivity(i);
	            return;
			}
        }
    };
		
	//on notify state
	IAsynchronousCallback m_globalStateChanged = new IAsynchronousCallback()
	{
		// Runs on the fragment's callback thread, so the view work is moved onto the UI thread;
		// cover and position are refreshed together with the global state.
		public void callback(Object object)
		{
			m_activity.runOnUiThread(
        		new Runnable() 
    			{
    				public void run() 
    				{
    					refreshGlobalState();
    					refreshCover();
    					refreshTrackPos();
					}
				});			
		}
	};

	//on notify track pos
	IAsynchronousCallback m_trackPosChanged = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			m_activity.runOnUiThread(
        		new Runnable() 
    			{
    				public void run() 
    				{
    					refreshTrackPos();
					}
				});			
		}
	};

	//cover changed
	IAsynchronousCallback m_coverChanged = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			m_activity.runOnUiThread(
        		new Runnable() 
    			{
    				public void run() 
    				{
    					refreshCover();
					}
				});			
		}
	};

	//set volume level
	IAsynchronousCallback m_setVolumeLevel = new IAsynchronousCallback()
	{
		// The payload must be an Integer (the seek-bar progress); the message is built and sent
		// inside the UI-thread runnable.
		public void callback(final Object object)
		{
			m_activity.runOnUiThread(
    			new Runnable() 
    			{
    				public void run() 
    				{
    					setVolumeLevel((Integer)object);
    				}
    			});
		}
	};
	
	//set computer volume level
	IAsynchronousCallback m_setComputerVolumeLevel = new IAsynchronousCallback()
	{
		public void callback(final Object object)
		{
			m_activity.runOnUiThread(
    			new Runnable() 
    			{
    				public void run() 
    				{
    					setComputerVolumeLevel((Integer)object);
    				}
    			});			
		}
	};
	
	//set track pos
	IAsynchronousCallback m_setTrackPos = new IAsynchronousCallback()
	{
		public void callback(final Object object)
		{
			m_activity.runOnUiThread(
    			new Runnable() 
    			{
    				public void run() 
    				{
    					setTrackPos((Integer)object);
    				}
    			});			
		}
	};
	
	// Asynchronous messages to play a particular uri
	IAsynchronousCallback m_playUriAction = new IAsynchronousCallback()
	{
		// Each of these play callbacks pairs a fixed message name with the URI it is given and
		// ignores a null payload; the message name is the only difference between them.
		public void callback(Object object)
		{
			if(object != null)
				playAction("playUri", (String)object); 
		}
	};
	
	IAsynchronousCallback m_playInboxAction = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			if(object != null)
				playAction("playInbox", (String)object); 
		}
	};
	
	IAsynchronousCallback m_playLibraryAction = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			if(object != null)
				playAction("playLibrary", (String)object); 
		}
	};
	
	IAsynchronousCallback m_playDownloadsAction = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			if(object != null)
				playAction("playDownloads", (String)object); 
		}
	};
	
	IAsynchronousCallback m_playPersonalAction = new IAsynchronousCallback()
	{
		public void callback(Object object)
		{
			if(object != null)
				playAction("playPersonal", (String)object); 
		}
	};
	
	/*
	 * Implementation
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		// Runs before onCreate and onCreateView, so m_stateMgr and m_activity are ready by the
		// time the views are wired.
		super.onAttach(activity);
		m_activity = (ActivityActionBar) activity;

        //retrieve spotimote && statemgr
        m_application = (Spotimote) activity.getApplication();
        m_stateMgr = m_application.getStateMgr();       
        
		//load image from logo resource ...
		BitmapFactory.Options myOptions = new BitmapFactory.Options();
		// Decodes at the resource's native size in 32-bit ARGB with dithering; if decoding returns
		// null, refreshCover falls back to the drawable of the same name.
		myOptions.inScaled = false;
		myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		myOptions.inPurgeable = true;
		myOptions.inDither = true;
		m_bitmap = BitmapFactory.decodeResource(getResources(), R.raw.spotimote, myOptions);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
		// Created here so that onDestroy always has a timer to cancel, even if the hide timer was
		// never reset.
		m_stateTrackInfoTimer = new Timer();
		m_stateTrackInfoTask = new StateTrackInfoTask();

		//start asynchronous callback thread
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		// Blocks until the new thread reports that it has started, so the notify methods called
		// later post to a running thread.
		m_asynchronousCallbackThread.waitThreadStart();
    }
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		m_view = inflater.inflate(R.layout.state_fragment, container, false);
		
		//gesture
		if(m_stateMgr.gestureLibraryLoaded())
		{
			GestureOverlayView gestures = (GestureOverlayView) m_view.findViewById(R.id.mainGestures);
			if(gestures != null)
				gestures.addOnGesturePerformedListener(this);
		}
		
        //initialize state indicators
		initializeInteractions();
		// Must run before the lock check below, since it assigns m_stateTrackInfo.
		initializeStateIndicators();
		refreshLockTrackState(); 

		// When the panel is not locked it starts hidden and only appears once refreshGlobalState
		// sees a track or artist change.
		if(!m_stateMgr.lockTrackInfo())
			m_stateTrackInfo.setVisibility(View.GONE);
				
        return m_view;
    }
    
    @Override
    public void onStart()
    {
		super.onStart();
		// The lock flag lives in StateMgr, so its icon is re-synced every time the fragment
		// becomes visible again.
		refreshLockTrackState();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
		// Cancelling first stops a pending hide task from touching views after destruction; the
		// code then stops the callback thread and joins it, and an interrupt during the join is
		// only printed.
		m_stateTrackInfoTimer.cancel();
		m_asynchronousCallbackThread.stopThread();
    	try 
    	{
			m_asynchronousCallbackThread.join();
		} 
    	catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
        // Pairs with setMain in onResume, so the fragment is only registered with the application
        // while it is resumed.
        m_application.unsetMain(this); 
    }

    @Override
    public void onResume()
    {
    	super.onResume();

        //register as main fragment
        m_application.setMain(this);

        //set global params
        View mainLayout = m_view.findViewById(R.id.stateControlLayout);
       	// stateControlLayout is assumed to exist, while stateOptional is null-checked because it
       	// may be missing from the layout.
       	mainLayout.setBackgroundColor(m_application.getBackgroundColor());
        
       	mainLayout = m_view.findViewById(R.id.stateOptional);
       	if(mainLayout != null)
        	mainLayout.setBackgroundColor(m_application.getBackgroundColor());
       	
        //update layout
    	refreshGlobalState();  
		// Brings the views up to StateMgr's current state whenever the fragment resumes; track
		// position is not refreshed here.
		refreshCover();      
    }
    
	//post callback to the asynchronous callback thread
	public void callAsyncCallback(IAsynchronousCallback callback, Object object)
	{
		try 
		{
			// A failed post is only printed, and the callback is dropped.
			m_asynchronousCallbackThread.postMessage(callback, object);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}

    private void initializeInteractions()
    {
		m_actionLockTrackInfo = (ImageButton)m_view.findViewById(R.id.actionLockTrackInfo);
		if(m_actionLockTrackInfo != null)
		{
			m_actionLockTrackInfo.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Unlocking starts the 5000 ms hide countdown at once; locking just keeps the
					// panel up, since hideTrackInfo returns early while the panel is locked.
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					if(m_stateMgr.lockTrackInfo())
					{
						m_stateMgr.setLockTrackInfo(false);
						resetHideTrackInfoTimer();
					}
					else
					{
						m_stateMgr.setLockTrackInfo(true);
					}
					refreshLockTrackState();
				}
			});
		}
		
		m_actionStarTrack = (ImageButton)m_view.findViewById(R.id.actionStarTrack);
		if(m_actionStarTrack != null)
		{
			m_actionStarTrack.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					m_stateMgr.changeCurrentTrackStarredState();
				}
			});
		}
		
		// Unlike the lock and star buttons, the play, previous, next, shuffle, repeat and sound
		// views are not null-checked, so the layout must contain them.
		m_playButton = (ImageButton)m_view.findViewById(R.id.actionPlayPause);
		m_playButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				
    		    // When the player is not running, a tap launches it instead of toggling playback.
    		    if(m_application.getStateMgr().isSpotifyLaunched())
    		    	m_application.getStateMgr().simpleActionPlayPause();
    		    else
    		    	m_activity.launchSpotify();
			}
		});	

		ImageButton imageButton = (ImageButton)m_view.findViewById(R.id.actionPrev);
		imageButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
     		   	// Previous, next, shuffle and repeat always call the activity's launch method
     		   	// first and then send the action, whatever the current launch state is.
     		   	m_activity.launchSpotify();
				m_application.getStateMgr().simpleActionPreviousTrack();
			}
		});	
		
		imageButton = (ImageButton)m_view.findViewById(R.id.actionNext);
		imageButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
     		   	m_activity.launchSpotify();
				m_application.getStateMgr().simpleActionNextTrack();
			}
		});		
		
		imageButton = (ImageButton)m_view.findViewById(R.id.actionShuffle);
		imageButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
     		   	m_activity.launchSpotify();
				m_application.getStateMgr().simpleActionShuffle();
			}
		});		
		
		imageButton = (ImageButton)m_view.findViewById(R.id.actionRepeat);
		imageButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
     		   	m_activity.launchSpotify();
				m_application.getStateMgr().simpleActionRepeat();
			}
		});	
		
		TextView currentTrack = (TextView)m_view.findViewById(R.id.stateCurrentTrack);
		currentTrack.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				// A tap on either text builds both menus, so this check and the matching one for
				// the artist only see null the first time.
				if(m_trackMenu == null)
					preparePopupMenus();
     		   	m_trackMenu.show(v, m_activity.getContentView());		
			}
		});
		
		TextView currentArtist = (TextView)m_view.findViewById(R.id.stateCurrentArtist);
		currentArtist.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if(m_artistMenu == null)
					preparePopupMenus();
     		   	m_artistMenu.show(v, m_activity.getContentView());		
			}
		});
		
		m_soundButton = (ImageButton) m_view.findViewById(R.id.actionSound);
		m_soundButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// A computer volume of -1 forces the phone volume view back on, with no haptic
				// feedback; any other value toggles between the phone and computer volume views.
				if(m_stateMgr.getComputerVolumeLevel() == -1)
					m_stateMgr.setShowComputerVolumeLevel(false);
				else
				{
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
					m_stateMgr.setShowComputerVolumeLevel(!m_stateMgr.showComputerVolumeLevel());
				}
				refreshVolumeState();
			}
		});	
    }
    
    private void initializeStateIndicators()
    {
    	//volume level
    	m_stateVolumeLevel = (SeekBar) m_view.findViewById(R.id.stateVolumeLevel);
    	// Only the release of the bar sends a value, so a drag does not queue one message per
    	// progress step.
    	m_stateVolumeLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{

			}
			
    		public void onStartTrackingTouch(SeekBar seekBar) 
			{
				
			}
			
    		public void onStopTrackingTouch(SeekBar seekBar) 
			{
    			// The phone-volume path launches the player before posting; the computer-volume
    			// path posts without launching.
    			if(!m_stateMgr.showComputerVolumeLevel())
    			{
    	        	//launch spotify
    	            m_activity.launchSpotify();   		
    			
    				//update cb
    				m_application.callAsyncCallback(m_setVolumeLevel, seekBar.getProgress());
    			
    				//ok
    				return;
    			}
    			
				m_application.callAsyncCallback(m_setComputerVolumeLevel, seekBar.getProgress());
			}
    	});
    	
    	//track pos
    	m_stateTrackPos = (SeekBar) m_view.findViewById(R.id.statePos);
    	m_stateTrackPos.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{

			}
			
    		public void onStartTrackingTouch(SeekBar seekBar) 
			{
    			// Restarting the timer on touch and again on release keeps the panel from hiding
    			// during a drag, and it then hides 5000 ms after the finger lifts.
    			resetHideTrackInfoTimer();
			}
			
    		public void onStopTrackingTouch(SeekBar seekBar) 
			{				
    			resetHideTrackInfoTimer();
    			m_application.callAsyncCallback(m_setTrackPos, seekBar.getProgress());
			}
    	});
    	
    	// These are the same views the click listeners were attached to; the references are kept
    	// so refreshGlobalState can swap their icons.
    	m_stateShuffle = (ImageButton) m_view.findViewById(R.id.actionShuffle);
    	m_stateRepeat = (ImageButton) m_view.findViewById(R.id.actionRepeat);
    	
    	//current track
    	m_stateCurrentTrack = (TextView) m_view.findViewById(R.id.stateCurrentTrack);
    	m_stateCurrentTrack.setText("");
    	
    	//current artist
    	m_stateCurrentArtist= (TextView) m_view.findViewById(R.id.stateCurrentArtist);
    	m_stateCurrentArtist.setText("");
    	
    	//cover
		m_stateCover = (ImageView)m_view.findViewById(R.id.stateCover);    	
    	m_stateCover.setOnClickListener(new View.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    			// A tap on the cover toggles the panel. On the hide path the pending timer is
    			// cancelled, but hideTrackInfo does nothing while the panel is locked, so a locked
    			// panel stays visible.
    			if(m_stateTrackInfo.getVisibility() == View.GONE)
    			{
    				showTrackInfo();
    				resetHideTrackInfoTimer();
    			}
    			else
    			{
        			if(m_stateTrackInfoTimer != null)
        				m_stateTrackInfoTimer.cancel();
        			hideTrackInfo();
    			}
    		}
    	});
    	
    	m_stateCover.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v) 
			{
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				m_stateMgr.forceRetrieveCover();
				// Returning false leaves the long press unconsumed, so Android can still deliver
				// the ordinary click, which toggles the panel, when the finger lifts.
				return false;
			}
		});
    	
    	m_stateTrackInfo = m_view.findViewById(R.id.stateOptional);
    	m_stateTrackInfo.setOnTouchListener(new View.OnTouchListener() 
    	{    	
    		@Override 
    		public boolean onTouch(View view, MotionEvent event) 
    		{
    			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				resetHideTrackInfoTimer();
				// Every touch event in the panel, moves included, gives feedback and restarts the
				// countdown; returning true consumes the event.
				return true; 
    		}
    	});
    }

    /**
     * Item ids come from the same integer resources the two click listeners compare against, so
     * the menu ids and the listener checks stay matched.
     */
    private void preparePopupMenus()
    {
    	m_trackMenu = new PopupMenu(m_activity);
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search); 
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_info), getString(R.string.gd_info), R.drawable.action_info); 
		m_trackMenu.addMenuItem(getResources().getInteger(R.integer.action_favorites), getString(R.string.add_favorite), R.drawable.favorites); 
		m_trackMenu.setOnItemClickListener(mTrackActionListener);			    	
		
    	m_artistMenu = new PopupMenu(m_activity);
		m_artistMenu.addMenuItem(getResources().getInteger(R.integer.action_search), getString(R.string.search), R.drawable.action_search); 
		m_artistMenu.setOnItemClickListener(mArtistActionListener);		
    }
    
    public void notifyGlobalStateChanged()
    {
    	// Safe to call from any thread because it only posts; the actual view updates happen later
    	// on the UI thread.
    	callAsyncCallback(m_globalStateChanged, null);
    }

    public void notifyCoverChanged()
    {
    	callAsyncCallback(m_coverChanged, null);
    }
    
    public void notifyTrackPosChanged()
    {
    	callAsyncCallback(m_trackPosChanged, null);
    }
    
    private void refreshVolumeState()
    {
		// -1 means no computer volume is available. It turns the computer view off here, so the
		// setProgress below never receives -1.
		int computerVolume = m_stateMgr.getComputerVolumeLevel();
		if(computerVolume == -1)
			m_stateMgr.setShowComputerVolumeLevel(false);
    	
	    if(m_stateMgr.showComputerVolumeLevel())
	    	m_soundButton.setImageDrawable(this.getResources().getDrawable(R.drawable.pc_sound));
	    else
	    	m_soundButton.setImageDrawable(this.getResources().getDrawable(R.drawable.sound));

	    if(m_stateMgr.showComputerVolumeLevel())
	    	m_stateVolumeLevel.setProgress(computerVolume);
	    else
	        m_stateVolumeLevel.setProgress(m_stateMgr.getVolumeLevel());
    }
    
    private void refreshGlobalState()
    {
    	//volume level
    	refreshVolumeState();
    	
    	//shuffle
        if(m_stateMgr.isShuffleActive())
	        m_stateShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.shuffle));
        else
	    	m_stateShuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.shuffle_off));
	   
	    //repeat
        if(m_stateMgr.isRepeatActive())
	        m_stateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.repeat));
	    else
	    	m_stateRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.repeat_off));
	    
	    //track / artist
	    String currentTrack = m_stateCurrentTrack.getText().toString();
	    String currentArtist = m_stateCurrentArtist.getText().toString();
	    String newCurrentTrack = m_stateMgr.getCurrentTrack();
	    String newCurrentArtist = m_stateMgr.getCurrentArtist();
	    
	    //will display track ? (missing values compare as empty text)
	    boolean show = false;
	    // Null values count as empty text and the comparison ignores case, so "song" replacing
	    // "Song" shows nothing, while a track that becomes null when "Song" was displayed does
	    // show the panel.
	    if(!(newCurrentTrack != null ? newCurrentTrack : "").equalsIgnoreCase(currentTrack)
	    		|| !(newCurrentArtist != null ? newCurrentArtist : "").equalsIgnoreCase(currentArtist))
	    	show = true;
    	
	    //state update
	    if(newCurrentTrack != null) 
	    {
	    	// The underline covers the whole text and shows that the text opens a menu when
	    	// tapped.
	    	SpannableString text = new SpannableString(newCurrentTrack);
	    	text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
	        m_stateCurrentTrack.setText(text);
	    }
	    else
	    {
	    	m_stateCurrentTrack.setText("");
	    }

	    if(newCurrentArtist != null) 
	    {
	    	SpannableString text = new SpannableString(newCurrentArtist);
	    	text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
	        m_stateCurrentArtist.setText(text);
	    }
	    else
	    {
	    	m_stateCurrentArtist.setText("");
	    }
	   
	    //play / pause
	    if(m_stateMgr.isPlaying())
	    {
	    	m_playButton.setImageResource(R.drawable.pause);
	    	// The star button is shown only while playing and for a premium identity; every other
	    	// case hides it.
	    	if(m_application.getIdentityMgr().isPremiumUser())
	    	{
	        	m_actionStarTrack.setVisibility(View.VISIBLE);
	        	if(m_stateMgr.isCurrentTrackStarred())
	        		m_actionStarTrack.setImageResource(R.drawable.star);
	        	else
	        		m_actionStarTrack.setImageResource(R.drawable.not_starred);
	    	}
	        else
	        	m_actionStarTrack.setVisibility(View.GONE);
	    }
	    else
	    {
	    	if(m_stateMgr.isSpotifyLaunched())
		    	m_playButton.setImageResource(R.drawable.play);
	    	else
		    	m_playButton.setImageResource(R.drawable.not_launched);
		    m_actionStarTrack.setVisibility(View.GONE);
	    }	    
	    
	    // Runs after the texts are updated so the panel opens with the new values, and it also
	    // starts the 5000 ms hide countdown.
	    if(show)
	    {
	    	showTrackInfo();
	    	resetHideTrackInfoTimer();
	    }
    }
    
    private void refreshCover()
    {
		//cover
		Bitmap cover = m_stateMgr.getCover();
		// Fallback order is the StateMgr cover, then the decoded logo, then the drawable resource;
		// the scale type is FIT_CENTER in every branch.
		if(cover != null)
		{
			m_stateCover.setImageBitmap(cover);
	    	m_stateCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		else
		{
			if(m_bitmap != null)
				m_stateCover.setImageBitmap(m_bitmap);
			else
				m_stateCover.setImageResource(R.drawable.spotimote);
			m_stateCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}	
    }
    
    /**
     * The progress is written even when the bar is hidden, so it is already correct when the bar
     * reappears.
     */
    private void refreshTrackPos()
    {
    	//track pos activation
    	if(m_stateMgr.gotTrackPos())
	    	m_stateTrackPos.setVisibility(View.VISIBLE);
	    else
	    	m_stateTrackPos.setVisibility(View.GONE);
    	
    	//progress set
	    m_stateTrackPos.setProgress(m_stateMgr.getTrackPos());
    }
    
    private void refreshLockTrackState()
    {
    	if(m_actionLockTrackInfo != null)
    	{
		    if(m_stateMgr.lockTrackInfo())
		    	m_actionLockTrackInfo.setImageDrawable(this.getResources().getDrawable(R.drawable.lock));
		    else
		    	m_actionLockTrackInfo.setImageDrawable(this.getResources().getDrawable(R.drawable.unlock));
    	}
    }
    
    /**
     * Each reset discards the old timer and its thread and schedules a single hide 5000 ms from
     * now, so only the last touch counts.
     */
    private void resetHideTrackInfoTimer()
    {
		if(m_stateTrackInfoTimer != null)
			m_stateTrackInfoTimer.cancel();
			
		m_stateTrackInfoTimer = new Timer();
		m_stateTrackInfoTask = new StateTrackInfoTask(); 			
		m_stateTrackInfoTimer.schedule(m_stateTrackInfoTask, 5000);	
    }
    
    private void hideTrackInfo()
    {
    	// A locked panel never hides. Hiding also stops position notifications, which
    	// showTrackInfo starts again, so position updates run only while the panel is visible.
    	if(m_stateMgr.lockTrackInfo())
    		return;
    	
    	m_stateMgr.stopTrackPosNotification();
		Animation hideAnimation = AnimationUtils.loadAnimation(m_activity, R.anim.alpha);
		hideAnimation.reset();
		m_stateTrackInfo.startAnimation(hideAnimation);
		m_stateTrackInfo.setVisibility(View.GONE);			
    }
    
    private void showTrackInfo()
    {
		// Does nothing unless the panel is GONE, so repeated calls neither replay the animation
		// nor restart position notifications.
		if(m_stateTrackInfo.getVisibility() != View.GONE)
			return;
	
		m_stateMgr.startTrackPosNotification();
		Animation showAnimation = AnimationUtils.loadAnimation(m_activity, R.anim.alphain);
		showAnimation.reset();
		m_stateTrackInfo.startAnimation(showAnimation);
		m_stateTrackInfo.setVisibility(View.VISIBLE);
    }
    
    /**
     * Runs on the Timer's thread, so it moves the hide onto the UI thread before touching views.
     */
    private class StateTrackInfoTask extends TimerTask
	{
    	@Override
		public void run()
		{
    		m_activity.runOnUiThread(new Runnable()
    		{
    			public void run()
    			{
    				hideTrackInfo();
    			}
    		});
		}
	};
            
    private void setVolumeLevel(Integer volume)
    {
		// Wraps the level in a SetVolumeLevelMsg and sends it as "setVolumeLevel"; a send failure
		// is only printed.
		Spotify.SetVolumeLevelMsg.Builder setVolumeMsgBuilder = Spotify.SetVolumeLevelMsg.newBuilder();
		setVolumeMsgBuilder.setVolumeLevel(volume);
		try 
		{
			m_application.getNetworkLayer().sendMessage("setVolumeLevel", setVolumeMsgBuilder.build().toByteArray(), true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Uses the same message type as setVolumeLevel; only the message name, "setComputerVolume",
     * differs.
     */
    private void setComputerVolumeLevel(Integer volume)
    {
		Spotify.SetVolumeLevelMsg.Builder setVolumeMsgBuilder = Spotify.SetVolumeLevelMsg.newBuilder();
		setVolumeMsgBuilder.setVolumeLevel(volume);
		try 
		{
			m_application.getNetworkLayer().sendMessage("setComputerVolume", setVolumeMsgBuilder.build().toByteArray(), true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
    
    private void setTrackPos(Integer trackPos)
    {
		// Wraps the seek-bar progress in a SetTrackPosMsg sent as "setTrackPos"; it is reached
		// through m_setTrackPos when the position bar is released.
		Spotify.SetTrackPosMsg.Builder setTrackPosMsgBuilder = Spotify.SetTrackPosMsg.newBuilder();
		setTrackPosMsgBuilder.setTrackPos(trackPos);
		try 
		{
			m_application.getNetworkLayer().sendMessage("setTrackPos", setTrackPosMsgBuilder.build().toByteArray(), true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }
        
    //client requests to play a particular uri...
    private void playAction(String action, String uri)
    {    	
		// The caller's action string becomes the network message name, and the URI travels as the
		// PlayUriMsg payload.
		Spotify.PlayUriMsg.Builder playUriMsgBuilder = Spotify.PlayUriMsg.newBuilder();
		playUriMsgBuilder.setUri(uri);
		
        try 
        {			
			m_application.getNetworkLayer().sendMessage(action, playUriMsgBuilder.build().toByteArray(), true);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
    }

	/**
	 * GestureLibrary.recognize returns predictions sorted by descending score, so the first one is
	 * the best. A score of 4.0 or less is ignored, names that match none of the six actions do
	 * nothing, and unlike the buttons the player is not launched first.
	 */
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) 
	{
		//find in gesture library
		ArrayList<Prediction> predictions = m_stateMgr.getGestureLibrary().recognize(gesture);
		
		//nothing ?!
		if(predictions.size() == 0)
			return;
		
		//not sure ?
		Prediction bestPrediction = predictions.get(0);
		if(bestPrediction.score <= 4.0)
			return;
	
		//action	
		if(bestPrediction.name.equals("VolumeUp"))
		{
			m_application.getStateMgr().simpleActionVolumeUp();
		}
		else if(bestPrediction.name.equals("VolumeDown"))
		{
			m_application.getStateMgr().simpleActionVolumeDown();
		}
		else if(bestPrediction.name.equals("NextTrack"))
		{
			m_application.getStateMgr().simpleActionNextTrack();
		}
		else if(bestPrediction.name.equals("PreviousTrack"))
		{
			m_application.getStateMgr().simpleActionPreviousTrack();
		}
		else if(bestPrediction.name.equals("Repeat"))
		{
			m_application.getStateMgr().simpleActionRepeat();
		}
		else if(bestPrediction.name.equals("Shuffle"))
		{
			m_application.getStateMgr().simpleActionShuffle();
		}	
	}
}
