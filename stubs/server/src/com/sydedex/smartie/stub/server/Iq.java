/*
 * Server stand-in (stubs/server): one IQ request with its reply helpers. Replies echo the id and
 * carry the child named like the request's (query, ping); errors carry the code and condition that XMPPError reads.
 */
package com.sydedex.smartie.stub.server;

public final class Iq {
	final Session session;
	final Xml.El stanza, query;
	public final String id, type, ns;

	Iq(Session session, Xml.El stanza, Xml.El query) {
		this.session = session;
		this.stanza = stanza;
		this.query = query;
		this.id = stanza.attr("id");
		this.type = stanza.attr("type");
		this.ns = query == null ? "" : query.attr("xmlns");
	}

	/** Text of a child element of the query ("" when absent). */
	public String get(String child) {
		return query == null ? "" : query.text(child);
	}

	public boolean isSet() {
		return type.equals("set");
	}

	/** The account of the connection (SASL or custom login), or null before login. */
	public String account() {
		return session.account;
	}

	Data.Account me() {
		String a = account();
		return a == null ? null : session.server.data.accounts.get(a);
	}

	/** Result whose child is &lt;query xmlns='ns'&gt;inner&lt;/query&gt;. */
	public void result(String inner) {
		reply("<" + query.name + " xmlns='" + Xml.esc(ns) + "'>" + inner + "</" + query.name + ">");
	}

	/** Result without a child. */
	public void empty() {
		session.send("<iq type='result' id='" + Xml.esc(id) + "'/>");
	}

	void reply(String child) {
		session.send("<iq type='result' id='" + Xml.esc(id) + "'>" + child + "</iq>");
	}

	/** 400 bad request, 401 wrong password/PIN/token or no login, 404 unknown account or item, 409 conflict, 500, 501. */
	public void error(int code) {
		String type = "cancel", cond;
		switch (code) {
		case 400: type = "modify"; cond = "bad-request"; break;
		case 401: type = "auth"; cond = "not-authorized"; break;
		case 404: cond = "item-not-found"; break;
		case 409: cond = "conflict"; break;
		case 501: cond = "feature-not-implemented"; break;
		default: type = "wait"; cond = "internal-server-error";
		}
		String child = query == null ? "" : "<" + query.name + " xmlns='" + Xml.esc(ns) + "'/>";
		session.send("<iq type='error' id='" + Xml.esc(id) + "'>" + child + "<error code='" + code + "' type='" + type + "'><" + cond
				+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
	}
}
