// Stand-in for the Smack XMPP client library: the jabber:iq:auth query (username, password).
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Authentication extends IQ {
	private String username = "";
	private String password = "";

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Always writes username and password, never a resource or digest element; Smack's writes only
	 * the fields that are set.
	 */
	@Override
	public String getChildElementXML() {
		return "<query xmlns='jabber:iq:auth'><username>" + StringUtils.escapeForXML(username)
				+ "</username><password>" + StringUtils.escapeForXML(password) + "</password></query>";
	}
}
