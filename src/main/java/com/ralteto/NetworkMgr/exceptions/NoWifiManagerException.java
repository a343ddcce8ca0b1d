/*
 * Checked exception for when no Wi-Fi manager is available; it holds only a message and optional
 * cause.
 */
package com.ralteto.NetworkMgr.exceptions;

public class NoWifiManagerException extends Exception
{

	private static final long serialVersionUID = -5916377507424468827L;

	public NoWifiManagerException()
	{
	}

	public NoWifiManagerException(String detailMessage)
	{
		super(detailMessage);
	}

	public NoWifiManagerException(Throwable throwable)
	{
		super(throwable);
	}

	public NoWifiManagerException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
