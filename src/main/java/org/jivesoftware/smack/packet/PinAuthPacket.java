/*
 * Serializes a PIN authentication request as a jabber:iq:pinauth query with username, telephone
 * and pin elements, in that order. The account value goes into the username element after
 * StringUtils.escapeForXML. The constructor sets all three fields to empty strings, so any field
 * that is never set yields an empty element.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class PinAuthPacket extends IQ
{
	String mAccount;
	String mPhoneNumber;
	String mPin;
	
	public PinAuthPacket()
	{
		mAccount = "";
		mPhoneNumber = "";
		mPin = "";
	}
	
	public void SetAccount(String _account)
	{
		mAccount = _account;
	}
	
	public String GetAccount()
	{
		return mAccount;
	}
	
	public void SetPhoneNumber(String _number)
	{
		mPhoneNumber = _number;
	}
	
	public String GetPhoneNumber()
	{
		return mPhoneNumber;
	}
	
	public void SetPin(String _pin)
	{
		mPin = _pin;
	}
	
	public String GetPin()
	{
		return mPin;
	}
	
	public String getChildElementXML()
	{
		String xmlAccount;
		String xmlPhoneNumber;
		String xmlPin;
		
		xmlAccount = "<username>" + StringUtils.escapeForXML(mAccount) + "</username>";
		xmlPhoneNumber = "<telephone>" + mPhoneNumber + "</telephone>";
		xmlPin = "<pin>" + mPin + "</pin>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:pinauth'>");
		buf.append(xmlAccount);
		buf.append(xmlPhoneNumber);
		buf.append(xmlPin);
		buf.append("</query>");
		
		return buf.toString();
	}
}
