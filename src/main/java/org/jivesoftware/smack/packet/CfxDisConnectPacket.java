/*
 * Builds an IQ whose child is an empty query element in the jabber:iq:disconnect namespace.
 */
package org.jivesoftware.smack.packet;

public class CfxDisConnectPacket extends IQ {
	

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:disconnect'>");
		buf.append("</query>");
		return buf.toString();
	}
}
