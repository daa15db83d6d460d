/*
 * Carries a login token and a digest in a jabber:iq:getdigest query. Both default to empty
 * strings, are written unescaped with the token before the digest, and can be read back through
 * their getters.
 */
package org.jivesoftware.smack.packet;

public class GetDigestPacket extends IQ {
	String mLoginToken = "";
	String mDigest = "";

	public GetDigestPacket() {

	}

	public void SetLoginToken(final String _value) {
		mLoginToken = _value;
	}

	public String GetLoginToken() {
		return mLoginToken;
	}

	public void SetDigest(final String _value) {
		mDigest = _value;
	}

	public String GetDigest() {
		return mDigest;
	}

	@Override
	public String getChildElementXML() {
		String lLoginToken = "<logintoken>" + mLoginToken + "</logintoken>";
		String lDigest = "<digest>" + mDigest + "</digest>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:getdigest'>");
		buf.append(lLoginToken);
		buf.append(lDigest);
		buf.append("</query>");
		return buf.toString();
	}
}
