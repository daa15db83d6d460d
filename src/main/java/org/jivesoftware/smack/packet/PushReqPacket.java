/*
 * Serializes a push request as a jabber:iq:pushreq query with SendNum, RecvNum, Result2 and Push
 * elements, in that order. All four fields default to empty strings and are set through setters.
 * Only the Result2 value can be read back, through GetResult2.
 */
package org.jivesoftware.smack.packet;

public class PushReqPacket extends IQ
{
	String mSendNumber = "";
	String mRecvNumber = "";
	String mResult2 = "";
	String mPush = "";

	public PushReqPacket()
	{
	}

	public void SetSendNumber(String _value)
	{ mSendNumber = _value; }

	public void SetRecvNumber(String _value)
	{ mRecvNumber = _value; }

	public void SetResult2(String _value)
	{ mResult2 = _value; }

	public String GetResult2()
	{ return mResult2; }

	public void SetPush(String _value)
	{ mPush = _value; }

	public String getChildElementXML()
	{
		String strSendNumber;
		String strRecvNumber;
		String strResult;
		String strPush;

		strSendNumber = "<SendNum>" + mSendNumber + "</SendNum>";
		strRecvNumber = "<RecvNum>" + mRecvNumber + "</RecvNum>";
		strResult = "<Result2>" + mResult2 + "</Result2>";
		strPush = "<Push>" + mPush + "</Push>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:pushreq'>");
		buf.append(strSendNumber);
		buf.append(strRecvNumber);
		buf.append(strResult);
		buf.append(strPush);
		buf.append("</query>");
		return buf.toString();
	}
}
