/*
 * Reports a problem with a network message, recording its keyword and target id; the no-argument
 * constructor leaves both null, and toString does not include them, so they are seen only through
 * the fields.
 */
package com.ralteto.NetworkMgr.exceptions;

public class NetworkMsgException extends Exception
{

	private static final long serialVersionUID = 4855033777326057166L;
	
	String m_keyword;
	String m_targetId;
	
	private void getInfo(String keyword, String targetId)
	{
		m_keyword = keyword;
		m_targetId = targetId;
	}
	
	public NetworkMsgException()
	{
	}

	public NetworkMsgException(String detailMessage, String keyword, String targetId)
	{
		super(detailMessage);
		getInfo(keyword, targetId);
	}

	public NetworkMsgException(String keyword, String targetId, Throwable throwable)
	{
		super(throwable);
		getInfo(keyword, targetId);
	}

	public NetworkMsgException(String detailMessage, String keyword, String targetId, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfo(keyword, targetId);
	}

}
