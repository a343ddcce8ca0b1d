package com.ralteto.networkcore;

import android.content.Context;

import com.ralteto.NetworkMgr.PeerMsgHandler;
import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

/**
 * Owns the connection manager, the preferences handler, the timer and the core thread.
 */
public class NetworkCore
{
	private NetworkCoreThread	m_networkCoreThread;

	// Core objects

	private WeakReference<NetworkCoreInterface>	m_callbacks;

	private Context								m_context;
	
	private OnForeground m_onForeground;

	private ConnectionMgr m_connectionMgr;
	private PreferencesHandler m_preferencesHandler;
	
	private NetworkCoreTimer m_networkCoreTimer;
	
	/**
	 * The ConnectionMgr is built before the PreferencesHandler, so its constructor must not use
	 * getPreferencesHandler. The constructor returns only once the core thread's looper is ready,
	 * so messages can be posted right away.
	 */
	public NetworkCore(Context context, NetworkCoreInterface callbacks, int port)
	{
		// Init
		
		m_context = context;

		// Held weakly; getCallbacks may return null, so every caller checks for it.
		m_callbacks = new WeakReference<NetworkCore.NetworkCoreInterface>(callbacks);
		
		m_onForeground = new OnForeground(this);

		m_connectionMgr = new ConnectionMgr(this, port);
		m_preferencesHandler = new PreferencesHandler();

		m_networkCoreTimer = new NetworkCoreTimer(this);
		
		// Start the NetworkCoreThread

		startCoreThread();
	}

	/**
	 * Start the NetworkCoreThread
	 */
	private void startCoreThread()
	{
		m_networkCoreThread = new NetworkCoreThread(this);

		m_networkCoreThread.start();

		m_networkCoreThread.waitThreadStart();
	}
	
	/**
	 * Stop goes to the front of the core queue; join waits for the looper to quit.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		// Stop the timers
		
		m_networkCoreTimer.stop();
		
		m_onForeground.m_timer.cancel();
		
		// Stop the NetworkCoreThread
		
		m_networkCoreThread.stopThread();
		
		m_networkCoreThread.join();
		
		super.finalize();
	}
	
	NetworkCoreInterface getCallbacks()
	{
		return m_callbacks.get();
	}
	
	/**
	 * Return the core thread
	 * 
	 * @return core thread
	 */
	public NetworkCoreThread getCoreThread()
	{
		return m_networkCoreThread;
	}

	/**
	 * NetworkCore context
	 * 
	 * @return context
	 */
	public Context getContext()
	{
		return m_context;
	}
	
	/**
	 * NetworkCore preferencesHandler
	 * 
	 * @return preferencesHandler
	 */
	public PreferencesHandler getPreferencesHandler()
	{
		return m_preferencesHandler;
	}
	
	/**
	 * NetworkCore connection manager
	 * 
	 * @return connection manager
	 */
	public ConnectionMgr getConnectionMgr()
	{
		return m_connectionMgr;
	}
	
	/**
	 * NetworkCore on foreground
	 * 
	 * @return on foreground
	 */
	public OnForeground getOnForeground()
	{
		return m_onForeground;
	}
	
	public void addMessageCallback(PeerMsgHandler.MessageCallback callback) throws KeywordAlreadyHandledException, InvalidParameterException
	{
		m_connectionMgr.addMessageCallback(callback);
	}

	public interface NetworkCoreInterface
	{

		/**
		 * Connection callback. Called when we are connected to a peer or when
		 * we are disconnected.
		 * 
		 * @param connected
		 *            : do we are now connected or not.
		 * @param mappedPeer
		 *            : mapped peer informations, if we are connected or not.
		 * @param cause
		 *            : null if disconnected normally, otherwise, what create
		 *            disconnection.
		 */
		public void connectedCallback(boolean connected, MappedPeer mappedPeer, Exception cause);
	}

}
