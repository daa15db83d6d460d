/*
 * Serializes a jabber:iq:notecount query with idx, date and count elements, taken from three
 * string fields set through plain setters. Index and date default to empty strings, but the count
 * defaults to the string 0, so a packet sent without calling SetCount reports a count of 0.
 */
package org.jivesoftware.smack.packet;

public class NoteCountPacket extends IQ
{
	String mIndex = "";
	String mDate = "";
	String mCount = "0";

	public NoteCountPacket()
	{
	}

	public String getChildElementXML()
	{
		String strIndex;
		String strDate;
		String strCount;

		strIndex = "<idx>" + mIndex + "</idx>";
		strDate = "<date>" + mDate + "</date>";
		strCount = "<count>" + mCount + "</count>";
        
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notecount'>");
		buf.append(strIndex);
		buf.append(strDate);
		buf.append(strCount);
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

	public void SetCount(String _v)
	{
		mCount = _v;
	}
	
	public String GetCount()
	{
		return mCount;
	}
}
