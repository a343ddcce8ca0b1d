/*
 * Checked exception raised when no broadcast address is available; it adds no state beyond
 * Exception.
 */
package com.ralteto.android.spotimote.Exceptions;

public class NoBroadcastAddressException extends Exception
{
	private static final long serialVersionUID = 6086954622333566720L;

	public NoBroadcastAddressException()
	{
		super();
	}

	public NoBroadcastAddressException(String msg)
	{
		super(msg);
	}

	public NoBroadcastAddressException(Throwable throwable)
	{
		super(throwable);
	}

	public NoBroadcastAddressException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}

}
