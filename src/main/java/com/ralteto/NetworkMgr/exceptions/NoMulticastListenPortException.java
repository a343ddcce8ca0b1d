/*
 * Checked exception for a missing multicast listen port; it adds no fields beyond the message and
 * optional cause.
 */
package com.ralteto.NetworkMgr.exceptions;

public class NoMulticastListenPortException extends Exception
{

	private static final long serialVersionUID = 5143998196846846179L;

	public NoMulticastListenPortException()
	{
	}

	public NoMulticastListenPortException(String detailMessage)
	{
		super(detailMessage);
	}

	public NoMulticastListenPortException(Throwable throwable)
	{
		super(throwable);
	}

	public NoMulticastListenPortException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
