/*
 * Reports a reply whose source and target ids do not match the message it answers, keeping the
 * keyword and both id pairs so toString can show them side by side. Every constructor stores all
 * five values, though any of them may be null.
 */
package com.ralteto.NetworkMgr.exceptions;

public class InvalidIdsInReplyException extends Exception
{
	private static final long serialVersionUID = 8552365437176923604L;
	
	private String m_keyword;
	private String m_sourceId;
	private String m_targetId;
	private String m_replySourceId;
	private String m_replyTargetId;
	
	private void getInfo(String keyword, String sourceId, String targetId, String replySourceId,
                         String replyTargetId)
	{
		m_keyword = keyword;
		m_sourceId = sourceId;
		m_targetId = targetId;
		m_replySourceId = replySourceId;
		m_replyTargetId = replyTargetId;
	}

	public InvalidIdsInReplyException(String detailMessage, String keyword, String sourceId,
                                      String targetId, String replySourceId, String replyTargetId)
	{
		super(detailMessage);
		getInfo(keyword, sourceId, targetId, replySourceId, replyTargetId);
	}

	public InvalidIdsInReplyException(String keyword, String sourceId, String targetId,
                                      String replySourceId, String replyTargetId, Throwable cause)
	{
		super(cause);
		getInfo(keyword, sourceId, targetId, replySourceId, replyTargetId);
	}

	public InvalidIdsInReplyException(String detailMessage, String keyword, String sourceId,
                                      String targetId, String replySourceId, String replyTargetId, Throwable cause)
	{
		super(detailMessage, cause);
		getInfo(keyword, sourceId, targetId, replySourceId, replyTargetId);
	}

	/**
	 * Appends the keyword and both routes to the standard Throwable text; for keyword "ping",
	 * message A -> B and reply C -> A it ends with " invalid ids in reply : ping : A -> B, reply :
	 * C -> A", and a null field prints as "null".
	 */
	public String toString()
	{
		return super.toString() + " invalid ids in reply : " + m_keyword + " : " + m_sourceId + " -> " + m_targetId + ", reply : " + m_replySourceId + " -> " + m_replyTargetId;
	}

}
