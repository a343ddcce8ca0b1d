/*
 * Reports a message whose target id does not match an expected id, storing both ids; they stay
 * null with the no-argument constructor, and no toString override adds them to the printed text.
 */
package com.ralteto.NetworkMgr.exceptions;

public class InvalidMessageTargetException extends Exception
{

	private static final long serialVersionUID = -2853932493946838339L;
	
	String m_id;
	String m_targetId;
	
	private void getInfo(String id, String targetId)
	{
		m_id = id;
		m_targetId = targetId;
	}
	
	public InvalidMessageTargetException()
	{
	}

	public InvalidMessageTargetException(String detailMessage, String id, String targetId)
	{
		super(detailMessage);
		getInfo(id, targetId);
	}

	public InvalidMessageTargetException(String id, String targetId, Throwable throwable)
	{
		super(throwable);
		getInfo(id, targetId);
	}

	public InvalidMessageTargetException(String detailMessage, String id, String targetId, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfo(id, targetId);
	}

}
