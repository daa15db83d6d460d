/*
 * Serializes one note-chat message as an IQ query. Index, group, user name, date, content type,
 * content and reply are each escaped and written in that order, followed by an empty count element
 * and the current resource from UCService.mResource. The namespace is jabber:iq:notechat unless
 * SetQuery supplied a non-empty one. Fields can be set one at a time, or the six message fields
 * can be set together through SetChatMessage.
 */
package org.jivesoftware.smack.packet;

import com.sydedex.smartie.im.UCService;

public class NoteChatPacket extends IQ
{
	/**
	 * Every field starts as an empty string, so a field that is never set produces an empty
	 * element rather than the text null.
	 */
	String mIndex = "";
	String mGroup = "";
	String mUserName = "";
	String mDate = "";	
	String mContentType = "";
	String mContent = "";
	String mQuery = "";
	String mCount = "";
	String mReply = "";

	public NoteChatPacket()
	{
	}

	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		
		// A custom namespace, when set, replaces the default one
		if(mQuery.length() > 0)
			buf.append("<query xmlns='" + escapeXml(mQuery) + "'>");
		else
			buf.append("<query xmlns='jabber:iq:notechat'>");
		
		buf.append("<idx>" + escapeXml(mIndex) + "</idx>");
		buf.append("<group>" + escapeXml(mGroup) + "</group>");
		buf.append("<username>" + escapeXml(mUserName) + "</username>");
		buf.append("<date>" + escapeXml(mDate) + "</date>");
		buf.append("<type>" + escapeXml(mContentType) + "</type>");
		buf.append("<content>" + escapeXml(mContent) + "</content>");
		buf.append("<count/>");
		buf.append("<reply>" + escapeXml(mReply) + "</reply>");
		buf.append("<resource>" + UCService.mResource + "</resource>");
		buf.append("</query>");
		
		return buf.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities and copies every other character; for
	 * example, a<b & 'c' becomes a&lt;b &amp; &apos;c&apos;. A null input returns null, and the
	 * caller's string concatenation then writes it as the text null.
	 */
	private static String escapeXml(String s)
	{
		if(s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch(c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * An empty string restores the default namespace, because getChildElementXML only checks the
	 * length. A null value makes that length check throw NullPointerException.
	 */
	public void SetQuery(String _query)
	{
		mQuery = _query;
	}
	
	public void SetIndex(String _index)
	{
		mIndex = _index;
	}

	public String GetIndex()
	{
		return mIndex;
	}
	
	public void SetGroup(String _group)
	{
		mGroup = _group;
	}
	
	public String GetGroup()
	{
		return mGroup;
	}

	public void SetUserName(String _username)
	{
		mUserName = _username;
	}
	
	public String GetUserName()
	{
		return mUserName;
	}		
	
	public void SetDate(String _date)
	{
		mDate = _date;
	}
	
	public String GetDate()
	{
		return mDate;
	}
	
	public void SetContentType(String _type)
	{
		mContentType = _type;
	}
	
	public String GetContentType()
	{
		return mContentType;
	}	
	
	public void SetContent(String _content)
	{
		mContent = _content;
	}
	
	public String GetContent()
	{
		return mContent;
	}

	public void SetCount(String _count)
	{
		mCount = _count;
	}
	
	public String GetCount()
	{
		return mCount;
	}
	
	public void SetReply(String _v)
	{
		mReply = _v;
	}
	
	public String GetReply()
	{
		return mReply;
	}
	
	/**
	 * Sets index, group, user name, date, content type and content in one call; the query, count
	 * and reply fields keep their current values.
	 */
	public void SetChatMessage(String _index, String _group, String _username, String _date, String _type, String _content)
	{
		mIndex = _index;
		mGroup = _group;
		mUserName = _username;
		mDate = _date;
		mContentType = _type;
		mContent = _content;
	}
}
