// Stand-in for the Smack XMPP client library (the modified Smack 3.x the app was written against):
// the connection type the app holds, with its listener registries. XMPPConnection does the work.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

public abstract class Connection {
	protected final ConnectionConfiguration config;
	protected final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
	private final List<ListenerWrapper> packetListeners = new CopyOnWriteArrayList<ListenerWrapper>();

	protected Connection(ConnectionConfiguration config) {
		this.config = config;
	}

	/** Opens the socket and the stream; returns once the server's stream features arrived. */
	public abstract void connect() throws XMPPException;

	public abstract boolean isConnected();

	/** SASL PLAIN, resource binding, roster load and initial presence; synchronous. */
	public abstract void login(String username, String password, String resource) throws XMPPException;

	/** The bound full JID (user@service/resource), or null before login. */
	public abstract String getUser();

	public abstract Roster getRoster();

	/** The fork's roster (re)load: fetches the roster from the server and waits for it. */
	public abstract void InitRosterRoster();

	/** Writes the packet; IllegalStateException when not connected. */
	public abstract void sendPacket(Packet packet);

	/** The domain the server named in its stream header (the configured host before connect). */
	public abstract String getServiceName();

	/** Closes the stream and the socket; no ConnectionListener is called. */
	public abstract void disconnect();

	/** Sends an IQ and waits for the reply with its id; XMPPException on an error reply or a timeout. */
	abstract IQ sendAndWait(IQ iq) throws XMPPException;

	/** The listener runs on the reader thread for every incoming packet the filter (null = all) accepts. */
	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		if (listener != null)
			packetListeners.add(new ListenerWrapper(listener, filter));
	}

	public void addConnectionListener(ConnectionListener listener) {
		if (listener != null && !connectionListeners.contains(listener))
			connectionListeners.add(listener);
	}

	protected void firePacketListeners(Packet packet) {
		for (ListenerWrapper w : packetListeners) {
			try {
				if (w.filter == null || w.filter.accept(packet))
					w.listener.processPacket(packet);
			}
			catch (RuntimeException e) {
				listenerFailed(e);
			}
		}
	}

	/** A listener's exception is printed and does not stop the reader thread or the other listeners. */
	static void listenerFailed(RuntimeException e) {
		e.printStackTrace();
	}

	private static final class ListenerWrapper {
		final PacketListener listener;
		final PacketFilter filter;

		ListenerWrapper(PacketListener listener, PacketFilter filter) {
			this.listener = listener;
			this.filter = filter;
		}
	}
}
