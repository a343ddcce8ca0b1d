/*
 * Order matters here: manual connecting is switched on before finalize so no automatic try starts
 * while the core stops, and the connection is dropped before the discovery threads are stopped.
 */
package com.ralteto.networkcore;

/**
 * Test helper: stops a NetworkCore's timer, core thread, discovery threads and connection, so the
 * next test's application starts on free ports.
 */
public class NetworkCoreShutdown {

	public static void shutdown(NetworkCore core) throws Throwable {
		ConnectionMgr connectionMgr = core.getConnectionMgr();
		connectionMgr.setConnectingManually(true);
		core.finalize();
		connectionMgr.disconnectFromPeer(true);
		connectionMgr.m_networkMgr.getMulticastMgr().stopThreads();
	}
}
