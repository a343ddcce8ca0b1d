/*
 * Checked exception raised when no listen port is available; its constructors only forward to
 * Exception.
 */
package com.ralteto.android.spotimote.Exceptions;

public class NoListenPortException extends Exception
{
	private static final long serialVersionUID = 7227519607756009078L;

	public NoListenPortException()
	{
		super();
	}

	public NoListenPortException(String msg)
	{
		super(msg);
	}

	public NoListenPortException(Throwable throwable)
	{
		super(throwable);
	}

	public NoListenPortException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}

}
