/*
 * PeerMsgHandler's handler thread passes this to the callback's exception method when an incoming
 * keyword has no registered callback, while answering the sender with ReplyKeywordNotHandled.
 */
package com.ralteto.NetworkMgr.exceptions;

public class KeywordNotHandledException extends Exception
{

	private static final long serialVersionUID = 6333953055313070354L;

	String m_keyword;
	
	private void getInfo(String keyword)
	{
		m_keyword = keyword;
	}
	
	public KeywordNotHandledException()
	{
	}

	public KeywordNotHandledException(String detailMessage, String keyword)
	{
		super(detailMessage);
		getInfo(keyword);
	}

	public KeywordNotHandledException(String keyword, Throwable throwable)
	{
		super(throwable);
		getInfo(keyword);
	}

	public KeywordNotHandledException(String detailMessage, String keyword, Throwable throwable)
	{
		super(detailMessage, throwable);
		getInfo(keyword);
	}
	
	/**
	 * For "Can't handle message" and keyword "ping" this prints the class name, then ": Can't
	 * handle message keyword not handled : ping".
	 */
	public String toString()
	{
		return super.toString() + " keyword not handled : " + m_keyword;
	}

}
