/*
 * Holds four settings for a jabber:iq:config query, but the XML it builds carries only fmcPWD.
 * UCMessage, Push and PushDisplay are stored and returned through their getters but never written.
 */
package org.jivesoftware.smack.packet;

public class ConfigPacket extends IQ {
	String mUCMessage = "";
	String mPush = "";
	String mPushDisplay = "";
	String mFMCPassword = "";
	
	public ConfigPacket()
	{		
	}
	
	public void SetUCMessage(final String _value) {
		mUCMessage = _value;
	}
	
	public String GetUCMessage() {
		return mUCMessage;
	}
	
	public void SetPush(final String _value) {
		mPush = _value;
	}
	
	public String GetPush() {
		return mPush;
	}
	
	public void SetPushDisplay(final String _value) {
		mPushDisplay = _value;
	}
	
	public String GetPushDisplay() {
		return mPushDisplay;
	}
	
	public void SetFMCPassword(final String _value) {
		mFMCPassword = _value;
	}
	
	public String GetFMCPassword() {
		return mFMCPassword;
	}
	
	@Override
	public String getChildElementXML() {
		// The password is inserted unescaped, so it must already be valid XML text. A value never
		// set sends an empty fmcPWD element.
		String lFMCPassword = "<fmcPWD>"+mFMCPassword+"</fmcPWD>";
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:config'>");
		buf.append(lFMCPassword);
		buf.append("</query>");
		return buf.toString();
	}
}
