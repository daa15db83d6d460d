/*
 * Serializes a jabber:iq:notefile query whose only child is a hostname element. The element holds
 * the value set by SetHostName and is empty by default.
 */
package org.jivesoftware.smack.packet;

public class NoteFilePacket extends IQ
{
	String mHostName = "";
	
	public NoteFilePacket()
	{
	}

	public String getChildElementXML()
	{
		String strHostName = "<hostname>" + mHostName + "</hostname>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notefile'>");
		buf.append(strHostName);
		buf.append("</query>");

		return buf.toString();
	}
	
	
	public void SetHostName(String _hostname)
	{
		mHostName = _hostname;
	}

	
	public String GetHostName()
	{
		return mHostName;
	}

}
