/*
 * Checks the core's connection manager once per second on a java.util.Timer background thread,
 * starting at construction. stop ends the timer.
 */
package com.ralteto.networkcore;

import java.util.Timer;
import java.util.TimerTask;

public class NetworkCoreTimer {
	private NetworkCore						m_networkCore;
	private Timer 							m_timer;
	private CoreTimerTask					m_coreTimerTask;

	public NetworkCoreTimer(NetworkCore networkCore) {
		m_networkCore = networkCore;
		m_timer = new Timer();
		m_coreTimerTask = new CoreTimerTask(m_networkCore);
		// A delay of 0 and a period of 1000 ms mean the first check runs at once and then repeats
		// every second.
		m_timer.schedule(m_coreTimerTask, 0, 1000);
	}

	public void stop() {
		m_timer.cancel();
	}

	private class CoreTimerTask extends TimerTask {
		private NetworkCore m_networkCore;

		public CoreTimerTask(NetworkCore networkCore) {
			m_networkCore = networkCore;
		}

		@Override
		public void run() {
			m_networkCore.getConnectionMgr().checkMulticastState();
			m_networkCore.getConnectionMgr().checkConnection();
		}
	}
}
