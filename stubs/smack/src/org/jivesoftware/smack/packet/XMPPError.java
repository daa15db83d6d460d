// Stand-in for the Smack XMPP client library: the <error code='..'><condition/></error> of a stanza.
package org.jivesoftware.smack.packet;

public class XMPPError {
	private final int code;
	private final String condition;

	public XMPPError(int code, String condition) {
		this.code = code;
		this.condition = condition == null ? "" : condition;
	}

	/** The code attribute (401, 404, ...); 0 when the server sent none. */
	public int getCode() {
		return code;
	}

	/** The name of the condition element, e.g. "not-authorized". */
	public String getCondition() {
		return condition;
	}

	public String toXML() {
		String name = condition.length() > 0 ? condition : "undefined-condition";
		return "<error code='" + code + "'><" + name + " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
	}

	@Override
	public String toString() {
		return condition + "(" + code + ")";
	}
}
