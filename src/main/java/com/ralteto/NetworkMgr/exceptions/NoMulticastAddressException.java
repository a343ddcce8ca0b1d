/*
 * Checked exception for when no multicast address is available; it holds only a message and
 * optional cause.
 */
package com.ralteto.NetworkMgr.exceptions;

public class NoMulticastAddressException extends Exception
{
	private static final long serialVersionUID = 8103562939998379049L;

	public NoMulticastAddressException()
	{
	}

	public NoMulticastAddressException(String detailMessage)
	{
		super(detailMessage);
	}

	public NoMulticastAddressException(Throwable throwable)
	{
		super(throwable);
	}

	public NoMulticastAddressException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
