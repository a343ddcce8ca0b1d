/*
 * Single-method hook that receives one untyped argument, as posted through
 * Spotimote.callAsyncCallback.
 */
package com.ralteto.android.spotimote;

public interface IAsynchronousCallback 
{
	void callback(final Object arg);
}
