package com.ralteto.NetworkMgr.tools;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.ralteto.NetworkMgr.exceptions.NoWifiManagerException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/*
 * This class contains usefull static functions
 * */
public class WifiInfo
{
	/** get the broadcast ip address of the wifi interface that is currently in use
	 * 
	 * @param p_context : the Android Context
	 * 
	 * @return : InetAddress of the broadcast ip address used with wifi
	 * 
	 * @throws IOException : unable to build the address
	 * */
	public static InetAddress getWifiBroadcastAddress(Context p_context) throws IOException
	{
		// This stays null when there is no WifiManager or no DHCP information.
		InetAddress broadcastAddress = null;
	    WifiManager wifi = (WifiManager) p_context.getSystemService(Context.WIFI_SERVICE);
	    if (wifi != null)
	    {
	        DhcpInfo dhcp = wifi.getDhcpInfo();
	        if (dhcp != null)
	        {
		        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		        byte[] quads = new byte[4];
		        // Byte k comes from bits k*8, lowest byte first, which matches the byte order of
		        // the DhcpInfo fields.
		        for (int k = 0; k < 4; k++)
		          quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		        broadcastAddress = InetAddress.getByAddress(quads);
	        }
	    }
	    return broadcastAddress;
	}
	
	/** get the ip address of the wifi interface that is currently in use
	 * 
	 * @param p_context : the Android Context
	 * 
	 * @return : string with the ip address of the wifi in use
	 * 
	 * @throws NoWifiManagerException : unable to get the wifi connection manager
	 * */
	public static String getWifiIp(Context p_context) throws NoWifiManagerException
	{
		String ipAddress = null;
		//get wifi connection manager
		WifiManager wm = (WifiManager) p_context.getSystemService(Context.WIFI_SERVICE);
		if (wm == null)
			throw new NoWifiManagerException("unable to get wifi manager");
	
		//get the wifi ip address in use
		byte[] ipAddressArray = getIpFromWifiManager(wm);
		// Null or empty means no interface address matched the wifi address.
		if ((ipAddressArray != null) && (ipAddressArray.length != 0))
		{
			// Each octet is masked because Java bytes are signed, e.g. byte -64 prints as 192.
			ipAddress = Integer.toString(ipAddressArray[0] & 0xff) + "." + Integer.toString(ipAddressArray[1] & 0xff) + "." + Integer.toString(ipAddressArray[2] & 0xff) + "." + Integer.toString(ipAddressArray[3] & 0xff);
		}
		return ipAddress;
	}
	
	
	/** get the name of the wifi interface that is currently in use
	 * 
	 * @param p_context : the Android Context
	 * 
	 * @return : string with the SSID the wifi currently connected to
	 * 
	 * @throws NoWifiManagerException : unable to get the wifi connection manager
	 * */
	public static String getWifiSSID(Context p_context) throws NoWifiManagerException
	{
		//get wifi connection manager
		WifiManager wm = (WifiManager) p_context.getSystemService(Context.WIFI_SERVICE);
		if (wm == null)
			throw new NoWifiManagerException("unable to get wifi manager");
		
		android.net.wifi.WifiInfo wifiInfo = wm.getConnectionInfo();
		return wifiInfo.getSSID();
	}


	/** Used to return the wifi ip address in use in a byte array (network byte order)
	 * 
	 * @param wifiManager : the wifi manager used to get the wifi ip address
	 * 
	 * @return : byte array containing the ip address
	 * */
    private static byte[] getIpFromWifiManager(WifiManager wifiManager) 
	{
		Enumeration<NetworkInterface> interfaces;
		byte[] ip = null;
	
	    try
	    {
	        interfaces = NetworkInterface.getNetworkInterfaces();
	    } 
	    catch (SocketException e) 
	    {
	        // A failure to list interfaces gives null, the same result as finding no match.
	        return ip;
	    }
	    
	    Enumeration<NetworkInterface> ifs = interfaces;
	    
	    // WifiManager packs the first octet in the low byte, while byteArrayToInt puts it in the
	    // high byte. Both orders are tried so the match holds either way.
	    int wifiIP = wifiManager.getConnectionInfo().getIpAddress();
	    int reverseWifiIP = Integer.reverseBytes(wifiIP);
        
        while (ifs.hasMoreElements())
	    {
		    NetworkInterface iface = ifs.nextElement();
		    Enumeration<InetAddress> ips = iface.getInetAddresses();
		    
		    while (ips.hasMoreElements()) 
		    {
		        InetAddress ip2 = ips.nextElement();
		        // Only IPv4 addresses are compared: the first four bytes of ::1 are 0, which matched
		        // the 0 WifiManager reports without wifi and gave "0.0.0.0".
		        if (ip2.getAddress().length != 4) continue;
		        int ipAsInt = WifiInfo.byteArrayToInt(ip2.getAddress(), 0);
		        if ((ipAsInt == wifiIP) || (ipAsInt == reverseWifiIP))
	            {
		        	// The bytes are returned in network order, first octet at index 0.
		        	ip = ip2.getAddress();
		        	return ip;
	            }
		    }
		}
	
	    return ip;
	}
    
	/** converts the byte array (in network byte order) containing an ip to a java integer
	 * 
	 * @param bytes : byte vector containing the ip address in network byte order
	 * @param start : index to start from
	 * 
	 * @return : the integer of the ip
	 * */
	private static final int byteArrayToInt(byte[] bytes, int start) 
	{
		final int size = 4;
		// -1 signals null input or fewer than four bytes after start.
		if (bytes == null || bytes.length - start < size) 
		{
			return -1;
		} 
		else 
		{
			// Big-endian packing, e.g. {192,168,1,20} gives 0xC0A80114.
			int value = ((bytes[start] & 0xff) << 24) + ((bytes[start + 1] & 0xff) << 16)
					+ ((bytes[start + 2] & 0xff) << 8) + (bytes[start + 3] & 0xff);
			return value;
		}
	}
}
