/*
 * Serializes a jabber:iq:notechatnotrecv query that holds an index and a date, written into idx
 * and date elements in that order. Both fields are set through plain setters and start as empty
 * strings, so a field that is never set goes out as an empty element.
 */
package org.jivesoftware.smack.packet;

public class NoteChatNotRecvPacket extends IQ
{
	String mIndex = "";
	String mDate = "";
	
	public NoteChatNotRecvPacket()
	{
	}

	public String getChildElementXML()
	{
		String strIndex;
		String strDate;

		strIndex = "<idx>" + mIndex + "</idx>";
		strDate = "<date>" + mDate + "</date>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notechatnotrecv'>");
		buf.append(strIndex);
		buf.append(strDate);
		buf.append("</query>");

		return buf.toString();
	}
	
	public void SetIndex(String _index)
	{
		mIndex = _index;
	}

	public String GetIndex()
	{
		return mIndex;
	}
	
	public void SetDate(String _v)
	{
		mDate = _v;
	}
	
	public String GetDate()
	{
		return mDate;
	}

}
