/*
 * Runs a real PeerMsgHandler thread behind a NetworkConnection whose sendMessage only records what
 * it is given, then pushes NetworkMsg objects in as if they came from the peer. Keyword callbacks,
 * the replies the handler sends and the exceptions it reports all land in blocking queues polled
 * with a 5 s timeout. Each test builds a new handler thread in setUp and stops it in tearDown, so
 * no state carries over.
 */
package com.ralteto.NetworkMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.protobuf.ByteString;
import com.ralteto.NetworkMgr.Protobuf.Msgs;
import com.ralteto.NetworkMgr.exceptions.KeywordAlreadyHandledException;
import com.ralteto.NetworkMgr.exceptions.KeywordNotHandledException;
import com.ralteto.NetworkMgr.exceptions.ReplyHasNoMatchingMsgException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// The app's Application would start its own networking.
@Config(application = Application.class)
public class PeerMsgHandlerTest {
	/**
	 * Replies the handler sends back, unwrapped by nextSentReply.
	 */
	private final LinkedBlockingQueue<NetworkMsg> m_sent = new LinkedBlockingQueue<>();
	private final LinkedBlockingQueue<Exception> m_exceptions = new LinkedBlockingQueue<>();
	/**
	 * The data each registered callback was called with, in call order.
	 */
	private final LinkedBlockingQueue<byte[]> m_handled = new LinkedBlockingQueue<>();
	private PeerMsgHandler m_handler;
	private NetworkConnection m_connection;
	private Thread m_thread;

	@Before
	public void setUp() throws Exception {
		m_handler = new PeerMsgHandler();
		// Only the network edge is replaced: replies the handler sends are recorded.
		m_connection = new NetworkConnection(new Peer("127.0.0.1", "1", "srv", null), m_handler) {
			@Override
			public void sendMessage(NetworkMsg networkMsg) {
				m_sent.add(networkMsg);
			}
		};
		m_connection.addCallbacks(new NetworkConnection.NetworkConnectionCallbacks() {
			public void postConnectCallback(NetworkSocket s, String token) {}
			public void disconnectedCallback(NetworkSocket s, Exception e) {}
			public void exception(Exception e) { m_exceptions.add(e); }
		});
		// Messages are pushed right away: none posted before the thread's looper runs is lost.
		m_thread = m_handler.getNewMsgHandlerThread(m_connection, m_connection);
	}

	@After
	public void tearDown() {
		m_handler.stopMsgHandlerThread(m_thread);
	}

	/**
	 * Registers a callback that records its data, then throws when fail is set or answers with the
	 * first input byte followed by 42, so {7} becomes {7, 42}.
	 */
	private void register(final String keyword, final boolean requireReply, final boolean fail) throws Exception {
		m_handler.addMessageCallback(new PeerMsgHandler.MessageCallback() {
			public String getKeyword() { return keyword; }
			public boolean requireReply() { return requireReply; }
			public byte[] messageHandler(byte[] data) throws Exception {
				m_handled.add(data);
				if (fail) throw new Exception("handler failed");
				return new byte[] {data[0], 42};
			}
		});
	}

	/**
	 * false marks an incoming message; the reply test passes true for replies.
	 */
	private void push(long id, String keyword, byte[] data) {
		NetworkMsg msg = new NetworkMsg();
		msg.m_msgId = id;
		msg.m_msgKeyword = keyword;
		msg.m_msgData = data;
		m_handler.handlePeerMsg(m_thread, msg, false);
	}

	/**
	 * Unwraps the two protobuf layers of a sent answer: an async Msg with keyword "reply" whose
	 * data is a Reply.
	 */
	private Msgs.Reply nextSentReply() throws Exception {
		NetworkMsg sent = m_sent.poll(5, TimeUnit.SECONDS);
		Msgs.Msg outer = Msgs.Msg.parseFrom(sent.m_msg);
		assertEquals("reply", outer.getKeyword());
		assertTrue(outer.getAsync());
		return Msgs.Reply.parseFrom(outer.getData());
	}

	@Test
	public void registeredKeywordsGetTheirDataAndAnswerOnlyWhenAsked() throws Exception {
		register("ping", true, false);
		register("silent", false, false);
		register("broken", true, true);

		push(40, "silent", new byte[] {1});
		push(41, "ping", new byte[] {7});
		// Waiting for ping's reply first is enough because the handler thread works through pushed
		// messages in order, so silent was handled by then.
		Msgs.Reply reply = nextSentReply();
		// The silent message was handled first, yet sent nothing: the first answer is ping's.
		assertArrayEquals(new byte[] {1}, m_handled.poll(5, TimeUnit.SECONDS));
		assertEquals(41, reply.getId());
		assertEquals(Msgs.ReplyStatus.ReplySuccess, reply.getStatus());
		assertEquals(ByteString.copyFrom(new byte[] {7, 42}), reply.getData());

		push(42, "broken", new byte[] {3});
		// A handler that throws is answered ReplyMsgFailed, with no data field at all.
		reply = nextSentReply();
		assertEquals(42, reply.getId());
		assertEquals(Msgs.ReplyStatus.ReplyMsgFailed, reply.getStatus());
		assertFalse(reply.hasData());

		try {
			// Registering ping again fails even with a different requireReply.
			register("ping", false, false);
			throw new AssertionError("a keyword was registered twice");
		} catch (KeywordAlreadyHandledException expected) {
		}
	}

	@Test
	public void unknownPushedKeywordIsAnsweredKeywordNotHandled() throws Exception {
		// null data is fine here: no callback ever reads it.
		push(77, "mystery", null);
		Msgs.Reply reply = nextSentReply();
		assertEquals(77, reply.getId());
		assertEquals(Msgs.ReplyStatus.ReplyKeywordNotHandled, reply.getStatus());
		assertTrue(m_exceptions.poll(5, TimeUnit.SECONDS) instanceof KeywordNotHandledException);
	}

	@Test
	public void replyReleasesTheQueryWithItsIdAndNothingElse() throws Exception {
		register("ping", true, false);
		NetworkQuery query = new NetworkQuery();
		query.m_msg = new NetworkMsg();
		query.m_msg.m_msgId = 500;
		// Adding the query to m_sentMsgs is what lets a reply with id 500 find it.
		m_connection.m_sentMsgs.add(query);

		NetworkMsg stray = new NetworkMsg();
		stray.parseReply(Msgs.Reply.newBuilder().setId(501).setStatus(Msgs.ReplyStatus.ReplySuccess).build().toByteArray());
		// Id 501 matches no query in m_sentMsgs, so it is only reported as an exception.
		m_handler.handlePeerMsg(m_thread, stray, true);
		assertTrue(m_exceptions.poll(5, TimeUnit.SECONDS) instanceof ReplyHasNoMatchingMsgException);

		NetworkMsg reply = new NetworkMsg();
		reply.parseReply(Msgs.Reply.newBuilder().setId(500).setStatus(Msgs.ReplyStatus.ReplySuccess)
				.setData(ByteString.copyFrom(new byte[] {9})).build().toByteArray());
		m_handler.handlePeerMsg(m_thread, reply, true);
		// The timeout is set after the reply was handled, so waitReply must see the reply received
		// earlier, or fail within 5 s.
		query.m_messageTimeout = 5000;
		assertTrue(query.waitReply());
		assertArrayEquals(new byte[] {9}, query.m_reply.m_replyData);
		// Replies never reach keyword callbacks and are never answered.
		assertTrue(m_handled.isEmpty());
		assertTrue(m_sent.isEmpty());
	}
}
