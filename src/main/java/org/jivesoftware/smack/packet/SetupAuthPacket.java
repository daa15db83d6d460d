/*
 * Serializes a setup authentication request as a jabber:iq:setupauth query. Thirteen string
 * fields, all empty by default, hold the credentials, resource, telephone, IP, ITSP, device type,
 * Wi-Fi and public MAC addresses, UDID, and the device, auth and login tokens. getChildElementXML
 * escapes each value with StringUtils.escapeForXML and writes one element per field, in the order
 * the fields are declared. Every field has a matching setter and getter.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class SetupAuthPacket extends IQ
{
	String mUserName = "";
	String mPassword = "";
	/**
	 * This is the packet's own resource, set through SetResource; it is separate from the shared
	 * UCService.mResource read by the note chat packets.
	 */
	String mResource = "";
	String mTelephone = "";
	String mIP = "";
	String mITSP = "";
	String mDeviceType = "";
	String mWifiMacAddress = "";
	String mPublicMacAddress = "";
	String mUDID = "";
	String mDeviceToken = "";
	String mAuthToken = "";
	String mLoginToken = "";
	
	public SetupAuthPacket()
	{
		
	}
	
	public String getChildElementXML()
	{
		// Each value passes through StringUtils.escapeForXML, so a password or token containing &
		// or < is written as entities rather than as markup.
		String xmlUserName = "<username>" + StringUtils.escapeForXML(mUserName) + "</username>";
		String xmlPassword = "<password>" + StringUtils.escapeForXML(mPassword) + "</password>";
		String xmlResource = "<resource>" + StringUtils.escapeForXML(mResource) + "</resource>";
		String xmlTelephone = "<telephone>" + StringUtils.escapeForXML(mTelephone) + "</telephone>";
		String xmlIP = "<ip>" + StringUtils.escapeForXML(mIP) + "</ip>";
		String xmlITSP = "<itsp>" + StringUtils.escapeForXML(mITSP) + "</itsp>";
		String xmlDeviceType = "<DeviceType>" + StringUtils.escapeForXML(mDeviceType) + "</DeviceType>";
		// The element names WiFiMacAddr and PublicMacAddr differ from the field names. XML names
		// are case-sensitive, so these exact spellings are what goes out.
		String xmlWifiMacAddress = "<WiFiMacAddr>" + StringUtils.escapeForXML(mWifiMacAddress) + "</WiFiMacAddr>";
		String xmlPublicMacAddress = "<PublicMacAddr>" + StringUtils.escapeForXML(mPublicMacAddress) + "</PublicMacAddr>";
		String xmlUDID = "<UDID>" + StringUtils.escapeForXML(mUDID) + "</UDID>";
		String xmlDeviceToken = "<DeviceToken>" + StringUtils.escapeForXML(mDeviceToken) + "</DeviceToken>";
		String xmlAuthToken = "<AuthToken>" + StringUtils.escapeForXML(mAuthToken) + "</AuthToken>";
		String xmlLoginToken = "<LoginToken>" + StringUtils.escapeForXML(mLoginToken) + "</LoginToken>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:setupauth'>");
		buf.append(xmlUserName);
		buf.append(xmlPassword);
		buf.append(xmlResource);
		buf.append(xmlTelephone);
		buf.append(xmlIP);
		buf.append(xmlITSP);
		buf.append(xmlDeviceType);
		buf.append(xmlWifiMacAddress);
		buf.append(xmlPublicMacAddress);
		buf.append(xmlUDID);
		buf.append(xmlDeviceToken);
		buf.append(xmlAuthToken);
		buf.append(xmlLoginToken);
		buf.append("</query>");
		
		return buf.toString();
	}
	
	public void SetUserName(String _v)
	{
		mUserName = _v;
	}
	
	public void SetPassword(String _v)
	{
		mPassword = _v;
	}
	
	public void SetResource(String _v)
	{
		mResource = _v;
	}

	public void SetTelephone(String _v)
	{
		mTelephone = _v;
	}

	public void SetIP(String _v)
	{
		mIP = _v;
	}

	public void SetITSP(String _v)
	{
		mITSP = _v;
	}

	public void SetDeviceType(String _v)
	{
		mDeviceType = _v;
	}

	public void SetWifiMacAddress(String _v)
	{
		mWifiMacAddress = _v;
	}

	public void SetPublicMacAddress(String _v)
	{
		mPublicMacAddress = _v;
	}

	public void SetUDID(String _v)
	{
		mUDID = _v;
	}
	
	public void SetDeviceToken(String _v)
	{
		mDeviceToken = _v;
	}
	
	public void SetAuthToken(String _v)
	{
		mAuthToken = _v;
	}
	
	public void SetLoginToken(String _v)
	{
		mLoginToken = _v;
	}
	
	/**
	 * Returns mUserName, the value written into the username element.
	 */
	public String GetUseName()
	{
		return mUserName;
	}
	
	public String GetPassword()
	{
		return mPassword;
	}
	
	public String GetResource()
	{
		return mResource;
	}

	public String GetTelephone()
	{
		return mTelephone;
	}

	public String GetIP()
	{
		return mIP;
	}

	public String GetITSP()
	{
		return mITSP;
	}

	public String GetDeviceType()
	{
		return mDeviceType;
	}

	public String GetWifiMacAddress()
	{
		return mWifiMacAddress;
	}

	public String GetPublicMacAddress()
	{
		return mPublicMacAddress;
	}
	
	public String GetUDID()
	{
		return mUDID;
	}
	
	public String GetDeviceToken()
	{
		return mDeviceToken;
	}
	
	public String GetAuthToken()
	{
		return mAuthToken;
	}
	
	public String GetLoginToken()
	{
		return mLoginToken;
	}
}
