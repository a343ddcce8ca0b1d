/*
 * Application object that builds one instance of each shared manager at process start and hands
 * them out through getters, so activities and managers reach one another through it. onCreate
 * makes the network layer first, because the preferences handler comes from its core, and then the
 * managers. It then starts the asynchronous callback thread and only after that registers itself
 * for preference and connection callbacks. The background colour and country sit behind one lock
 * and the wide-screen flag behind another. On each connection the server's version is fetched on
 * the callback thread, and a long toast warns when it differs from SERVER_VERSION.
 */
package com.ralteto.android.spotimote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.ralteto.NetworkMgr.NetworkMsg;
import com.ralteto.NetworkMgr.NetworkPeer;
import com.ralteto.NetworkMgr.Protobuf.Msgs;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Associate.AssociatesMgr;
import com.ralteto.android.spotimote.BackgroundService.BackgroundService;
import com.ralteto.android.spotimote.Favorites.FavoritesMgr;
import com.ralteto.android.spotimote.Identity.IdentityMgr;
import com.ralteto.android.spotimote.InternalContainer.InternalContainerMgr;
import com.ralteto.android.spotimote.Lookup.UriLookupMgr;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Playlists.PlaylistsMgr;
import com.ralteto.android.spotimote.Queue.QueueMgr;
import com.ralteto.android.spotimote.Search.SearchMgr;
import com.ralteto.android.spotimote.StateMgr.ActivityState;
import com.ralteto.android.spotimote.StateMgr.CoverMgr;
import com.ralteto.android.spotimote.StateMgr.StateFragment;
import com.ralteto.android.spotimote.StateMgr.StateMgr;
import com.ralteto.networkcore.PreferencesHandler;

