/*
 * Links the favorites screen to the network layer. On connect it asks the peer to start clipboard
 * notifications and refreshes the attached fragment; on disconnect it tells the fragment to clear.
 * Each incoming "clipboardNotification" message is parsed as a protobuf ClipboardMsg. Its URI is
 * kept under a lock for getLastReceivedUri and is also passed to the attached fragment. The
 * fragment attaches and detaches through setActivityFavorites and unsetActivityFavorites.
 */
package com.ralteto.android.spotimote.Favorites;

import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.android.spotimote.Associate.Associate;
import com.ralteto.android.spotimote.Network.NetworkLayer;
import com.ralteto.android.spotimote.Protobuf.Favorites;
import com.ralteto.android.spotimote.Spotimote;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FavoritesMgr implements NetworkLayer.NetworkLayerInterface
{
	private FavoritesFragment m_favoritesFragment;
	private ArrayAdapterFavorite m_favoritesAdapter;
	private Spotimote m_application;
	private String m_lastReceivedUri;
	private boolean m_displayedInfoDialog;
	private Lock m_lastReceivedUriLock;
	
	public FavoritesMgr(Spotimote application)
	{
		m_application = application;
		m_favoritesAdapter = new ArrayAdapterFavorite(application, application);
		m_lastReceivedUri = null;
		m_lastReceivedUriLock = new ReentrantLock();
		m_displayedInfoDialog = false;
		
		// Field initialisers run before this body, so m_clipboardCallback is already built when it
		// is registered. A failure here is only printed, which leaves this manager without network
		// callbacks.
		try
		{
			m_application.getNetworkLayer().addCallbacks(this);
			m_application.getNetworkLayer().addMessageCallback(m_clipboardCallback);			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public boolean displayedInfoDialog()
	{
		return m_displayedInfoDialog;
	}
	
	public void setInfoDialogDisplayed(boolean cond)
	{
		m_displayedInfoDialog = cond;
	}
	
	public ArrayAdapterFavorite getFavoritesAdapter()
	{
		return m_favoritesAdapter;
	}
	
	public void setActivityFavorites(FavoritesFragment favoritesFragment)
	{
		m_favoritesFragment = favoritesFragment;
	}
	
	public void unsetActivityFavorites(FavoritesFragment favoritesFragment)
	{
		// The field is cleared only when the caller is the fragment currently stored, so an old
		// fragment's teardown cannot detach a newer one.
		if (m_favoritesFragment == favoritesFragment)
		{
			m_favoritesFragment = null;
		}
	}
	
	public String getLastReceivedUri()
	{
		String last;
		
		m_lastReceivedUriLock.lock();
		last = m_lastReceivedUri;
		m_lastReceivedUriLock.unlock();
		
		return last;
	}
	
	public void startClipboardNotification()
	{
		NetworkLayer nl = m_application.getNetworkLayer();

		
		// Nothing is sent while disconnected. connectedCallback calls this again once a connection
		// exists.
		if (nl.isConnected())
		{
			try 
			{
				m_application.getNetworkLayer().sendMessage("startClipboardNotifications", null, true);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	public void stopClipboardNotification()
	{
		NetworkLayer nl = m_application.getNetworkLayer();
		
		if (nl.isConnected())
		{
			try
			{
				m_application.getNetworkLayer().sendMessage("stopClipboardNotifications", null, true);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}

	}
	
	private PeerMsgHandler.MessageCallback m_clipboardCallback = new PeerMsgHandler.MessageCallback()
	{
		@Override
		public String getKeyword()
		{
			return "clipboardNotification";
		}

		@Override
		public boolean requireReply()
		{
			return false;
		}

		@Override
		public byte[] messageHandler(byte[] params) throws Exception
		{
			// The URI is stored before the fragment is notified, so getLastReceivedUri already
			// returns it when the fragment reacts.
			Favorites.ClipboardMsg clipboardMsg = Favorites.ClipboardMsg.parseFrom(params);
			
			m_lastReceivedUriLock.lock();
			m_lastReceivedUri = clipboardMsg.getUri();
			m_lastReceivedUriLock.unlock();
			
			{
				// The field is read once into a local, so the null check and the call use the same
				// fragment even if it is unset meanwhile.
				FavoritesFragment favoritesFragment = m_favoritesFragment;
				if (favoritesFragment != null)
				{
					favoritesFragment.notifyClipboard(clipboardMsg.getUri());
				}
			}
			
			// requireReply is false, so null is returned and no reply payload is sent.
			return null;
		}
	};

	@Override
	public void connectedCallback(Associate associate)
	{
		// Clipboard notifications are requested again on each connection before the fragment
		// reloads its list.
		startClipboardNotification();
		{
			FavoritesFragment favoritesFragment = m_favoritesFragment;
			if (favoritesFragment != null)
			{
				favoritesFragment.refresh();
			}
		}
	}

	@Override
	public void disconnectedCallback()
	{
		FavoritesFragment favoritesFragment = m_favoritesFragment;
		if (favoritesFragment != null)
		{
			favoritesFragment.notifyClean();
		}
	}
}
