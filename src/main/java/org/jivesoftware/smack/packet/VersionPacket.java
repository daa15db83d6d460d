/*
 * Serializes client version details as a jabber:iq:version query: OS version, app version, a URL
 * and four count values, each written as its own element in a fixed order. All seven fields start
 * as empty strings and are set through setters; only the app version has a getter. The URL passes
 * through StringUtils.escapeForXML, so an & in a query string is written as an entity.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class VersionPacket extends IQ
{
	/**
	 * The four counts are strings and are written into the XML exactly as set, with no numeric
	 * check.
	 */
	String mOSVersion = "";
	String mAppVersion = "";
	String mUrl = "";
	String mNoteCount = "";
	String mTalkCount = "";
	String mNoticeCount = "";
	String mTelCount = "";
	
	public VersionPacket()
	{
	}
	
	public void SetOSVersion(String _osversion)
	{
		mOSVersion = _osversion;
	}
	
	public void SetAppVersion(String _appversion)
	{
		mAppVersion = _appversion;
	}

	public String GetAppVersion()
	{
		return mAppVersion;
	}
	
	public void SetUrl(String _url)
	{
		mUrl = _url;
	}

	public void SetNoteCount(String _notecount)
	{
		mNoteCount = _notecount;
	}
	
	public void SetTalkCount(String _talkcount)
	{
		mTalkCount = _talkcount;
	}
	
	public void SetNoticeCount(String _noticecount)
	{
		mNoticeCount = _noticecount;
	}
	
	public void SetTelCount(String _telcount)
	{
		mTelCount = _telcount;
	}
	
	public String getChildElementXML()
	{
		String xmlOSVersion;
		String xmlAppVersion;
		String xmlUrl;
		String xmlNoteCount;
		String xmlTalkCount;
		String xmlNoticeCount;
		String xmlTelCount;
		
		xmlOSVersion = "<osversion>" + mOSVersion + "</osversion>";
		// Appversion starts with a capital letter, unlike osversion. XML names are case-sensitive,
		// so this spelling must stay as it is.
		xmlAppVersion = "<Appversion>" + mAppVersion + "</Appversion>";
		xmlUrl ="<url>" + StringUtils.escapeForXML(mUrl) + "</url>";
		xmlNoteCount = "<notecount>" + mNoteCount + "</notecount>";
		xmlTalkCount = "<talkcount>" + mTalkCount + "</talkcount>";
		xmlNoticeCount = "<noticecount>" + mNoticeCount + "</noticecount>";
		xmlTelCount = "<telcount>" + mTelCount + "</telcount>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:version'>");
		buf.append(xmlOSVersion);
		buf.append(xmlAppVersion);
		buf.append(xmlUrl);
		buf.append(xmlNoteCount);
		buf.append(xmlTalkCount);
		buf.append(xmlNoticeCount);
		buf.append(xmlTelCount);
		buf.append("</query>");
		
		return buf.toString();
	}
}
