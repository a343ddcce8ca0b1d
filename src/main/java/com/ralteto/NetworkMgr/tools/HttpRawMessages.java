package com.ralteto.NetworkMgr.tools;

import com.ralteto.NetworkMgr.exceptions.HttpStatusErrorException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/** This class encapsulates the http message post request
 * 
 * */
public class HttpRawMessages
{
	/** stores the url to send messages to
	 * 
	 * */
	private String m_url;
	
	/** the post method to be used
	 * 
	 * */
	private HttpPost m_postMethod;
	
	/** the http parameters used
	 * 
	 * */
	private HttpParams m_httpParams;
	
	/** the http client used
	 * 
	 * */
	private InterruptibleHttpClient m_httpClient;
	
	/** stores the address
	 * 
	 * */
	private String m_address;
	
	/** stores the port
	 * 
	 * */
	private String m_port;
	
	/** stores the path
	 * 
	 * */
	private String m_path;
	
	/** constructor, initialise the necessary to work
	 * 
	 * @param p_address : host's address to use to send requests
	 * @param p_port : tcp port to use
	 * @param p_path : path to use to send http request to the host
	 * @param p_timeout : timeout in seconds
	 * 
	 * @throws Exception : failed initialisation of the established connection
	 * */
	public HttpRawMessages(String p_address, String p_port, String p_path, int p_timeout) throws Exception
	{
		// All three parts are concatenated into the request URL, so a null would otherwise end up
		// as the text "null" inside it.
		if (p_address == null)
			throw new InvalidParameterException("address is null");
		if (p_port == null)
			throw new InvalidParameterException("port is null");
		if (p_path == null)
			throw new InvalidParameterException("path is null");
		
		//initialise the post method
		m_postMethod = new HttpPost();
	    // This header and the settings below live on the one reused request, so they apply to
	    // every message sent. The connect timeout is fixed at 3000 ms. The read timeout comes from
	    // p_timeout in seconds, e.g. 5 gives 5000 ms.
	    m_postMethod.addHeader("Content-Type", "application/binary");
	    //initialise the http parameters
	    m_httpParams = m_postMethod.getParams();
	    //do not wait for the return before sending
	    HttpProtocolParams.setUseExpectContinue(m_httpParams, false);
	    //set desired timeout of connection
	    HttpConnectionParams.setConnectionTimeout(m_httpParams, 3000);
	    //set buffer size
	    HttpConnectionParams.setSocketBufferSize(m_httpParams, 512);
	    //set timeout of request (time without data being received)
	    HttpConnectionParams.setSoTimeout(m_httpParams, p_timeout * 1000);
	    //initialise HttpClient
	    m_httpClient = new InterruptibleHttpClient();
	    //store address
	    m_address = p_address;
	    //store port
	    m_port = p_port;
	    //store path
	    m_path = p_path;
	    //set url
	    setUrl();
	}
	
	/** determines the address of the established connection (if any)
	 * 
	 * will return a string formated like this : hostname/address:port
	 * */
	public String getConnectionAddress()
 	{
 		String address = null;
 		try
 		{
 			// The client records its most recently created socket here. This stays null until the
 			// first request opens a connection, so null is returned before any send.
 			Socket socket = m_httpClient.m_socket;
 			if (socket != null)
 			{
 				SocketAddress socketAddress = socket.getRemoteSocketAddress();
 				if (socketAddress != null)
 					address = socketAddress.toString();
 			}
 		}
 		catch (Exception e)
 		{
 			// Any failure is only printed, so callers must be ready for a null result.
 			e.printStackTrace();
 		}
 		return address;
 	}
	
	/** creates the url used to send the messages to
	 * 
	 * @throws Exception : unable to create the url
	 * */
	private void setUrl() throws Exception
	{
		m_url = "http://" + m_address + ":" + m_port + m_path;
	    URI httpUri;
	    try
	    {
	    	httpUri = new URI(m_url);
	    }
	    catch (URISyntaxException ex)
	    {
	    	// The parse error is wrapped so callers get one exception type whose message names the
	    	// rejected URL.
	    	throw new Exception("Can't set url to " + m_url, ex);
	    }
	    //set URI
	    m_postMethod.setURI(httpUri);
	} 
	
	/** update the path to be used then set the url
	 * 
	 * @param p_path : new path to be used
	 * 
	 * @throws Exception : unable to create the new URL using the new path
	 * */
	public void updatePath(String p_path) throws Exception
	{
		if (p_path == null)
			throw new InvalidParameterException("path is null");
		// The URL is rebuilt from the stored address and port, so only the path part of the target
		// changes.
		m_path = p_path;
		setUrl();
	}
	
	
	/** sends a raw message (byte array) to the connected host using specified path
	 * 
	 * @param p_message : message to send
	 * 
	 * @return : the http entity containing the reply (if any)
	 * 
	 * @throws Exception : failed to send the message
	 * */
	public HttpEntity sendRawMessage(byte[] p_message) throws Exception
	{
		// Only null is rejected. An empty array is sent as a zero-length body.
		if (p_message == null)
			throw new InvalidParameterException("no message to send");
		//create new entity
		HttpEntity lEntity = new ByteArrayEntity(p_message);
		//set the entity to the post method
		m_postMethod.setEntity(lEntity);
		
		// Each call replaces the entity on the shared request object, so overlapping calls on one
		// instance would interfere with each other.
		HttpResponse httpResponse;
		try
		{
			//execute request
		    httpResponse = m_httpClient.execute(m_postMethod);
		}
		catch (Exception ex)
		{
		    // The request body is released before the failure is rethrown. The message keeps the
		    // body size for diagnosis.
		    lEntity.consumeContent();
		    throw new Exception("error while sending raw message (size " + Integer.toString(p_message.length) + ")", ex);
		}
	    //close stream
	    lEntity.consumeContent(); //just being clean
	   
	    //get status code
		int iStatusCode = httpResponse.getStatusLine().getStatusCode();
        // This can be null. On status 200 it is returned still open, and the caller must release
        // it through freeRawMessageResult.
        HttpEntity entity = httpResponse.getEntity();
        
	    if ( iStatusCode != HttpStatus.SC_OK )
	    {  	
	    	//close stream
	    	if (entity != null)
	    		entity.consumeContent(); //just being clean
	    	//throw exception
	    	throw new HttpStatusErrorException("http request failed when sending raw message. Status code " + Integer.toString(iStatusCode));
	    }
	    //entity contains information
	    return entity;
	}
	
	/** frees what may have been allocated
	 * 
	 * @param p_entity : the entity to free
	 * 
	 * @throws IOException : closing stream failure
	 * */
	public void freeRawMessageResult(HttpEntity p_entity) throws IOException
	{
		// Null is accepted, so a result of sendRawMessage can always be passed straight through.
		if (p_entity != null)
		{
			p_entity.consumeContent();
		}
	}
	
	/** forces the connection to disconnect
	 * 
	 * */
	public void closeConnection()
	{
		// This works on the last socket the client created. Closing a socket from another thread
		// unblocks a read that is waiting on it.
		m_httpClient.closeConnection();
	}
	
	/** check if connection is still established
	 * 
	 * */
	public boolean isConnected()
	{
		return m_httpClient.isConnected();
	}
}
