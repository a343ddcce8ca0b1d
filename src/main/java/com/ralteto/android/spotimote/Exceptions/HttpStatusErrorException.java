/*
 * Checked exception for HTTP status errors; it forwards a message, a cause, or both to Exception.
 */
package com.ralteto.android.spotimote.Exceptions;

public class HttpStatusErrorException extends Exception
{
	private static final long serialVersionUID = -3574854547652029368L;

	public HttpStatusErrorException()
	{
		super();
	}

	public HttpStatusErrorException(String msg)
	{
		super(msg);
	}

	public HttpStatusErrorException(Throwable throwable)
	{
		super(throwable);
	}

	public HttpStatusErrorException(String msg, Throwable throwable)
	{
		super(msg, throwable);
	}
}
