// Stand-in for the Smack XMPP client library: accepts the stanzas that are instances of a class.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {
	private final Class<? extends Packet> type;

	public PacketTypeFilter(Class<? extends Packet> type) {
		this.type = type;
	}

	public boolean accept(Packet packet) {
		return type.isInstance(packet);
	}
}
