/*
 * Runs MulticastMgr's reply listener on a free loopback port, connects to it as a server would and
 * writes protobuf MsgBroadcastReply bytes. Results arrive through the callbacks in blocking queues
 * that the test polls with a timeout. The replier list is also driven directly to check duplicates
 * by id and the 500-entry limit.
 */
package com.ralteto.NetworkMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralteto.NetworkMgr.Protobuf.Broadcast;
import com.ralteto.NetworkMgr.exceptions.MaximumMulticastRepliersException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class MulticastMgrTest {
	private final LinkedBlockingQueue<Peer> m_peers = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Exception> m_exceptions = new LinkedBlockingQueue<>();
	private final MulticastMgr.MulticastCallbacks m_callbacks = new MulticastMgr.MulticastCallbacks() {
		public void exception(Exception e) { m_exceptions.add(e); }
		public void newPeer(Peer peer) { m_peers.add(peer); }
		public void didntSentMultiOnCurrentNetwork(boolean b) {}
	};

	/**
	 * Binding to port 0 makes the OS pick an unused port; the socket is closed so MulticastMgr can
	 * listen on that number.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Connects to the listener, retrying until it accepts. */
	private static Socket connect(int port) throws Exception {
		// The listener thread starts asynchronously, so the first attempts can be refused; after 5
		// s the last IOException is thrown and fails the test.
		long deadline = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				return new Socket(InetAddress.getLoopbackAddress(), port);
			} catch (IOException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(20);
			}
		}
	}

	/** Writes one reply the way a server does. */
	private static void sendReply(int port, Broadcast.MsgBroadcastReply reply) throws Exception {
		// writeTo adds no length prefix, so closing the socket is what ends the reply on the wire.
		try (Socket s = connect(port)) {
			OutputStream out = s.getOutputStream();
			reply.writeTo(out);
			out.flush();
		}
	}

	@Test
	public void aReplierReportedTwiceIsKeptOnce() throws Exception {
		int port = freePort();
		MulticastMgr mgr = new MulticastMgr(RuntimeEnvironment.getApplication(), m_callbacks, port);
		// While a packet is out the listener takes replies even with multicast not allowed.
		mgr.sentMulticastPacket(true);
		MulticastMgr.ThreadMulticastWaitReply listener = mgr.new ThreadMulticastWaitReply();
		listener.start();
		try {
			Broadcast.MsgBroadcastReply reply = Broadcast.MsgBroadcastReply.newBuilder()
					.setIp("127.0.0.1").setPort(5116).setId("srv-1").setName("Desk").build();
			sendReply(port, reply);
			Peer peer = m_peers.poll(5, TimeUnit.SECONDS);
			assertNotNull(peer);
			assertEquals("127.0.0.1", peer.getAddress());
			assertEquals("5116", peer.getPort());
			assertEquals("srv-1", peer.getId());
			assertEquals("Desk", peer.getName());

			sendReply(port, reply);
			// The repeated reply still reaches newPeer, yet the list keys on id: srv-2 at the same
			// address is accepted, and after clearing, srv-1 is accepted again.
			assertNotNull(m_peers.poll(5, TimeUnit.SECONDS));
			assertFalse(mgr.addMulticastReplier(new Peer("Desk", "127.0.0.1", "5116", "srv-1", null)));
			assertTrue(mgr.addMulticastReplier(new Peer("Desk", "127.0.0.1", "5116", "srv-2", null)));
			mgr.clearMulticastRepliers();
			assertTrue(mgr.addMulticastReplier(new Peer("Desk", "127.0.0.1", "5116", "srv-1", null)));
		} finally {
			// Stopping and joining in finally keeps the listener from outliving a failed test and
			// holding the port.
			listener.comStop();
			listener.join(5000);
		}
	}

	@Test
	public void aTruncatedReplyIsReportedAndItsConnectionClosed() throws Exception {
		int port = freePort();
		MulticastMgr mgr = new MulticastMgr(RuntimeEnvironment.getApplication(), m_callbacks, port);
		mgr.sentMulticastPacket(true);
		MulticastMgr.ThreadMulticastWaitReply listener = mgr.new ThreadMulticastWaitReply();
		listener.start();
		try (Socket s = connect(port)) {
			byte[] reply = Broadcast.MsgBroadcastReply.newBuilder()
					.setIp("127.0.0.1").setPort(5116).setId("srv-1").setName("Desk").build().toByteArray();
			// The last 2 bytes are cut off; shutdownOutput sends end of stream but leaves the
			// input open to see the listener close its side.
			s.getOutputStream().write(reply, 0, reply.length - 2);
			s.shutdownOutput();
			assertEquals("multicast reply error", m_exceptions.poll(5, TimeUnit.SECONDS).getMessage());
			// With a 5 s read timeout, a listener that never closes fails the test with
			// SocketTimeoutException instead of hanging; -1 means it closed.
			s.setSoTimeout(5000);
			assertEquals(-1, s.getInputStream().read());
			assertTrue(m_peers.isEmpty());
		} finally {
			listener.comStop();
			listener.join(5000);
		}
	}

	@Test
	public void repliersBeyondTheLimitAreRefused() {
		// No listener runs here, so port 1 is never opened; only the replier list is used.
		MulticastMgr mgr = new MulticastMgr(RuntimeEnvironment.getApplication(), m_callbacks, 1);
		for (int i = 0; i < 500; i++) {
			assertTrue(mgr.addMulticastReplier(new Peer("127.0.0.1", "5116", "srv-" + i, null)));
		}
		assertFalse(mgr.addMulticastReplier(new Peer("127.0.0.1", "5116", "srv-500", null)));
		// poll without a wait expects the exception to have been reported before
		// addMulticastReplier returned false.
		assertTrue(m_exceptions.poll() instanceof MaximumMulticastRepliersException);
	}
}
