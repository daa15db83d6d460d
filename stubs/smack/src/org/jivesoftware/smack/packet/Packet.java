// Stand-in for the Smack XMPP client library: the base of every stanza, with the fork's
// getNameSpace() (the xmlns of an IQ's child element, set by the parser).
package org.jivesoftware.smack.packet;

import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

public abstract class Packet {
	private static final String ID_PREFIX = Long.toString(System.nanoTime() % 1000000L, 36) + "-";
	private static final AtomicLong ID_COUNT = new AtomicLong();

	private String packetID;
	private String to;
	private String from;
	private XMPPError error;
	private String namespace;

	/** The id; a packet without one gets a generated one on first use. */
	public synchronized String getPacketID() {
		if (packetID == null)
			packetID = ID_PREFIX + ID_COUNT.incrementAndGet();
		return packetID;
	}

	public synchronized void setPacketID(String id) {
		packetID = id;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public XMPPError getError() {
		return error;
	}

	public void setError(XMPPError error) {
		this.error = error;
	}

	/** The namespace of the stanza's child element; "" when there is none. */
	public String getNameSpace() {
		return namespace == null ? "" : namespace;
	}

	public void setNameSpace(String namespace) {
		this.namespace = namespace;
	}

	/** True when the parser (or a caller) has set the namespace. */
	protected boolean hasNameSpace() {
		return namespace != null;
	}

	public abstract String toXML();

	/** Writes the common attributes " id='..' to='..' from='..'" (escaped; unset ones are left out). */
	protected String attributesXML() {
		StringBuilder buf = new StringBuilder();
		buf.append(" id='").append(StringUtils.escapeForXML(getPacketID())).append('\'');
		if (to != null)
			buf.append(" to='").append(StringUtils.escapeForXML(to)).append('\'');
		if (from != null)
			buf.append(" from='").append(StringUtils.escapeForXML(from)).append('\'');
		return buf.toString();
	}
}
