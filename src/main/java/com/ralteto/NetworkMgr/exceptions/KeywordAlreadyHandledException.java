/*
 * PeerMsgHandler.addMessageCallback throws this when a keyword already has a callback; the keyword
 * is kept in a private field with no getter or toString override.
 */
package com.ralteto.NetworkMgr.exceptions;

public class KeywordAlreadyHandledException extends Exception
{
	private static final long serialVersionUID = -2858659049872031854L;

	// keyword already used
	private String m_keyword;
	/**
	 * Used that way by addMessageCallback, it leaves the detail message null; here the keyword
	 * comes before the message, unlike in KeywordNotHandledException.
	 */
	public KeywordAlreadyHandledException(String keyword)
	{
		m_keyword = keyword;
	}

	public KeywordAlreadyHandledException(String keyword, String detailMessage)
	{
		super(detailMessage);
		m_keyword = keyword;
	}

	public KeywordAlreadyHandledException(String keyword,Throwable throwable)
	{
		super(throwable);
		m_keyword = keyword;
	}

	public KeywordAlreadyHandledException(String keyword, String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
		m_keyword = keyword;
	}

}
