/*
 * Same main-thread callback posting as ActivityAsynchronousCallbackMgr, but built on
 * ActivitySaveCurrentNoGd, a FragmentActivity without the action bar, still with current-activity
 * tracking.
 */
package com.ralteto.android.spotimote;

import android.os.Handler;
import android.os.Message;

public class ActivityAsynchronousCallbackMgrNoGd extends ActivitySaveCurrentNoGd {
	private Handler m_handler;
	private static final int HANDLE_CALLBACK = 0;
	
	private class CallbackData {
		public IAsynchronousCallback callback;
		public Object obj;
	}
	
	public ActivityAsynchronousCallbackMgrNoGd() {
		// The Handler binds to the constructing thread's Looper, normally the main thread, which
		// is where callbacks will run.
		createHandler();
	}
	
	private void createHandler() {
		m_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only messages tagged HANDLE_CALLBACK in arg1 are unpacked and run.
				if (msg.arg1 == HANDLE_CALLBACK) {
					CallbackData callbackData = (CallbackData) msg.obj;
					callbackData.callback.callback(callbackData.obj);
				}
			}
		};
	}
	
	public void callAsyncCallback(IAsynchronousCallback callback, Object obj) {
		Message msg = m_handler.obtainMessage();
		
		msg.arg1 = HANDLE_CALLBACK;
		
		CallbackData callbackData = new CallbackData(); 
		callbackData.callback = callback;
		callbackData.obj = obj; 
		
		msg.obj = callbackData;
		
		m_handler.sendMessage(msg);
	}
}
