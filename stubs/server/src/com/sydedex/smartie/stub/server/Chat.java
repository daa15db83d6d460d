/*
 * Server stand-in (stubs/server): the chat namespaces, with element names as the app's packet classes
 * write them (ChatStartPacket, NoteChatPacket, NoteChat1Packet, NoteChatNotRecvPacket,
 * NoteChatListPacket items, RoomAliasPacket, NoteFilePacket).
 *
 * A room has members (accounts), an alias and its messages. Each message keeps the date its sender
 * gave (the sender's key for counts: "response" and notechatnotrecv), a server date in epoch
 * seconds with a fraction (unique, the recipients' key: their read receipts name it) and the members
 * who have not read it yet. Pushes to a member carry the room's other members as the group
 * ("jid:name;jid:name") and go out at once or at the member's next bind (Server.push), so the login
 * reply's talkcount counts the queued jabber:iq:notechat pushes.
 */
package com.sydedex.smartie.stub.server;

import static com.sydedex.smartie.stub.server.Xml.el;
import static com.sydedex.smartie.stub.server.Xml.esc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Chat {
	static final String NS = "jabber:iq:notechat";

	static final class Room {
		final String id;
		final Set<String> members = new LinkedHashSet<String>();
		String alias = "";
		final List<Msg> msgs = new ArrayList<Msg>();

		Room(String id) {
			this.id = id;
		}
	}

	static final class Msg {
		String from, senderDate, date, type, content;
		final Set<String> unread = new LinkedHashSet<String>();
	}

	private final Server s;
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private long lastMillis;

	private Chat(Server s) {
		this.s = s;
	}

	static void register(Server s) {
		Chat h = new Chat(s);
		s.on("jabber:iq:chatstart", false, h::chatstart);
		s.on(NS, false, h::notechat);
		s.on("jabber:iq:notechat1", false, h::notechat1);
		s.on("jabber:iq:notechatnotrecv", false, h::notrecv);
		s.on("jabber:iq:notechatlist", false, h::list);
		s.on("jabber:iq:roomalias", false, h::alias);
		s.on("jabber:iq:notefile", false, iq -> iq.result(el("hostname", "http://" + s.host() + ":" + s.httpPort() + "/upload/file")));
	}

	private String name(String account) {
		Data.Account a = s.data.accounts.get(account);
		return a == null ? account : a.get("name");
	}

	/** "kim" -> "kim@im.example:Alice Kim" */
	private String tag(String account) {
		return s.jid(account) + ":" + name(account);
	}

	/** The members other than the given one, as a group: "jid:name;jid:name". */
	private String group(Room r, String except) {
		StringBuilder b = new StringBuilder();
		for (String m : r.members) {
			if (m.equals(except)) continue;
			if (b.length() > 0) b.append(';');
			b.append(tag(m));
		}
		return b.toString();
	}

	/** The accounts of a group or chatstart list ("jid[/res]:name" entries split by ';'); null when one is unknown. */
	private Set<String> accounts(String list) {
		Set<String> r = new LinkedHashSet<String>();
		for (String e : list.split(";")) {
			String jid = e.split(":")[0].trim();
			if (jid.length() == 0) continue;
			String a = Server.local(jid);
			if (!s.data.accounts.containsKey(a)) return null;
			r.add(a);
		}
		return r;
	}

	/** A room of which the asker is a member; else answers 404 and returns null. */
	private Room room(Iq iq) {
		Room r = rooms.get(iq.get("idx"));
		if (r == null || !r.members.contains(iq.account())) {
			iq.error(404);
			return null;
		}
		return r;
	}

	/** Server time in epoch seconds with six decimals, one millisecond later than the last at least. */
	private String now() {
		long ms = Math.max(System.currentTimeMillis(), lastMillis + 1);
		lastMillis = ms;
		return String.format("%d.%03d000", ms / 1000, ms % 1000);
	}

	private void deliver(Room r, Msg m, String to) {
		s.push(to, NS, "<iq type='set' id='" + s.nextId("chat") + "'><query xmlns='" + NS + "'>" + el("idx", r.id)
				+ el("group", group(r, to)) + el("username", tag(m.from)) + el("date", m.date) + el("type", m.type)
				+ el("content", m.content) + "</query></iq>");
	}

	/** username = "account;jid:name;...": the room of exactly these members and the asker, else a new one. */
	private synchronized void chatstart(Iq iq) {
		String[] parts = iq.get("username").split(";", 2);
		Set<String> others = accounts(parts.length > 1 ? parts[1] : "");
		if (others == null || others.isEmpty()) {
			iq.error(others == null ? 404 : 400);
			return;
		}
		Set<String> members = new LinkedHashSet<String>();
		members.add(iq.account());
		members.addAll(others);
		Room found = null;
		for (Room r : rooms.values()) {
			if (r.members.equals(members)) found = r;
		}
		if (found == null) {
			found = new Room(s.nextId("room"));
			found.members.addAll(members);
			rooms.put(found.id, found);
		}
		iq.result(el("idx", found.id) + el("username", iq.get("username")));
	}

	/**
	 * set: a message (text, image, video, Record, invite, out) to the room's other members; an invite
	 * first adds the group's new members, an out removes the sender. get: a read receipt for the
	 * message of the given server date.
	 */
	private synchronized void notechat(Iq iq) {
		Room r = room(iq);
		if (r == null) return;
		String me = iq.account();
		if (!iq.isSet()) {
			for (Msg m : r.msgs) {
				if (m.date.equals(iq.get("date"))) {
					m.unread.remove(me);
					iq.empty();
					return;
				}
			}
			iq.error(404);
			return;
		}
		Msg m = new Msg();
		m.from = me;
		m.senderDate = iq.get("date");
		m.date = now();
		m.type = iq.get("type");
		m.content = iq.get("content");
		if (m.type.length() == 0) {
			iq.error(400);
			return;
		}
		if (m.type.equals("invite")) {
			Set<String> all = accounts(iq.get("group"));
			if (all == null) {
				iq.error(404);
				return;
			}
			List<String> added = new ArrayList<String>();
			for (String a : all) {
				if (r.members.add(a)) added.add(name(a));
			}
			if (m.content.length() == 0) m.content = name(me) + " invited " + String.join(", ", added);
		} else if (m.type.equals("out")) {
			r.members.remove(me);
			for (Msg o : r.msgs) o.unread.remove(me);
			if (m.content.length() == 0) m.content = name(me) + " left";
		}
		r.msgs.add(m);
		for (String to : r.members) {
			if (to.equals(me)) continue;
			m.unread.add(to);
			deliver(r, m, to);
		}
		if (iq.get("reply").equals("response")) {
			iq.result(el("idx", r.id) + el("date", m.senderDate) + el("count", Integer.toString(m.unread.size())) + el("reply", "response"));
		} else {
			iq.empty();
		}
	}

	/** The room's messages the asker has not read (the last cnt of them, when cnt is given) are pushed again. */
	private synchronized void notechat1(Iq iq) {
		Room r = room(iq);
		if (r == null) return;
		List<Msg> unread = new ArrayList<Msg>();
		for (Msg m : r.msgs) {
			if (m.unread.contains(iq.account())) unread.add(m);
		}
		int n = unread.size();
		try {
			n = Math.max(0, Math.min(n, Integer.parseInt(iq.get("cnt"))));
		} catch (NumberFormatException e) {
			// no count: all of them
		}
		for (Msg m : unread.subList(unread.size() - n, unread.size())) deliver(r, m, iq.account());
		iq.result(el("idx", r.id) + el("cnt", Integer.toString(n)));
	}

	/** date = the asker's own message dates "d1,d2,"; the reply's date = "d1:count,d2:count" (members who have not read it). */
	private synchronized void notrecv(Iq iq) {
		Room r = room(iq);
		if (r == null) return;
		StringBuilder b = new StringBuilder();
		for (String d : iq.get("date").split(",")) {
			for (Msg m : r.msgs) {
				if (d.length() > 0 && m.from.equals(iq.account()) && m.senderDate.equals(d)) {
					if (b.length() > 0) b.append(',');
					b.append(d).append(':').append(m.unread.size());
				}
			}
		}
		iq.result(el("idx", r.id) + el("date", b.toString()));
	}

	/** The asker's rooms that have other members, with the last message and the asker's unread count. */
	private synchronized void list(Iq iq) {
		String me = iq.account();
		StringBuilder b = new StringBuilder();
		for (Room r : rooms.values()) {
			if (!r.members.contains(me) || r.members.size() < 2) continue;
			int unread = 0;
			for (Msg m : r.msgs) {
				if (m.unread.contains(me)) unread++;
			}
			Msg last = r.msgs.isEmpty() ? null : r.msgs.get(r.msgs.size() - 1);
			String n = Integer.toString(unread);
			b.append("<item id='").append(esc(r.id)).append("' group='").append(esc(group(r, me))).append("' batchcount='").append(n)
					.append("' notrecvcount='").append(n).append("' lastchat='").append(esc(last == null ? "" : last.content))
					.append("' lastdate='").append(last == null ? "" : last.date).append("' roomalias='").append(esc(r.alias))
					.append("' chattype='").append(esc(last == null ? "" : last.type)).append("'/>");
		}
		iq.result(b.toString());
	}

	/** Renames the room for all its members: the asker gets the result, the others a roomalias push. */
	private synchronized void alias(Iq iq) {
		Room r = room(iq);
		if (r == null) return;
		r.alias = iq.get("Alias");
		String body = el("idx", r.id) + el("Alias", r.alias);
		iq.result(body);
		for (String to : r.members) {
			if (!to.equals(iq.account()))
				s.push(to, "jabber:iq:roomalias", "<iq type='set' id='" + s.nextId("alias") + "'><query xmlns='jabber:iq:roomalias'>" + body + "</query></iq>");
		}
	}
}
