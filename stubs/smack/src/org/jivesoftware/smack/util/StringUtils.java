// Stand-in for the Smack XMPP client library: XML escaping of text and attribute values.
package org.jivesoftware.smack.util;

public class StringUtils {
	private StringUtils() {
	}

	/** Escapes & < > " and ' ; null stays null. */
	public static String escapeForXML(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
