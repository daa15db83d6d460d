// Stand-in for the Smack XMPP client library: receives parsed stanzas on the connection's reader thread.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

public interface PacketListener {
	void processPacket(Packet packet);
}
