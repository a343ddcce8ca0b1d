/*
 * Checked exception for going over a maximum number of multicast repliers; it holds only an
 * optional message and cause, and the limit itself is not recorded.
 */
package com.ralteto.NetworkMgr.exceptions;

public class MaximumMulticastRepliersException extends Exception
{

	private static final long serialVersionUID = 42289526392463102L;

	public MaximumMulticastRepliersException()
	{
	}

	public MaximumMulticastRepliersException(String detailMessage)
	{
		super(detailMessage);
	}

	public MaximumMulticastRepliersException(Throwable throwable)
	{
		super(throwable);
	}

	public MaximumMulticastRepliersException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}

}
