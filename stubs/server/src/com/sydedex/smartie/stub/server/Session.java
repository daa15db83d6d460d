/*
 * Server stand-in (stubs/server): one client connection on its own thread. It answers the stream
 * header, SASL PLAIN and resource binding itself and hands every other IQ to Server.dispatch.
 * Presence and message stanzas are read and ignored; results and errors from the client (answers to
 * the server's pings and pushes) are not dispatched, and the ids of the results are kept in the
 * account's State.answered. No TLS is offered (see stubs/smack XMPPConnection).
 */
package com.sydedex.smartie.stub.server;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Session implements Runnable {
	static final String BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";

	final Server server;
	private final Socket sock;
	private final OutputStream out;
	/** Account of this connection: set by SASL, or by a custom jabber:iq:login with a valid token. */
	volatile String account;
	volatile boolean sasl, bound;
	volatile String resource = "";
	private volatile boolean closed;

	Session(Server server, Socket sock) throws IOException {
		this.server = server;
		this.sock = sock;
		this.out = new BufferedOutputStream(sock.getOutputStream());
	}

	String fullJid() {
		return server.jid(account) + "/" + resource;
	}

	@Override
	public void run() {
		try {
			Xml.Reader r = new Xml.Reader(sock.getInputStream());
			Xml.El e;
			while ((e = r.next()) != null) {
				if (e.name.equals("stream:stream")) header();
				else if (e.name.equals("auth")) auth(e);
				else if (e.name.equals("iq")) iq(e);
			}
			send("</stream:stream>");
		} catch (IOException e) {
			// the client went away
		} finally {
			close();
		}
	}

	private void header() {
		send("<stream:stream from='" + Xml.esc(server.domain) + "' id='" + Long.toHexString(server.random.nextLong())
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'><stream:features>"
				+ (sasl ? "<bind xmlns='" + BIND + "'/>" : "<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism></mechanisms>")
				+ "</stream:features>");
	}

	private void auth(Xml.El e) {
		String[] p;
		try {
			p = new String(Base64.getDecoder().decode(e.text.toString().trim()), StandardCharsets.UTF_8).split("\0", -1);
		} catch (IllegalArgumentException x) {
			p = new String[0];
		}
		String user = p.length == 3 ? Server.local(p[1]) : "";
		Data.Account a = server.data.accounts.get(user);
		if (!"PLAIN".equals(e.attr("mechanism")) || a == null || !a.get("password").equals(p[2])) {
			send("<failure xmlns='" + SASL + "'><not-authorized/></failure>");
			return;
		}
		account = user;
		sasl = true;
		send("<success xmlns='" + SASL + "'/>");
	}

	private void iq(Xml.El e) {
		String type = e.attr("type");
		if (type.equals("result") && account != null) server.state(account).answered.add(e.attr("id"));
		if (type.equals("result") || type.equals("error")) return;
		Iq iq = new Iq(this, e, e.kids.isEmpty() ? null : e.kids.get(0));
		if (iq.query == null) {
			iq.error(400);
		} else if (iq.ns.equals(BIND)) {
			if (!sasl) {
				iq.error(401);
				return;
			}
			String res = iq.get("resource");
			resource = res.length() > 0 ? res : server.nextId("stub");
			bound = true;
			iq.reply("<bind xmlns='" + BIND + "'><jid>" + Xml.esc(fullJid()) + "</jid></bind>");
			server.flushPending(this);
		} else {
			server.dispatch(iq);
		}
	}

	synchronized void send(String xml) {
		if (closed) return;
		try {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	/** Ends the stream from the server's side: no more pushes, the client closes the connection. */
	void end() {
		account = null;
		bound = false;
		send("</stream:stream>");
		try {
			sock.shutdownOutput();
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		closed = true;
		bound = false;
		server.sessions.remove(this);
		try {
			sock.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
