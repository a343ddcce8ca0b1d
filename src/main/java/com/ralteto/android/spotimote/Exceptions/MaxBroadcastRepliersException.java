/*
 * Checked exception for going past a maximum number of broadcast repliers; its four constructors
 * only pass their arguments to Exception.
 */
package com.ralteto.android.spotimote.Exceptions;

public class MaxBroadcastRepliersException extends Exception
{
	private static final long serialVersionUID = -4008540949699046599L;

	public MaxBroadcastRepliersException()
	{
		super();
	}

	public MaxBroadcastRepliersException(String msg)
	{
		super(msg);
	}

	public MaxBroadcastRepliersException(Throwable throwable)
	{
		super(throwable);
	}

	public MaxBroadcastRepliersException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}
}
