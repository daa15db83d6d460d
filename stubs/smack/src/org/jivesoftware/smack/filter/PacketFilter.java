// Stand-in for the Smack XMPP client library: decides which stanzas a PacketListener gets.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
	boolean accept(Packet packet);
}
