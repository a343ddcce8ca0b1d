/*
 * Extends the library's default HTTP client so that the socket used by a request can be reached
 * from outside the request and closed, which lets a blocked request be interrupted. The
 * constructor switches off retries and swaps every registered scheme's socket factory for a
 * wrapper. Each wrapper records every socket it creates in m_socket. closeConnection and
 * isConnected then act on whichever socket was recorded last.
 */
package com.ralteto.NetworkMgr.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpParams;

public class InterruptibleHttpClient extends DefaultHttpClient
{
    /**
     * Written by the factory wrappers on the request thread and read by closeConnection and
     * isConnected; volatile makes a newly created socket visible to other threads without locking.
     * It stays null until the first socket is created.
     */
    public volatile Socket m_socket;
    
    /** forces the connection to disconnect
     * 
     * */
    public void closeConnection()
    {
    	try
    	{
	    	// If no request has created a socket yet, there is nothing to close and the call does
	    	// nothing.
	    	if (m_socket != null)
	    	{
	    		// Input is shut down before the close. A socket still connecting, already closed or
	    		// secure cannot shut its input down; that is ignored and the close still runs.
	    		try
	    		{
	    			m_socket.shutdownInput();
	    		}
	    		catch (IOException | UnsupportedOperationException e)
	    		{
	    		}
	    		m_socket.close();
	    	}
    	}
    	catch (IOException e)
    	{
    		//nothing to do
    	}
    }
    
    public boolean isConnected()
    {
    	// Checks only the socket recorded last, so the result reflects the most recent request.
    	return m_socket != null && m_socket.isConnected();
    }

    public InterruptibleHttpClient()
    {
        //setting the number of retries to zero
        setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        SchemeRegistry schemeRegistry = getConnectionManager().getSchemeRegistry();
        // The names are copied into an array first, so the loop does not iterate over the registry
        // while it unregisters and re-registers entries.
        String[] schemes = schemeRegistry.getSchemeNames().toArray(new String[0]);
        for (String scheme : schemes)
        {
            Scheme s = schemeRegistry.unregister(scheme);
            SocketFactory sf = s.getSocketFactory();
            if (sf instanceof LayeredSocketFactory)
            	sf = new WrappedLayeredSocketFactory ((LayeredSocketFactory) sf);
            else
            	sf = new WrappedSocketFactory (sf);
            // The scheme is re-registered under the same name and default port, so URLs resolve as
            // before but sockets now pass through the wrapper.
            schemeRegistry.register(new Scheme(scheme, sf, s.getDefaultPort()));
        }
    }

    private class WrappedSocketFactory implements SocketFactory
    {
        private SocketFactory mDelegate;

        private WrappedSocketFactory(SocketFactory delegate)
        {
            mDelegate = delegate;
        }

        public final Socket createSocket() throws IOException
        {
        	Socket lSocket = mDelegate.createSocket();
            m_socket = lSocket;
            return lSocket;
        }

        public final boolean isSecure(Socket socket) throws IllegalArgumentException
        {
            return mDelegate.isSecure(socket);
        }

        public final Socket connectSocket(Socket socket, String host, int port,
                InetAddress localAddress, int localPort, HttpParams params) throws IOException
        {
            return mDelegate.connectSocket(socket, host, port, localAddress, localPort, params);
        }
    }

    private class WrappedLayeredSocketFactory
            extends WrappedSocketFactory implements LayeredSocketFactory
    {
        private LayeredSocketFactory mDelegate;

        private WrappedLayeredSocketFactory(LayeredSocketFactory delegate)
        {
            super(delegate);
            mDelegate = delegate;
        }

        /**
         * The layered variant wraps an existing socket, for example for a secure layer. This class
         * inherits the plain createSocket, so the plain socket is recorded first and then replaced
         * in m_socket by the layered socket returned here.
         */
        public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
        {
        	Socket lSocket = mDelegate.createSocket(socket, host, port, autoClose);
            m_socket = lSocket;
            return lSocket;
        }
    }
}
