/*
 * Tests NetworkQuery's two waits, one for the send and one for the reply. Each ends on its signal
 * or after m_messageTimeout milliseconds, and a timed-out query keeps its ReplyTimeout status.
 */
package com.ralteto.NetworkMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class NetworkQueryTest {

	/**
	 * m_msg must be set because a timed-out wait writes its status into it.
	 */
	private static NetworkQuery query(long timeout) {
		NetworkQuery query = new NetworkQuery();
		query.m_msg = new NetworkMsg();
		query.m_messageTimeout = timeout;
		return query;
	}

	@Test
	public void waitsTimeOutAtTheirLimitAndIgnoreLateAnswers() throws Exception {
		assertEquals(20000, NetworkQuery.MESSAGE_TIMEOUT);
		NetworkQuery query = query(100);
		long start = System.nanoTime();
		assertFalse(query.waitMessageSent());
		assertFalse(query.waitReply());
		// Two 100 ms timeouts in a row must take at least 190 ms.
		assertTrue(System.nanoTime() - start >= 190_000_000L);
		assertEquals(NetworkMsg.ReplyStatus.ReplyTimeout, query.m_msg.m_replyStatus);
		assertEquals(NetworkMsg.ReplyStatus.ReplyTimeout, query.m_reply.m_replyStatus);

		query.messageSent(NetworkMsg.ReplyStatus.ReplySuccess, "");
		NetworkMsg late = new NetworkMsg();
		late.m_replyStatus = NetworkMsg.ReplyStatus.ReplySuccess;
		query.replyReceived(late);
		assertEquals(NetworkMsg.ReplyStatus.ReplyTimeout, query.m_msg.m_replyStatus);
		assertEquals(NetworkMsg.ReplyStatus.ReplyTimeout, query.m_reply.m_replyStatus);
	}

	@Test
	public void answersFromAnotherThreadReleaseTheWaiter() throws Exception {
		final NetworkQuery query = query(NetworkQuery.MESSAGE_TIMEOUT);
		final NetworkMsg reply = new NetworkMsg();
		reply.m_replyStatus = NetworkMsg.ReplyStatus.ReplySuccess;
		reply.m_replyData = new byte[] {4, 2};
		// The thread may answer before waitMessageSent is even called, so a signal that comes
		// early must be kept for the later wait.
		new Thread(() -> {
			query.messageSent(NetworkMsg.ReplyStatus.ReplySuccess, "");
			query.replyReceived(reply);
		}).start();
		long start = System.nanoTime();
		assertTrue(query.waitMessageSent());
		assertTrue(query.waitReply());
		// This is far under the 20 s timeout, so the answers, not the timeout, released both
		// waits.
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
		assertArrayEquals(new byte[] {4, 2}, query.m_reply.m_replyData);

		NetworkQuery failed = query(NetworkQuery.MESSAGE_TIMEOUT);
		// A failed send signalled before the wait makes the wait return false and keeps the status
		// info.
		failed.messageSent(NetworkMsg.ReplyStatus.ReplyMsgNotSent, "refused");
		assertFalse(failed.waitMessageSent());
		assertEquals("refused", failed.m_msg.m_replyStatusInfo);
	}
}
