/*
 * Robolectric tests of when ConnectionMgr tries saved peers and how it counts their successive
 * failures. setUp builds a NetworkCore while offline, waits for it to see the foreground, then
 * stops both of its timers, so checkConnection runs only when a test calls it. A loopback port
 * with no listener makes every try fail, and a local HttpServer speaking the protobuf messages
 * makes one succeed. m_callbacks records each peer reported connected.
 */
package com.ralteto.networkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.ralteto.NetworkMgr.Peer;
import com.ralteto.NetworkMgr.Protobuf.Msgs;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class ConnectionMgrTest {
	/**
	 * While this is the active network the device counts as online (see OnlineTest); setting null
	 * instead stops all tries.
	 */
	private static final NetworkInfo ONLINE = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

	private final List<MappedPeer> m_connectedPeers = new CopyOnWriteArrayList<>();
	private final NetworkCore.NetworkCoreInterface m_callbacks = (connected, peer, cause) -> {
		if (connected) m_connectedPeers.add(peer);
	};
	private Context m_context;
	private ShadowConnectivityManager m_connectivity;
	private WifiManager m_wifi;
	private NetworkCore m_core;
	private ConnectionMgr m_mgr;

	@Before
	public void setUp() throws Throwable {
		m_context = RuntimeEnvironment.getApplication();
		m_connectivity = shadowOf((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE));
		m_wifi = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);
		// Lists this package as a foreground process, which the core's foreground tracker must
		// notice for the wait below to end early.
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(m_context.getPackageName(), 4242, null);
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) m_context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(app));

		// Offline while the core's own timer runs, so its ticks try nothing.
		m_connectivity.setActiveNetworkInfo(null);
		Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
		m_core = new NetworkCore(m_context, m_callbacks, 0);
		long deadline = System.currentTimeMillis() + 5000;
		while (m_core.getOnForeground().applicationInBackground() && System.currentTimeMillis() < deadline) Thread.sleep(10);
		// Stop both timers and wait for their threads, so only the test drives checkConnection.
		m_core.finalize();
		m_core.getOnForeground().m_timer.cancel();
		// Joins only new threads named Timer, the java.util.Timer default, each for at most 5 s;
		// before holds the threads that existed before the core.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer")) t.join(5000);
		}
		m_mgr = m_core.getConnectionMgr();
		// Online only now, after the timers are gone, so no tick of theirs can try a peer.
		m_connectivity.setActiveNetworkInfo(ONLINE);
		setWifi(false);
	}

	@After
	public void tearDown() {
		m_mgr.disconnectFromPeer(false);
	}

	private void setWifi(boolean on) throws Exception {
		android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(on ? "192.168.1.20" : "0.0.0.0"));
		shadowOf(m_wifi).setConnectionInfo(info);
		m_wifi.setWifiEnabled(on);
	}

	/** A loopback port with nothing listening: every connect is refused at once. */
	private static String deadPort() throws IOException {
		// Port 0 asks the OS for a free port, and the socket is closed before the number is
		// returned, so nothing listens there.
		try (ServerSocket s = new ServerSocket(0)) {
			return Integer.toString(s.getLocalPort());
		}
	}

	private static MappedPeer savedPeer(String id, String port) {
		MappedPeer peer = new MappedPeer();
		peer.setAddress("127.0.0.1");
		peer.setPort(port);
		peer.setId(id);
		return peer;
	}

	@Test
	public void failuresOnASeenPeerAddUpOnlyWhileTriesAreAllowed() throws Exception {
		MappedPeer saved = savedPeer("srv", deadPort());
		m_mgr.addPeer(saved);
		// Announces the same id at the same dead port as if found by discovery, so the saved peer
		// counts as seen.
		m_mgr.newPeer(new Peer("127.0.0.1", saved.getPort(), "srv", null));
		// Each online check tries the seen peer and is refused, so the count goes 0, 1, 2.
		m_mgr.checkConnection();
		m_mgr.checkConnection();
		assertEquals(2, saved.getSuccessiveFailedConnectionCount());

		// Neither an offline check nor a manual-connecting one may try, so the count stays 2 and
		// nothing connects.
		m_connectivity.setActiveNetworkInfo(null);
		m_mgr.checkConnection();
		m_connectivity.setActiveNetworkInfo(ONLINE);
		m_mgr.setConnectingManually(true);
		m_mgr.checkConnection();
		assertEquals(2, saved.getSuccessiveFailedConnectionCount());
		assertFalse(m_mgr.isConnected());
		assertTrue(m_connectedPeers.isEmpty());
	}

	@Test
	public void aSuccessfulConnectionClearsTheFailureCount() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Echoes each Msg id in a Reply: connect gets a ConnectReply with a token, wait is held
		// 100 ms and answered ReplyTimeout, and anything else gets plain ReplySuccess.
		server.createContext("/", exchange -> {
			try {
				Msgs.Msg msg = Msgs.Msg.parseFrom(exchange.getRequestBody().readAllBytes());
				Msgs.Reply.Builder reply = Msgs.Reply.newBuilder().setId(msg.getId()).setStatus(Msgs.ReplyStatus.ReplySuccess);
				if (msg.getKeyword().equals("connect")) {
					reply.setData(Msgs.ConnectReply.newBuilder().setToken("tok").build().toByteString());
				} else if (msg.getKeyword().equals("wait")) {
					Thread.sleep(100);
					reply.setStatus(Msgs.ReplyStatus.ReplyTimeout);
				}
				byte[] body = reply.build().toByteArray();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		server.start();
		try {
			// Saved with a dead port while newPeer gives the server's port, so the success shows
			// that the announced port is the one tried.
			MappedPeer saved = savedPeer("srv", deadPort());
			saved.setDefault(true);
			// Starting from 3 shows that one success resets the count to 0; the callback then
			// receives this saved instance, not the Peer.
			saved.setSuccessiveFailedConnectionCount(3);
			m_mgr.addPeer(saved);
			m_mgr.newPeer(new Peer("127.0.0.1", Integer.toString(server.getAddress().getPort()), "srv", null));
			m_mgr.checkConnection();
			assertTrue(m_mgr.isConnected());
			assertEquals(0, saved.getSuccessiveFailedConnectionCount());
			assertEquals(List.of(saved), m_connectedPeers);
			m_mgr.disconnectFromPeer(false);
			assertFalse(m_mgr.isConnected());
			// A manual disconnect leaves no server details behind.
			assertNull(m_mgr.getCurrentPeerId());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void aBlindTryWaitsForMulticastOnWifiAndNeedsTheForeground() throws Exception {
		MappedPeer saved = savedPeer("srv", deadPort());
		// These flags allow a blind try: newPeer is never called, so the peer is never seen.
		saved.setAutoConnect(true);
		saved.setConnectWhenUnavailable(true);
		m_mgr.addPeer(saved);

		setWifi(true);
		// On wifi the first check makes no try; after didntSentMultiOnCurrentNetwork(false) the
		// next one tries and fails once.
		m_mgr.checkConnection();
		assertEquals(0, saved.getSuccessiveFailedConnectionCount());
		m_mgr.didntSentMultiOnCurrentNetwork(false);
		m_mgr.checkConnection();
		assertEquals(1, saved.getSuccessiveFailedConnectionCount());

		setWifi(false);
		// Off wifi, with the flag true, the blind try still happens and the count reaches 2.
		m_mgr.didntSentMultiOnCurrentNetwork(true);
		m_mgr.checkConnection();
		assertEquals(2, saved.getSuccessiveFailedConnectionCount());

		// Set straight on the tracker; in the background no try is made and the count stays 2.
		m_core.getOnForeground().m_applicationInBackground = true;
		m_mgr.checkConnection();
		assertEquals(2, saved.getSuccessiveFailedConnectionCount());
	}
}
