/*
 * Holds provisioning settings and serializes them as a jabber:iq:provision query. Ten string
 * fields are filled through setters and written as one element each, in a fixed order: username,
 * serverIp, serverPort, SSL, LogImage, AuthType, CompanyCode, FmcUse, FmsUse and
 * DefaultDepartLocation. Most fields can also be read back through getters.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class ProvisionPacket extends IQ
{
	/**
	 * Every field is a string, the port and flags included, and defaults to empty, so a field that
	 * is never set yields an empty element.
	 */
	String mUserName = "";
	String mServerIP = "";
	String mServerPort = "";
	String mSSL = "";
	String mLogImage = "";

	String mAuthType = "";
	String mCompanyCode = "";
	String mFmcUse = "";
	String mFmsUse = "";
	String mDefaultDepartLocation = "";

	public ProvisionPacket()
	{
	}

	public String getChildElementXML()
	{
		// The user name is passed through StringUtils.escapeForXML before it goes into the
		// username element.
		String usernameXml = "<username>" + StringUtils.escapeForXML(mUserName) + "</username>";
		String serverIpXml = "<serverIp>" + mServerIP + "</serverIp>";
		String serverPortXml = "<serverPort>" + mServerPort + "</serverPort>";
		String sslXml = "<SSL>" + mSSL + "</SSL>";

		String logImageXml = "<LogImage>" + mLogImage + "</LogImage>";

		String authTypeXml = "<AuthType>" + mAuthType + "</AuthType>";
		String companyCodeXml = "<CompanyCode>" + mCompanyCode + "</CompanyCode>";
		String fmcUseXml = "<FmcUse>" + mFmcUse + "</FmcUse>";
		String fmsUseXml = "<FmsUse>" + mFmsUse + "</FmsUse>";
		String defaultDepartLocationXml = "<DefaultDepartLocation>" + mDefaultDepartLocation
				+ "</DefaultDepartLocation>";

		// The elements are joined in this fixed order no matter which order the setters were
		// called in. XML names are case-sensitive, so the mixed spellings such as serverIp and SSL
		// must be kept exactly.
		return "<query xmlns='jabber:iq:provision'>" + usernameXml + serverIpXml + serverPortXml + sslXml
				+ logImageXml + authTypeXml + companyCodeXml + fmcUseXml + fmsUseXml + defaultDepartLocationXml
				+ "</query>";
	}

	public void SetUserName(String _v)
	{
		mUserName = _v;
	}

	public void SetServerIP(String _v)
	{
		mServerIP = _v;
	}

	public void SetServerPort(String _v)
	{
		mServerPort = _v;
	}

	public void SetCompanyCode(String _v)
	{
		mCompanyCode = _v;
	}

	public void SetSSL(String _v)
	{
		mSSL = _v;
	}

	public void SetAuthType(String _v)
	{
		mAuthType = _v;
	}

	public void SetFmcUse(String _v)
	{
		mFmcUse = _v;
	}

	public void SetFmsUse(String _v)
	{
		mFmsUse = _v;
	}

	public void SetDefaultDepartLocation(String _v)
	{
		mDefaultDepartLocation = _v;
	}

	public void SetLogImage(String _v) {mLogImage = _v;}

	public String GetServerIP()
	{
		return mServerIP;
	}

	public String GetServerPort()
	{
		return mServerPort;
	}

	public String GetSSL()
	{
		return mSSL;
	}

	public String GetAuthType()
	{
		return mAuthType;
	}

	public String GetFmcUse()
	{
		return mFmcUse;
	}

	public String GetFmsUse()
	{
		return mFmsUse;
	}

	public String GetDefaultDepartLocation()
	{
		return mDefaultDepartLocation;
	}

	public String GetLogImage() {return mLogImage;}
}
