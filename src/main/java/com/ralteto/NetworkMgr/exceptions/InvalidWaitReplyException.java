/*
 * Checked exception for an invalid wait on a reply; it holds only a message and optional cause,
 * with no extra fields.
 */
package com.ralteto.NetworkMgr.exceptions;

public class InvalidWaitReplyException extends Exception
{

	private static final long serialVersionUID = 42289526392463102L;

	public InvalidWaitReplyException()
	{
	}

	public InvalidWaitReplyException(String detailMessage)
	{
		super(detailMessage);
	}

	public InvalidWaitReplyException(Throwable throwable)
	{
		super(throwable);
	}

	public InvalidWaitReplyException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
