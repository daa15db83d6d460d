/*
 * Serializes push registration details as a jabber:iq:pushinfo query: user name, telephone and
 * registration ID go into username, telephone and RegID elements, in that order. The constructor
 * sets each field to an empty string, so values that are never set give empty elements. A null
 * passed to a setter is written by StringBuilder.append as the text null.
 */
package org.jivesoftware.smack.packet;

public class PushInfoPacket extends IQ
{
	String mUserName; //user name
	String mTelephone;
	String mRegID;

	public PushInfoPacket()
	{
		mUserName = "";
		mTelephone = "";
		mRegID = "";
	}

	public void SetUserName(String _value)
	{ mUserName = _value; }

	public String GetUserName()
	{ return mUserName; }

	public void SetTelephone(String _value)
	{ mTelephone = _value; }

	public String GetTelephone()
	{ return mTelephone; }

	public void SetRegID(String _value)
	{ mRegID = _value; }

	public String GetRegID()
	{ return mRegID; }

	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:pushinfo'>");
		buf.append("<username>").append(this.mUserName).append("</username>");
		buf.append("<telephone>").append(this.mTelephone).append("</telephone>");
		buf.append("<RegID>").append(this.mRegID).append("</RegID>");
		buf.append("</query>");
		return buf.toString();
	}
}
