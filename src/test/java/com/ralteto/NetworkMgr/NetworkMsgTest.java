/*
 * Checks NetworkMsg's protobuf encoding in both directions: a message generated then parsed keeps
 * its fields, a bare Reply parses to defaults, status numbers map to the enum, and generateReply
 * nests a Reply inside an async Msg.
 */
package com.ralteto.NetworkMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralteto.NetworkMgr.Protobuf.Msgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMsgTest {

	@Test
	public void messageRoundTripKeepsFieldsAndTakesFreshIds() throws Exception {
		NetworkMsg msg = new NetworkMsg();
		msg.m_msgAsync = true;
		msg.m_msgToken = "T1";
		msg.m_msgKeyword = "actionNext";
		msg.m_msgData = new byte[] {1, 2, 3};
		msg.generateMsg();
		long firstId = msg.m_msgId;
		// Each generateMsg call takes a new id, one more than the previous, so the bytes parsed
		// below carry the second id.
		msg.generateMsg();
		assertEquals(firstId + 1, msg.m_msgId);

		NetworkMsg parsed = new NetworkMsg();
		parsed.parseMsg(msg.m_msg);
		assertEquals("actionNext", parsed.m_msgKeyword);
		assertEquals("T1", parsed.m_msgToken);
		assertEquals(msg.m_msgId, parsed.m_msgId);
		assertEquals(3, parsed.m_msgData.length);
	}

	@Test
	public void replyWithoutStatusInfoOrDataGivesEmptyInfoAndNoData() throws Exception {
		NetworkMsg reply = new NetworkMsg();
		reply.parseReply(Msgs.Reply.newBuilder().setId(7).setStatus(Msgs.ReplyStatus.ReplyTimeout).build().toByteArray());
		assertEquals(7, reply.m_msgId);
		assertEquals(NetworkMsg.ReplyStatus.ReplyTimeout, reply.m_replyStatus);
		// An unset status info reads as the empty string, but missing data is left null rather
		// than made empty.
		assertEquals("", reply.m_replyStatusInfo);
		assertNull(reply.m_replyData);
	}

	@Test
	public void unknownStatusNumbersBecomeUnknownError() {
		// 42 matches no status and falls back to ReplyUnknownError.
		assertEquals(NetworkMsg.ReplyStatus.ReplyUnknownError, NetworkMsg.ReplyStatus.getReplyStatus(42));
		assertEquals(NetworkMsg.ReplyStatus.ReplyMsgNotSent, NetworkMsg.ReplyStatus.getReplyStatus(7));
	}

	@Test
	public void generatedReplyWrapsTheAnswerInAnAsyncReplyMsg() throws Exception {
		NetworkMsg incoming = new NetworkMsg();
		incoming.m_msgId = 99;
		incoming.m_msgToken = "T";
		NetworkMsg answer = new NetworkMsg();
		answer.m_replyStatus = NetworkMsg.ReplyStatus.ReplyKeywordNotHandled;
		// The id and token come from the incoming message and the status from this one; the result
		// lands in answer.m_msg.
		answer.generateReply(incoming);

		Msgs.Msg outer = Msgs.Msg.parseFrom(answer.m_msg);
		assertEquals("reply", outer.getKeyword());
		assertEquals(true, outer.getAsync());
		assertEquals("T", outer.getToken());
		Msgs.Reply inner = Msgs.Reply.parseFrom(outer.getData());
		assertEquals(99, inner.getId());
		assertEquals(Msgs.ReplyStatus.ReplyKeywordNotHandled, inner.getStatus());
	}
}
