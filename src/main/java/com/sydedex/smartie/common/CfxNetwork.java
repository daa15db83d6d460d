/*
 * Static helpers that query Android system services for the current connection: whether mobile
 * data or Wi-Fi is up, the Wi-Fi MAC address and SSID, and the first non-loopback IPv4 address.
 * They keep no state and query afresh on each call. On failure the string getters return an empty
 * string or null instead of throwing.
 */
package com.sydedex.smartie.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CfxNetwork {
	/**
	 * Address-family selectors for the switch in GetLocalIpAddress.
	 */
	public static final int INET4ADDRESS = 1;
	public static final int INET6ADDRESS = 2;
	
	/**
	 * Returns 1 for mobile, 2 for Wi-Fi and 0 for neither, and a link that is still connecting
	 * counts as up.
	 */
	public static int GetUseNetworkInfo(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A device without mobile data (or without Wi-Fi) has no NetworkInfo for that type.
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
		boolean isWifi = wifi != null && wifi.isConnectedOrConnecting();
		
		// Mobile is tested first, so with both links up the result is 1, not 2.
		if(is3g) {
			return 1;
		}else {
			if(isWifi) {
				return 2;
			}else {
				return 0;
			}
		}
	}
	
	/**
	 * False also when the device reports no mobile network at all.
	 */
	public static boolean GetNetworkInfo3G(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isConnectedOrConnecting();
		
	}
	
	public static String GetWifiMacAddress(Context context)
    {
    		String result = "";
			// Any exception while reading the Wi-Fi info is swallowed, and the empty string is
			// returned.
			try {
				WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		    	result = mWifiInfo.getMacAddress();
			} catch (Exception e) {
			}
    	return result;
    }
    
    public static String GetWifiSSID(Context context)
    {
    		String result = "";
			try {
				WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
				
				result = mWifiInfo.getSSID();
			} catch (Exception e) {
			}
    	return result;
    }
	
	public static String GetLocalIpAddress() {
        try {
        	int InetType = INET4ADDRESS;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress()) {
                    switch (InetType) {
                      case INET4ADDRESS:
                        if (inetAddress instanceof Inet4Address) {
                          return inetAddress.getHostAddress().toString();
                        }
                        break;
                      case INET6ADDRESS:
                        if (inetAddress instanceof Inet6Address) {
                          return inetAddress.getHostAddress().toString();
                        }
                      break;
                    }
                  }
                }
              } 
        } catch (SocketException ex) {
        }
        // Reached when nothing matched or the interface list threw SocketException, so callers
        // must handle null.
        return null;
	}
}
