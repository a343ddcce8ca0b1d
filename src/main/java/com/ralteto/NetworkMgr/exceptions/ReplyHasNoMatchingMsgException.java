/*
 * Reports a reply whose message id matches no sent message, keeping that id for toString.
 */
package com.ralteto.NetworkMgr.exceptions;

public class ReplyHasNoMatchingMsgException extends Exception
{

	private static final long serialVersionUID = -262807617175270288L;
	
	String m_msgId;
	
	private void getInfo(String msgId)
	{
		m_msgId = msgId;
	}
	
	public ReplyHasNoMatchingMsgException()
	{
	}

	public ReplyHasNoMatchingMsgException(String detailMessage, String msgId)
	{
		super(detailMessage);
		getInfo(msgId);
	}

	public ReplyHasNoMatchingMsgException(String msgId, Throwable throwable)
	{
		super(throwable);
		getInfo(msgId);
	}

	public ReplyHasNoMatchingMsgException(String detailMessage, String msgId, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfo(msgId);
	}

	/**
	 * For id "42" and message "no match" the text ends " no msg matching reply id : 42"; with the
	 * no-argument constructor the id prints as "null".
	 */
	public String toString()
	{
		return super.toString() + " no msg matching reply id : " + m_msgId;
	}

}
