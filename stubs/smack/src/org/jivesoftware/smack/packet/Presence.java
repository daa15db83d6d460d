// Stand-in for the Smack XMPP client library: a <presence/> stanza (type only).
package org.jivesoftware.smack.packet;

public class Presence extends Packet {
	private final String type;

	/** @param type the type attribute, or null for an available presence */
	public Presence(String type) {
		this.type = type;
	}

	@Override
	public String toXML() {
		return type == null ? "<presence/>" : "<presence type='" + type + "'/>";
	}
}
