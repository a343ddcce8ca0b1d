package com.ralteto.NetworkMgr;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;
import com.ralteto.NetworkMgr.exceptions.KeywordNotHandledException;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Dispatches incoming peer messages to callbacks registered by keyword. Each connection gets its
 * own looper thread from getNewMsgHandlerThread, and that Thread is the handle later passed to
 * handlePeerMsg and stopMsgHandlerThread.
 */
public class PeerMsgHandler
{
	public interface PeerMsgHandlerCallback
	{
		// handle reply is called if the network msg is a reply.
		void handleReply(NetworkMsg networkMsg);
		// return true if the network msg is handled
		boolean handleMessage(NetworkMsg networkMsg);
		// handle exception, e.g error in message handler
		// or in reply to a message
		void exception(Exception e);
		
	}
	
	// to handle a new peer msg
	// the handler is triggered by the keyword field of the network msg
	// if a reply is expected, the handler must return the data to be
	// included in the reply
	public interface MessageCallback
	{
		// keyword to be use to retrieve this callback
		String getKeyword();
		// message handler, must return reply data if required
		byte[] messageHandler(byte[] msgData) throws Exception;
		// set to true if we must reply to this message
		boolean requireReply();
	}
	
	/**
	 * Guards m_messageCallbacks, which handler threads read while other threads may add callbacks.
	 */
	private Lock m_messageCallbacksLock;
	private HashMap<String, MessageCallback> m_messageCallbacks;
	/**
	 * Holds the connection and callbacks only weakly, so this thread does not keep them alive.
	 * Once either is collected, incoming messages are dropped or reported instead of handled.
	 */
	private class PeerMsgHandlerThread extends Thread
	{
		// thread parameters
		private WeakReference<NetworkConnection> m_networkConnection;
		private PeerMsgHandler m_peerMsgHandler;
		private WeakReference<PeerMsgHandlerCallback> m_peerMsgHandlerCallback;
		public PeerMsgHandlerThread(PeerMsgHandler peerMsgHandler, NetworkConnection networkConnection, PeerMsgHandlerCallback peerMsgHandlerCallback)
		{
			m_peerMsgHandler = peerMsgHandler;
			m_networkConnection = new WeakReference<NetworkConnection>(networkConnection);
			m_peerMsgHandlerCallback = new WeakReference<PeerMsgHandlerCallback>(peerMsgHandlerCallback);
		}
		@Override
		public void run() 
		{
			// The Looper must be prepared before createHandler so the Handler binds to this
			// thread's queue. loop() blocks until HANDLE_STOP_MSG quits it.
			Looper.prepare();
			createHandler();
			m_handlerCreated.countDown();
			Looper.loop();
		}
		
