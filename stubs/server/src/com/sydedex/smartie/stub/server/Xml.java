/*
 * Server stand-in (stubs/server): a small tolerant reader for the client's XML stream and an escaper
 * for replies. The app writes some values unescaped (a stray '&' is kept as text), so this reader
 * does not insist on well-formed XML. It returns one stanza at a time as a tree of El.
 */
package com.sydedex.smartie.stub.server;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
	private Xml() {
	}

	/** One element: name (with prefix, if any), attributes, children and its own text. */
	static final class El {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<El> kids = new ArrayList<El>();
		final StringBuilder text = new StringBuilder();
		boolean empty;

		El(String name) {
			this.name = name;
		}

		String attr(String n) {
			String v = attrs.get(n);
			return v == null ? "" : v;
		}

		El child(String n) {
			for (El k : kids) {
				if (k.name.equals(n)) return k;
			}
			return null;
		}

		/** Text of the named child, "" when absent; the text "null" (an unset field of the app) also gives "". */
		String text(String n) {
			El c = child(n);
			String v = c == null ? "" : c.text.toString().trim();
			return v.equals("null") ? "" : v;
		}

		List<El> all(String n) {
			List<El> r = new ArrayList<El>();
			for (El k : kids) {
				if (k.name.equals(n)) r.add(k);
			}
			return r;
		}
	}

	/** Reads stanzas off a stream. The stream header comes back as an El named stream:stream without children. */
	static final class Reader {
		private final PushbackReader in;

		Reader(InputStream is) {
			in = new PushbackReader(new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)), 16);
		}

		/** The next top-level element, or null at the stream's end (closing tag or EOF). */
		El next() throws IOException {
			while (true) {
				int c;
				do {
					c = in.read();
				} while (c >= 0 && c != '<');
				if (c < 0) return null;
				c = in.read();
				if (c == '?') {
					skipPast("?>");
					continue;
				}
				if (c == '!') {
					skipPast(">");
					continue;
				}
				if (c == '/') {
					skipPast(">");
					return null;
				}
				if (c < 0) return null;
				in.unread(c);
				El e = tag();
				if (!e.empty && !e.name.equals("stream:stream")) content(e);
				return e;
			}
		}

		private int read() throws IOException {
			int c = in.read();
			if (c < 0) throw new EOFException();
			return c;
		}

		private void skipPast(String end) throws IOException {
			StringBuilder last = new StringBuilder();
			while (!last.toString().equals(end)) {
				last.append((char) read());
				if (last.length() > end.length()) last.deleteCharAt(0);
			}
		}

		private El tag() throws IOException {
			StringBuilder n = new StringBuilder();
			int c = read();
			while (!Character.isWhitespace(c) && c != '/' && c != '>') {
				n.append((char) c);
				c = read();
			}
			El e = new El(n.toString());
			while (true) {
				while (Character.isWhitespace(c)) c = read();
				if (c == '>') return e;
				if (c == '/') {
					read();
					e.empty = true;
					return e;
				}
				StringBuilder an = new StringBuilder();
				while (c != '=' && c != '>' && c != '/' && !Character.isWhitespace(c)) {
					an.append((char) c);
					c = read();
				}
				while (Character.isWhitespace(c)) c = read();
				if (c != '=') {
					e.attrs.put(an.toString(), "");
					continue;
				}
				c = read();
				while (Character.isWhitespace(c)) c = read();
				int q = c;
				StringBuilder v = new StringBuilder();
				for (c = read(); c != q; c = read()) v.append((char) c);
				e.attrs.put(an.toString(), decode(v.toString()));
				c = read();
			}
		}

		private void content(El e) throws IOException {
			StringBuilder raw = new StringBuilder();
			while (true) {
				int c = read();
				if (c != '<') {
					raw.append((char) c);
					continue;
				}
				e.text.append(decode(raw.toString()));
				raw.setLength(0);
				c = read();
				if (c == '/') {
					skipPast(">");
					return;
				}
				if (c == '!') {
					StringBuilder h = new StringBuilder();
					while (h.length() < 7 && !"--".equals(h.toString())) h.append((char) read());
					if (h.toString().equals("[CDATA[")) {
						StringBuilder d = new StringBuilder();
						while (!(d.length() >= 3 && d.substring(d.length() - 3).equals("]]>"))) d.append((char) read());
						e.text.append(d, 0, d.length() - 3);
					} else {
						skipPast(h.toString().equals("--") ? "-->" : ">");
					}
					continue;
				}
				if (c == '?') {
					skipPast("?>");
					continue;
				}
				in.unread(c);
				El k = tag();
				if (!k.empty) content(k);
				e.kids.add(k);
			}
		}
	}

	/** Replaces the five named entities and numeric references; anything else after '&' stays as it is. */
	static String decode(String s) {
		if (s.indexOf('&') < 0) return s;
		StringBuilder b = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char ch = s.charAt(i);
			int semi = ch == '&' ? s.indexOf(';', i) : -1;
			if (semi > i && semi - i <= 10) {
				String ent = s.substring(i + 1, semi);
				String r = null;
				if (ent.equals("lt")) r = "<";
				else if (ent.equals("gt")) r = ">";
				else if (ent.equals("amp")) r = "&";
				else if (ent.equals("quot")) r = "\"";
				else if (ent.equals("apos")) r = "'";
				else if (ent.startsWith("#")) {
					try {
						int cp = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
						r = new String(Character.toChars(cp));
					} catch (RuntimeException ex) {
						r = null;
					}
				}
				if (r != null) {
					b.append(r);
					i = semi + 1;
					continue;
				}
			}
			b.append(ch);
			i++;
		}
		return b.toString();
	}

	/** Escapes text and attribute values of replies. */
	static String esc(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '&': b.append("&amp;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** &lt;name&gt;value&lt;/name&gt; with the value escaped. */
	static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}
}
