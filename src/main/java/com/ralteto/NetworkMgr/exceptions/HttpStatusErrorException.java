/*
 * Checked exception for an HTTP status error; it adds no fields, so all detail is in the message
 * and the optional cause.
 */
package com.ralteto.NetworkMgr.exceptions;

public class HttpStatusErrorException extends Exception
{

	private static final long serialVersionUID = -3574854547652029368L;

	public HttpStatusErrorException()
	{
	}

	public HttpStatusErrorException(String detailMessage)
	{
		super(detailMessage);
	}

	public HttpStatusErrorException(Throwable throwable)
	{
		super(throwable);
	}

	public HttpStatusErrorException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