import greendroid.app.GDApplication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Spotimote extends GDApplication implements PreferencesHandler.PreferenceClient, NetworkLayer.NetworkLayerInterface
{	
	/**
	 * Protocol version this client expects; any other value the server reports, higher or lower,
	 * triggers the update toast.
	 */
	private static final int SERVER_VERSION = 6;
	private AssociatesMgr m_associatesMgr;
	private CurrentActivity m_currentActivity;
	private StateMgr m_stateMgr;
	private CoverMgr m_coverMgr;
	private SearchMgr m_searchMgr;
	private NetworkLayer m_networkLayer;
	private FavoritesMgr m_favoritesMgr;
	private IdentityMgr m_identityMgr;
	private PlaylistsMgr m_playlistsMgr;
	private InternalContainerMgr m_internalContainerMgr;
	private UriLookupMgr m_uriLookupMgr;
	private StateFragment m_main;
	private PreferencesHandler m_preferencesHandler;
	private UsageTracker m_usageTracker;
	private QueueMgr m_queueMgr;
	/**
	 * Guards m_color and m_country, which onPreference writes and the getters read.
	 */
	private Lock m_preferencesLock;
	private int m_color;
	private String m_country;
	private boolean m_wideScreen;
	private Lock m_wideScreenLock;
	private Toast mToast;
	
	private AsynchronousCallbackThread m_asynchronousCallbackThread;
	
	@Override
	public void onCreate()
	{	
		super.onCreate();
		
		// One Toast is reused so a new message cancels and replaces the previous one rather than
		// queueing behind it.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		m_preferencesLock = new ReentrantLock();
		m_wideScreen = false;
		m_wideScreenLock = new ReentrantLock();
		Resources resources = getResources();
		m_color = resources.getColor(R.color.background);
		
		try {
			m_networkLayer = new NetworkLayer(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		m_preferencesHandler = m_networkLayer.getNetworkCore().getPreferencesHandler();
		m_associatesMgr = new AssociatesMgr(this);
				
		m_currentActivity = new CurrentActivity();
		m_stateMgr = new StateMgr(this);
		
		// CoverMgr and StateMgr refer to each other: the state manager is built first and handed
		// to the cover manager, then it is given the cover manager back.
		m_coverMgr = new CoverMgr(this, m_stateMgr);
		m_stateMgr.setCoverMgr(m_coverMgr);
		
		m_searchMgr = new SearchMgr(this);
		m_favoritesMgr = new FavoritesMgr(this);
		m_identityMgr = new IdentityMgr(this);
		m_playlistsMgr = new PlaylistsMgr(this);
		m_internalContainerMgr = new InternalContainerMgr(this);
		m_uriLookupMgr = new UriLookupMgr(this);
		
		m_usageTracker = new UsageTracker(this, 600);
		m_queueMgr = new QueueMgr(this);
		startThread();
		m_preferencesHandler.addPreferencesClient(this);
		m_networkLayer.addCallbacks(this);
	}

	@Override
    public Class getHomeActivityClass() 
    {
        return ActivityState.class;
    }
	
	private void startService()
	{		
		Intent service = new Intent(this, BackgroundService.class);
        startService(service);
	}
	
	private void startThread()
	{
		m_asynchronousCallbackThread = new AsynchronousCallbackThread();
		m_asynchronousCallbackThread.start();
		m_asynchronousCallbackThread.waitThreadStart();
	}
	
	@Override
	protected void finalize() throws Throwable
	{	
		// Stops the callback thread and waits for it to end before the object's own finalization.
		m_asynchronousCallbackThread.stopThread();
		m_asynchronousCallbackThread.join();
		
		super.finalize();
	}
	
	/**
	 * Queues the callback with its argument on the asynchronous callback thread and returns at
	 * once; a failure to post is only printed, so the callback then never runs.
	 */
	public void callAsyncCallback(IAsynchronousCallback callback, final Object arg)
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
	
	public CurrentActivity getCurrentActivity()
	{
		return m_currentActivity;
	}
	
	public AssociatesMgr getAssociatesMgr()
	{
		return m_associatesMgr;
	}
	
	public NetworkLayer getNetworkLayer()
	{
		return m_networkLayer;
	}
	
	public StateMgr getStateMgr()
	{
		return m_stateMgr;
	}
	
	public SearchMgr getSearchMgr()
	{
		return m_searchMgr;
	}
	
	public FavoritesMgr getFavoritesMgr()
	{
		return m_favoritesMgr;
	}
	
	public IdentityMgr getIdentityMgr()
	{
		return m_identityMgr;
	}
	
	public PlaylistsMgr getPlaylistsMgr()
	{
		return m_playlistsMgr;
	}
	
	public InternalContainerMgr getInternalContainerMgr()
	{
		return m_internalContainerMgr;
	}
	
	public UriLookupMgr getUriLookupMgr()
	{
		return m_uriLookupMgr;
	}
	
	public PreferencesHandler getPreferencesHandler()
	{
		return m_preferencesHandler;
	}
	
	public StateFragment getMain()
	{
		return m_main;
	}
	
	public UsageTracker getUsageTracker()
	{
		return m_usageTracker;
	}
	
	public QueueMgr getQueueMgr()
	{
		return m_queueMgr;
	}
	
	public CoverMgr getCoverMgr()
	{
		return m_coverMgr;
	}
	
	public void setMain(StateFragment main)
	{
		m_main = main;
	}
	
	/**
	 * Clears the main fragment only if the caller is the one registered, so a fragment going away
	 * cannot clear a newer one set in the meantime.
	 */
	public void unsetMain(StateFragment main)
	{
		if (m_main == main)
		{
			m_main = null;
		}
	}
	
	public int getBackgroundColor()
	{
		int color;
		
		m_preferencesLock.lock();
		color = m_color;
		m_preferencesLock.unlock();
		
		return color;
	}
	
	public String getCountry()
	{
		String country;
		
		m_preferencesLock.lock();
		country = m_country;
		m_preferencesLock.unlock();
		
		return country;
	}
	
	public void setWideScreen(boolean isWideScreen)
	{
		m_wideScreenLock.lock();
		m_wideScreen = isWideScreen;
		m_wideScreenLock.unlock();
	}
	
	public boolean isWideScreen()
	{
		boolean wideScreen;
		m_wideScreenLock.lock();
		wideScreen = m_wideScreen;
		m_wideScreenLock.unlock();
		
		return wideScreen;
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();	
		m_networkLayer.stop();
	}

	/**
	 * Logs the full stack trace under the app's log tag at debug level and also prints it to
	 * standard error.
	 */
	public void exceptionCallback(Exception e)
	{
		Writer result = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(result);
	    e.printStackTrace(printWriter);
	    
	    Log.d(getString(R.string.log_tag), "exception : " + result.toString());
		e.printStackTrace();
	}
	
	@Override
	public void onPreference(SharedPreferences sharedPref, boolean isFirstCall) 
	{
		m_preferencesLock.lock();
		// Falls back to the resource background colour when no colour was saved; country stays
		// null when the key is absent. isFirstCall is not used.
		m_color = sharedPref.getInt(getString(R.string.preferences_ui_color), getResources().getColor(R.color.background));
		m_country = sharedPref.getString(getString(R.string.preferences_country), null);
		m_preferencesLock.unlock();
		
		// When no country has been saved, the device locale's country code, for example "FR", is
		// written so later reads find it; an existing value is never overwritten.
		if (m_country == null && !sharedPref.contains(getString(R.string.preferences_country)))
		{
			SharedPreferences.Editor editor = m_preferencesHandler.getPreferencesEditor();
			
			Log.d("test", "country : " + Locale.getDefault().getCountry());
			editor.putString(getString(R.string.preferences_country), Locale.getDefault().getCountry());
			editor.commit();
		}
	}

	@Override
	public void connectedCallback(Associate associate) 
	{
		// sendMessageAndWait blocks until a reply arrives, so the version check runs on the
		// callback thread instead of inside the connection callback.
		callAsyncCallback(m_checkServerVersion, null);
	}

	@Override
	public void disconnectedCallback() 
	{	
	}
	
	IAsynchronousCallback m_checkServerVersion = new IAsynchronousCallback()
	{

		@Override
		public void callback(final Object arg) 
		{
			checkServerVersion();
		}
		
	};
	
	private void checkServerVersion()
	{
		try
		{
			NetworkPeer.NetworkReply networkReply = m_networkLayer.sendMessageAndWait("serverVersion", null, true);
			
			// A missing or failed reply is ignored without a warning; send and parse errors are
			// only printed.
			if (networkReply != null && networkReply.status == NetworkMsg.ReplyStatus.ReplySuccess)
			{
				Msgs.ServerVersionReply reply = Msgs.ServerVersionReply.parseFrom(networkReply.reply);
				if (reply.getVersion() != SERVER_VERSION)
				{
					// Cancel first so an earlier toast is replaced and the long duration applies
					// to this message.
					mToast.cancel();
					mToast.setText(R.string.server_update_required);
					mToast.setDuration(Toast.LENGTH_LONG);
					mToast.show();
				}
			}
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
	}
}
