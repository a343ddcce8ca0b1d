package com.ralteto.networkcore;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Looper thread for core work. The message kind is carried in arg1.
 */
public class NetworkCoreThread extends Thread
{
	private static final int	HANDLE_CONNECT		= 0;
	private static final int	HANDLE_STOP			= 1;
	public static final int		HANDLE_RET_CONNECT	= 200;

	private Handler				m_handler;

	private NetworkCore			m_networkCore;

	private Object				m_threadStartedObject;
	
	private boolean m_ready;

	public NetworkCoreThread(NetworkCore networkCore)
	{
		m_networkCore = networkCore;

		m_threadStartedObject = new Object();
		
		m_ready = false;
	}

	/**
	 * The loop covers spurious wakeups. If interrupted, it returns and the thread may not be ready
	 * yet.
	 */
	public void waitThreadStart()
	{
		try
		{
			synchronized (m_threadStartedObject)
			{
				while (!m_ready)
				{
					m_threadStartedObject.wait();
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private void threadStarted()
	{
		m_ready = true;
		
		synchronized (m_threadStartedObject)
		{
			m_threadStartedObject.notifyAll();			
		}
	}

	@Override
	public void run()
	{
		// The Handler binds to the current thread's looper, so it must be created here, after
		// prepare and before loop.
		Looper.prepare();

		createHandler();

		threadStarted();

		// Blocks until HANDLE_STOP quits the looper.
		Looper.loop();
	}

	private void createHandler()
	{
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.arg1)
				{
					case HANDLE_CONNECT:
						handleConnect();
						break;
					case HANDLE_STOP:
						Looper.myLooper().quit();
						break;
					default:
						break;
				}
			}
		};
	}

	private void handleConnect()
	{
		
	}

	/**
	 * Posted to the front, so stop runs before any queued connect.
	 */
	public void stopThread()
	{
		postMessageFront(HANDLE_STOP, 0, null);
	}

	public void connect()
	{
		postMessage(HANDLE_CONNECT, 0, null);
	}

	/**
	 * Post message to the top of the queue
	 * 
	 * @param arg1 message arg1
	 * @param arg2 message arg2
	 * @param obj  message object
	 */
	private void postMessageFront(int arg1, int arg2, Object obj)
	{
		// m_handler exists only after the thread has started, so posting needs waitThreadStart to
		// have returned.
		Message m = m_handler.obtainMessage();
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = obj;
		m_handler.sendMessageAtFrontOfQueue(m);
	}

	/**
	 * Post message to the core thread
	 * 
	 * @param arg1 message arg1
	 * @param arg2 message arg2
	 * @param obj  message object
	 */
	private void postMessage(int arg1, int arg2, Object obj)
	{
		Message m = m_handler.obtainMessage();
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = obj;
		m_handler.sendMessage(m);
	}

	/**
	 * Post message to a specific thread
	 * 
	 * @param handler destination handler
	 * @param arg1 message arg1
	 * @param arg2 message arg2
	 * @param obj  message object
	 */
	private void postMessage(Handler handler, int arg1, int arg2, Object obj)
	{
		Message m = handler.obtainMessage();
		m.arg1 = arg1;
		m.arg2 = arg2;
		m.obj = obj;
		handler.sendMessage(m);
	}

}
