/*
 * Builds a jabber:iq:fmcregi query holding the FMC number in FmcNum followed by a Regi value. Both
 * default to empty strings and are inserted unescaped.
 */
package org.jivesoftware.smack.packet;

public class FmcRegiPacket extends IQ {
	String mFmcNumber = "";
	String mRegi = "";
	
	@Override
	public String getChildElementXML() {
		String lFmcNumber = "<FmcNum>"+ mFmcNumber +"</FmcNum>";
		String lRegi = "<Regi>"+mRegi+"</Regi>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:fmcregi'>");
		buf.append(lFmcNumber);
		buf.append(lRegi);
		buf.append("</query>");
		return buf.toString();
	}
	
	public void SetFmcNumber(final String _value) {
		mFmcNumber = _value;
	}
	
	public void SetRegi(final String _value) {
		mRegi = _value;
	}
}