		private volatile Handler m_handler;
		// Released once m_handler exists; getNewMsgHandlerThread waits for it.
		private final CountDownLatch m_handlerCreated = new CountDownLatch(1);
		// to stop the handler
		public static final int HANDLE_STOP_MSG = 0;
		// to handle a network peer msg
		public static final int HANDLE_PEER_MSG = 1;
		@SuppressLint("HandlerLeak")
		private void createHandler()
		{
			m_handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					// arg1 selects the action, arg2 carries the reply flag (1 = reply, 0 =
					// request) and obj the NetworkMsg.
					switch(msg.arg1)
					{
						case HANDLE_STOP_MSG:
						{
							// Ends loop() so run() returns and join() in stopMsgHandlerThread can
							// complete. Messages still queued are discarded.
							Looper.myLooper().quit();
							break;
						}
						case HANDLE_PEER_MSG:
						{
							// Logging here instead of rethrowing keeps one bad message from ending
							// the looper thread.
							try {
								handlePeerMsg((NetworkMsg)msg.obj, msg.arg2);
							} catch (Exception e) {
								// don't throw exception, exception must be caught by the handler
								e.printStackTrace();
							}
							break;
						}
					}
				}
			};
		}
		// handle a network peer msg
		// reply : boolean, set to true if the msg is a reply
		@SuppressWarnings("deprecation")
		private void handlePeerMsg(NetworkMsg networkMsg, int reply) throws Exception
		{
			PeerMsgHandlerCallback callbacks = m_peerMsgHandlerCallback.get();
			if(callbacks == null)
			{
				throw new Exception("missing peer callbacks");
			}
			NetworkConnection networkConnection = m_networkConnection.get();
			if(networkConnection == null)
			{
				callbacks.exception(new Exception("missing peer callbacks"));
				return;
			}
			// For a request, the general callback gets the first chance. Returning true skips
			// keyword dispatch, and no reply is sent.
			if(reply == 0 && callbacks.handleMessage(networkMsg))
			{
				// nothing to do
				return;
			}
			// Replies go only to handleReply, never to keyword callbacks.
			if(reply == 1)
			{
				// a reply msg
				callbacks.handleReply(networkMsg);
				return;
			}
			// The status set below decides what the peer receives.
			NetworkMsg networkReplyMsg = new NetworkMsg();

			MessageCallback messageCallback;
			messageCallback = m_peerMsgHandler.getMessageCallback(networkMsg.m_msgKeyword);
			if(messageCallback == null)
			{
				// keyword not registered in the message callback list.
				networkReplyMsg.m_replyStatus = NetworkMsg.ReplyStatus.ReplyKeywordNotHandled; 
				// An unknown keyword is reported locally and is also answered with
				// ReplyKeywordNotHandled below.
				callbacks.exception(new KeywordNotHandledException("Can't handle message", networkMsg.m_msgKeyword));
			}
			else
			{
				// keyword identified as a message, call the message handler
				try
				{
					byte[] replyData = messageCallback.messageHandler(networkMsg.m_msgData);
					networkReplyMsg.m_replyStatus = NetworkMsg.ReplyStatus.ReplySuccess; 
					networkReplyMsg.m_replyData = replyData;
				}
				catch (Exception e)
				{
					// The handler's failure is sent back as ReplyMsgFailed, with no reply data.
					networkReplyMsg.m_replyStatus = NetworkMsg.ReplyStatus.ReplyMsgFailed; 
					callbacks.exception(new Exception("message handler error", e));
				}
			}
			
			// Unknown keywords are always answered so the sender learns of them. Known keywords
			// are answered only when requireReply() is true.
			if(messageCallback == null || messageCallback.requireReply())
			{
				// we must sent a reply to this message
				try
				{
					// complete the reply msg from the network msg
					networkReplyMsg.generateReply(networkMsg);
					// send it to the source
					networkConnection.sendMessage(networkReplyMsg);
				}
				catch (Exception e)
				{
					callbacks.exception(new Exception("unable to send reply", e));
				}
			}
		}
		
		public void newPeerMsg(NetworkMsg networkMsg, boolean reply)
		{
			// The boolean is encoded as 1/0 in arg2, matching the reply check in handlePeerMsg.
			postMessage(HANDLE_PEER_MSG, (reply ? 1 : 0), networkMsg);
		}
		public void stopThread()
		{
			postMessage(HANDLE_STOP_MSG, 0, null);
		}
		private void postMessage(int arg1, int arg2, Object obj)
		{
			// Nothing is posted while m_handler is null. getNewMsgHandlerThread returns only once
			// run() has created it.
			if(m_handler != null)
			{
				Message msg = m_handler.obtainMessage();
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				msg.obj = obj;
				m_handler.sendMessage(msg);
			}
		}
	}
	/**
	 * Returns the already started thread. Keep it for handlePeerMsg and stopMsgHandlerThread.
	 */
	public Thread getNewMsgHandlerThread(NetworkConnection networkConnection, PeerMsgHandlerCallback peerMsgHandlerCallback)
	{
		// create the msg handler thread
		PeerMsgHandlerThread peerMsgHandlerThread = new PeerMsgHandlerThread(this, networkConnection, peerMsgHandlerCallback);
		
		// start the msg handler thread
		peerMsgHandlerThread.start();
		// wait for its handler, so a message or stop posted right away is not dropped
		try
		{
			peerMsgHandlerThread.m_handlerCreated.await();
		}
		catch(InterruptedException e) {}
		
		return peerMsgHandlerThread;
	}
	/**
	 * thread must come from getNewMsgHandlerThread, otherwise the cast throws ClassCastException.
	 * Blocks until the looper exits, so it must not be called from that thread itself.
	 */
	public void stopMsgHandlerThread(Thread thread)
	{
		PeerMsgHandlerThread peerMsgHandlerThread = (PeerMsgHandlerThread)thread;
		// request msg handler thread exit
		peerMsgHandlerThread.stopThread();
		// wait until msg handling threads are exited
		try 
		{
			peerMsgHandlerThread.join();
		}
		catch(InterruptedException e) {}
	}
	/**
	 * Only queues the message and returns without waiting for it to be handled.
	 */
	public void handlePeerMsg(Thread thread, NetworkMsg networkMsg, boolean reply)
	{
		PeerMsgHandlerThread peerMsgHandlerThread = (PeerMsgHandlerThread)thread;
		peerMsgHandlerThread.newPeerMsg(networkMsg, reply);
	}
	
	
	
	public PeerMsgHandler()
	{
		m_messageCallbacksLock = new ReentrantLock();
		m_messageCallbacks = new HashMap<String, MessageCallback>();
	}

	// register a message callback in the message handler
	// MessageCallback : the handler callback
	// raise KeywordAlreadyHandledException : keyword already used
	public void addMessageCallback(MessageCallback messageCallback) throws KeywordAlreadyHandledException, InvalidParameterException
	{
		if(messageCallback == null)
		{
			throw new InvalidParameterException("can't add message callback, parameter is null");
		}
		if(messageCallback.getKeyword() == null)
		{
			throw new InvalidParameterException("can't add message callback, keyword is null");
		}
		// The check and the put happen under one lock hold, so two callers cannot register the
		// same keyword.
		m_messageCallbacksLock.lock();
		// check that the keyword is not already used
		if(m_messageCallbacks.containsKey(messageCallback.getKeyword()))
		{
			// keyword already used, raise an exception
			m_messageCallbacksLock.unlock();
			throw new KeywordAlreadyHandledException(messageCallback.getKeyword());
		}
		// keyword not yet used, store the message callback information
		m_messageCallbacks.put(messageCallback.getKeyword(), messageCallback);
		m_messageCallbacksLock.unlock();
	}
	
	// get a message callback from the message handler
	// keyword : the callback keyword
	// Return : the message callback.
	// return null if parameter is null or message callback not found
	public MessageCallback getMessageCallback(String keyword)
	{
		MessageCallback messageCallback;
		m_messageCallbacksLock.lock();
		messageCallback = m_messageCallbacks.get(keyword);
		m_messageCallbacksLock.unlock();
		return messageCallback;
	}
}
