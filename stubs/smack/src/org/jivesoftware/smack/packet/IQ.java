// Stand-in for the Smack XMPP client library: an <iq/> stanza. Subclasses write their child element.
package org.jivesoftware.smack.packet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class IQ extends Packet {
	private static final Pattern XMLNS = Pattern.compile("xmlns\\s*=\\s*['\"]([^'\"]*)['\"]");

	private Type type = Type.GET;

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type == null ? Type.GET : type;
	}

	/** The child element as XML, or null for none. */
	public abstract String getChildElementXML();

	/** The parsed namespace, or for a packet built by the app the xmlns its child element writes. */
	@Override
	public String getNameSpace() {
		if (hasNameSpace())
			return super.getNameSpace();
		String child = getChildElementXML();
		Matcher m = XMLNS.matcher(child == null ? "" : child);
		return m.find() ? m.group(1) : "";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<iq type='").append(type).append('\'').append(attributesXML()).append('>');
		String child = getChildElementXML();
		if (child != null)
			buf.append(child);
		XMPPError error = getError();
		if (type == Type.ERROR && error != null)
			buf.append(error.toXML());
		buf.append("</iq>");
		return buf.toString();
	}

	/** The four IQ types; there is one instance of each, so they compare with ==. */
	public static class Type {
		public static final Type GET = new Type("get");
		public static final Type SET = new Type("set");
		public static final Type RESULT = new Type("result");
		public static final Type ERROR = new Type("error");

		private final String value;

		private Type(String value) {
			this.value = value;
		}

		/** The type named by an iq's type attribute; GET when missing or unknown. */
		public static Type fromString(String s) {
			if ("set".equals(s)) return SET;
			if ("result".equals(s)) return RESULT;
			if ("error".equals(s)) return ERROR;
			return GET;
		}

		@Override
		public String toString() {
			return value;
		}
	}
}
