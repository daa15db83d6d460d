/*
 * Server stand-in (stubs/server): memos and announcements, jabber:iq:noteform (NoteFormPacket elements).
 * set: a memo from the logged-in account to the "jid:name;jid:name" list in <jid>. It is stored per
 * recipient and delivered to each as a noteform set carrying the sender's account in <jid> and name
 * in <name>, now or when the recipient next binds a session; the sender gets a result whose <name> is
 * empty. An unknown recipient refuses the whole memo (404), no recipient or no content too (400).
 * get: a recipient's receipt of one memo or announcement (<jid> sender, <Notice>, <date>), marked read
 * and answered with an empty result.
 * Announcements of the data file are stored and queued at start for each account they address, with
 * Notice Y, the title as subject and the company as sender, so each reaches its account at sign-in.
 */
package com.sydedex.smartie.stub.server;

import static com.sydedex.smartie.stub.server.Xml.el;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Memo {
	static final String NS = "jabber:iq:noteform";

	/** One memo or announcement as one recipient holds it. */
	private static final class Note {
		String to, from, fromName, subject, notice, attribute, content, date;
		boolean read;
	}

	private final Server s;
	private final List<Note> notes = new ArrayList<Note>();

	private Memo(Server s) {
		this.s = s;
	}

	static void register(Server s) {
		Memo h = new Memo(s);
		s.on(NS, false, h::noteform);
		for (Data.Note d : s.data.notes) {
			for (String account : s.data.accounts.keySet()) {
				if (d.to.length() > 0 && !d.to.equals(account)) continue;
				Note n = new Note();
				n.to = account;
				n.from = "";
				n.fromName = s.data.company.containsKey("name") ? s.data.company.get("name") : s.domain;
				n.subject = d.title;
				n.notice = "Y";
				n.attribute = "N";
				n.content = d.content;
				n.date = d.date;
				h.deliver(n);
			}
		}
	}

	/** Memos ("N") or announcements ("Y") kept for the account until it binds a session. */
	static int queued(Server s, String account, String notice) {
		Server.State st = s.state(account);
		int n = 0;
		synchronized (st) {
			for (String[] p : st.pending) {
				if (p[0].equals(NS) && p[1].contains(el("Notice", notice))) n++;
			}
		}
		return n;
	}

	private void deliver(Note n) {
		synchronized (notes) {
			notes.add(n);
		}
		s.push(n.to, NS, "<iq type='set' id='" + s.nextId("noteform") + "'><query xmlns='" + NS + "'>" + el("subject", n.subject)
				+ el("jid", n.from) + el("name", n.fromName) + el("Notice", n.notice) + el("attribute", n.attribute)
				+ el("content", n.content) + el("date", n.date) + "</query></iq>");
	}

	private void noteform(Iq iq) {
		if (!iq.isSet()) {
			receipt(iq);
			return;
		}
		Set<String> to = new LinkedHashSet<String>();
		for (String entry : iq.get("jid").split(";")) {
			String jid = entry.split(":", 2)[0].trim();
			if (jid.length() == 0) continue;
			if (!s.data.accounts.containsKey(Server.local(jid))) {
				iq.error(404);
				return;
			}
			to.add(Server.local(jid));
		}
		if (to.isEmpty() || iq.get("content").length() == 0) {
			iq.error(400);
			return;
		}
		String date = iq.get("date").length() > 0 ? iq.get("date") : (System.currentTimeMillis() / 1000) + ".000000";
		for (String account : to) {
			Note n = new Note();
			n.to = account;
			n.from = iq.account();
			n.fromName = iq.me().get("name");
			n.subject = iq.get("subject");
			n.notice = iq.get("Notice").length() > 0 ? iq.get("Notice") : "N";
			n.attribute = iq.get("attribute");
			n.content = iq.get("content");
			n.date = date;
			deliver(n);
		}
		iq.result(el("jid", iq.get("jid")) + el("name", "") + el("date", date));
	}

	/**
	 * Marks the recipient's first unread note of that sender, kind and date read. The answer is
	 * always an empty result: a noteform error would reach the app as the failure of a memo it sends.
	 */
	private void receipt(Iq iq) {
		synchronized (notes) {
			for (Note n : notes) {
				if (!n.read && n.to.equals(iq.account()) && n.from.equals(Server.local(iq.get("jid")))
						&& n.notice.equals(iq.get("Notice")) && n.date.equals(iq.get("date"))) {
					n.read = true;
					break;
				}
			}
		}
		iq.empty();
	}
}
