/*
 * Builds a jabber:iq:chatstart query carrying the username. The idx element is always written
 * empty, so a value given to SetIndex is kept only for GetIndex.
 */
package org.jivesoftware.smack.packet;

public class ChatStartPacket extends IQ
{
	String		mIndex = "";
	String		mUserName = "";

	public ChatStartPacket()
	{		
	}
	
	public String getChildElementXML()
	{
		String lUsername = "<username>"+mUserName+"</username>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:chatstart'>");
		buf.append("<idx></idx>");
		buf.append(lUsername);
		buf.append("</query>");
		return buf.toString();
	}
	
	public void SetIndex(final String _index)
	{
		mIndex = _index;
	}
	
	public String GetIndex()
	{
		return mIndex;
	}
	
	public void SetUserName(final String _username)
	{
		mUserName = _username;
	}
	
	public String GetUserName()
	{
		return mUserName;
	}
}
