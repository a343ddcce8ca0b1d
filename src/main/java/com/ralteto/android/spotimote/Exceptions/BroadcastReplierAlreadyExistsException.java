/*
 * Checked exception raised when a broadcast replier that already exists is registered again; it
 * has only the four standard Exception constructors.
 */
package com.ralteto.android.spotimote.Exceptions;

public class BroadcastReplierAlreadyExistsException extends Exception
{
	private static final long serialVersionUID = -4004951534469282894L;

	public BroadcastReplierAlreadyExistsException()
	{
		super();
	}

	public BroadcastReplierAlreadyExistsException(String msg)
	{
		super(msg);
	}

	public BroadcastReplierAlreadyExistsException(Throwable throwable)
	{
		super(throwable);
	}

	public BroadcastReplierAlreadyExistsException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}
}
