/*
 * A worker thread with its own Looper that runs IAsynchronousCallback objects one at a time, in
 * queue order. m_handler is created inside run, so callers must start the thread and call
 * waitThreadStart before posting anything. postMessage appends to the queue and postMessageFront
 * jumps ahead of it. stopThread also goes to the front, so the loop quits before any callbacks
 * still waiting in the queue run.
 */
package com.ralteto.android.spotimote;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AsynchronousCallbackThread extends Thread {
	private static final int HANDLE_CALLBACK = 0;
	private static final int HANDLE_STOP = 1;
	private class CallbackData {
		public IAsynchronousCallback callback;
		public Object obj;
	}
	private Handler m_handler;

	private Object m_threadStartedObject = new Object();
	/**
	 * Set true before notifyAll; the waiter re-checks it in a loop, so a notify that comes before
	 * the wait, or a spurious wakeup, is still handled.
	 */
	private boolean m_ready = false;
	
	/**
	 * If interrupted, it prints the trace and returns, possibly before the handler exists.
	 */
	public void waitThreadStart() {
		try {
			synchronized (m_threadStartedObject) {
				while (!m_ready) {
					m_threadStartedObject.wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void threadStarted() {
		m_ready = true;
		synchronized (m_threadStartedObject) {
			m_threadStartedObject.notifyAll();
		}
	}
	
	public void run() {
		// Order matters: the Looper must be prepared before the Handler is created, the Handler
		// must exist before waiters are released, and loop comes last because it blocks until
		// quit.
		Looper.prepare();
		createHandler();
	   threadStarted();
	    Looper.loop();
	}
	
	private void createHandler() {
		m_handler = new Handler() {
		    public void handleMessage(Message msg) {
		    	 // process incoming messages here
		    	if (msg.arg1 == HANDLE_STOP) {
		        	// Looper.quit discards the messages still queued, so pending callbacks are
		        	// dropped.
		        	Looper.myLooper().quit();
		        } else if (msg.arg1 == HANDLE_CALLBACK) {
		        	CallbackData callbackData = (CallbackData) msg.obj;
		        	callbackData.callback.callback(callbackData.obj);
		        }
		    }
		};
	}
	
	public void stopThread() {
		// Posted to the front, so callbacks already queued are not run before the thread stops.
		postMessageFront(HANDLE_STOP, 0, null);
	}
	
	private void postMessageFront(int arg1, int arg2, Object obj) {
		Message msg = m_handler.obtainMessage();
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
	
		m_handler.sendMessageAtFrontOfQueue(msg);
	}
	
	public void postMessageFront(IAsynchronousCallback callback, Object obj) {
		Message msg = m_handler.obtainMessage();
		msg.arg1 = HANDLE_CALLBACK;
		
		CallbackData callbackData = new CallbackData();
		callbackData.callback = callback;
		callbackData.obj = obj;
		
		msg.obj = callbackData;
	
		m_handler.sendMessageAtFrontOfQueue(msg);
	}
	
	public void postMessage(IAsynchronousCallback callback, Object obj) {
		Message msg = m_handler.obtainMessage();
		msg.arg1 = HANDLE_CALLBACK;
		
		CallbackData callbackData = new CallbackData(); 
		callbackData.callback = callback;
		callbackData.obj = obj; 
		
		msg.obj = callbackData;
		
		m_handler.sendMessage(msg);
	}
}
