/*
 * Tracks whether this app's own process is in the foreground by polling ActivityManager once per
 * second on a Timer thread. The task writes a shared flag under m_lock, and
 * applicationInBackground reads it under the same lock. The flag starts true, so callers see
 * background until a poll first finds the process in the foreground.
 */
package com.ralteto.networkcore;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OnForeground {
    NetworkCore				m_networkCore;
    Lock					m_lock;
    boolean					m_applicationInBackground;
    Timer 					m_timer;
    AppStateTimerTask 		m_timerTask;
    
    public OnForeground(NetworkCore networkCore) {
    	m_networkCore = networkCore;
    	m_lock = new ReentrantLock();
    	m_applicationInBackground = true;
    	m_timer = new Timer();
    	m_timerTask = new AppStateTimerTask(networkCore);
    	m_timer.schedule(m_timerTask, 0, 1000);
    }

    public boolean applicationInBackground() {
    	boolean ret;
    	m_lock.lock();
    	ret = m_applicationInBackground;
    	m_lock.unlock();
        return ret;
    }
    
    private class AppStateTimerTask extends TimerTask {
    	/**
    	 * Zero means the process has not been found yet. After the first match by package name,
    	 * later polls match by this pid instead.
    	 */
    	private int 						m_pid = 0;
    	private NetworkCore					m_networkCore;
    	
    	public AppStateTimerTask(NetworkCore networkCore) {
    		m_networkCore = networkCore;
    	}
    	
		@Override
		public void run() {
			ActivityManager activityManager = (ActivityManager) m_networkCore.getContext().getSystemService(Context.ACTIVITY_SERVICE);
	        List< RunningAppProcessInfo > procInfos = activityManager.getRunningAppProcesses();
	        int i;
	        for (i = 0; i < procInfos.size(); ++i) {
	        	if (m_pid == 0) {
	        		if (procInfos.get(i).processName.equals(m_networkCore.getContext().getPackageName())) {
	        			m_pid = procInfos.get(i).pid;
	        			break;
	        		}
	        	}
	        	else {
	        		if (m_pid == procInfos.get(i).pid) {
	        			break;
	        		}
	        	}
	        }
	        // i stays below the list size only when the loop broke on a match. With no match, the
	        // flag keeps its previous value.
	        if (i < procInfos.size()) {
	        	m_lock.lock();
	        	// Any importance other than IMPORTANCE_FOREGROUND, such as visible or service,
	        	// counts as background.
	        	if (procInfos.get(i).importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	        		m_applicationInBackground = true;
	        	}
	        	else {
	        		m_applicationInBackground = false;
	        	}
	        	m_lock.unlock();
	        }
		}
    }
}
