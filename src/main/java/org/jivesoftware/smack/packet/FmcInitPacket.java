/*
 * Builds a jabber:iq:fmcinit query with LoginToken and FmcUse elements, both empty until set. The
 * values have setters but no getters and are inserted unescaped.
 */
package org.jivesoftware.smack.packet;

public class FmcInitPacket extends IQ {
	String mLoginToken = "";
	String mFmcUse = "";

	@Override
	public String getChildElementXML() {
		String lLoginToken = "<LoginToken>" + mLoginToken + "</LoginToken>";
		String lFmcUse = "<FmcUse>" + mFmcUse + "</FmcUse>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:fmcinit'>");
		buf.append(lLoginToken);
		buf.append(lFmcUse);
		buf.append("</query>");
		return buf.toString();
	}

	public void SetLoginToken(final String _value) {
		mLoginToken = _value;
	}

	public void SetFmcUse(final String _value) {
		mFmcUse = _value;
	}
}
