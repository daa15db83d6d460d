/*
 * Server stand-in (stubs/server): the people namespaces. Roster (the roster format of stubs/smack PacketParser, with pushes to
 * every session of the account), cid (CidPacket items), jabber:iq:orglist (listhead / list / total,
 * answered before login), notelist (NoteListPacket items) and fmcinfo (FmcInfoPacket elements).
 */
package com.sydedex.smartie.stub.server;

import static com.sydedex.smartie.stub.server.Xml.el;
import static com.sydedex.smartie.stub.server.Xml.esc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Directory {
	/** Roster item attribute -> data-file key. */
	private static final String[][] ROSTER = { { "uasetting", "uasetting" }, { "imagelink", "imagelink" },
			{ "departname", "departname" }, { "position", "positionname" }, { "ucmessage", "ucmessage" },
			{ "mobilepub01", "mobilepublic1" }, { "mobilepub02", "mobilepublic2" }, { "mobilepri01", "mobileprivate1" },
			{ "mobilepri02", "mobileprivate2" }, { "homenumber", "homenumber" }, { "officepub", "officepublic" },
			{ "officepri", "officeprivate" }, { "officefax", "officefax" }, { "g01", "g1" }, { "g02", "g2" },
			{ "etc01", "etc1" }, { "etc02", "etc2" }, { "etc03", "etc3" }, { "email", "email" },
			{ "fulldepartname", "fulldepart" }, { "works", "works" }, { "rank", "rank" } };
	/** orglistPacket.Item attributes after jid; each is also the data-file key. */
	private static final String[] ORG = { "name", "uasetting", "imagelink", "departname", "positionname", "ucmessage",
			"mobilepublic1", "mobilepublic2", "mobileprivate1", "mobileprivate2", "homenumber", "officepublic",
			"officeprivate", "officefax", "g1", "g2", "etc1", "etc2", "etc3", "email", "fulldepart", "works", "rank" };
	/** CidPacket.Item constructor parameter (after jid) -> data-file key. */
	private static final String[][] CID = { { "name", "name" }, { "departname", "departname" }, { "position", "positionname" },
			{ "imglink", "imagelink" }, { "fulldepartment", "fulldepart" }, { "mobilepub01", "mobilepublic1" },
			{ "officepublic", "officepublic" }, { "officeprivate", "officeprivate" }, { "email", "email" },
			{ "works", "works" }, { "rank", "rank" } };
	/** FmcInfoPacket elements after username, telephone and DeviceType, in its order; keys of the data file's sip element. */
	private static final String[] FMC = { "fmcNumber", "fmcID", "fmcPWD", "RecordType", "ProxyIp", "ProxyPort", "FMCserverIp",
			"FMCserverPort", "IsSRTP", "IsTCP", "IsLocalSRTP", "IsLocalTCP", "AccessCode", "iPhoneAccessCode",
			"AndroidAccessCode", "ExpiresTime", "domain", "AccessCount", "FileStore", "fmcService" };

	private final Server s;

	private Directory(Server s) {
		this.s = s;
	}

	static void register(Server s) {
		Directory h = new Directory(s);
		s.on("jabber:iq:roster", false, h::roster);
		s.on("jabber:iq:cid", false, h::cid);
		s.on("jabber:iq:orglist", true, h::orglist);
		s.on("jabber:iq:notelist", false, h::notelist);
		s.on("jabber:iq:fmcinfo", false, h::fmcinfo);
	}

	private String attrs(Data.Account a, String[][] map) {
		StringBuilder b = new StringBuilder();
		for (String[] m : map) b.append(' ').append(m[0]).append("='").append(esc(s.profile(a, m[1]))).append('\'');
		return b.toString();
	}

	private String rosterItem(String id, Server.Contact c) {
		Data.Account a = s.data.accounts.get(id);
		StringBuilder b = new StringBuilder("<item jid='").append(esc(s.jid(id))).append("' name='").append(esc(c.name))
				.append("' subscription='both'").append(attrs(a, ROSTER)).append('>');
		for (String g : c.groups) b.append(el("group", g));
		return b.append("</item>").toString();
	}

	/** get: the roster; set: add, regroup, rename or remove items, push them to every session, then an empty result. */
	private void roster(Iq iq) {
		String owner = iq.account();
		Server.State st = s.state(owner);
		StringBuilder items = new StringBuilder();
		synchronized (st) {
			if (!iq.isSet()) {
				for (Map.Entry<String, Server.Contact> e : st.roster.entrySet()) items.append(rosterItem(e.getKey(), e.getValue()));
				iq.result(items.toString());
				return;
			}
			List<Xml.El> list = iq.query.all("item");
			for (Xml.El it : list) {
				if (!s.data.accounts.containsKey(Server.local(it.attr("jid")))) {
					iq.error(404);
					return;
				}
			}
			for (Xml.El it : list) {
				String id = Server.local(it.attr("jid"));
				if (it.attr("subscription").equals("remove")) {
					if (st.roster.remove(id) != null) items.append("<item jid='").append(esc(s.jid(id))).append("' subscription='remove'/>");
					continue;
				}
				Server.Contact c = st.roster.get(id);
				if (c == null) {
					c = new Server.Contact();
					c.name = s.data.accounts.get(id).get("name");
				}
				String name = it.attr("name");
				if (name.length() > 0 && !name.equals("null")) c.name = name;
				c.groups = new ArrayList<String>();
				for (Xml.El g : it.all("group")) {
					String gn = g.text.toString().trim();
					if (gn.length() > 0 && !c.groups.contains(gn)) c.groups.add(gn);
				}
				st.roster.put(id, c);
				items.append(rosterItem(id, c));
			}
		}
		if (items.length() > 0) {
			s.sendAll(owner, "<iq type='set' id='" + s.nextId("roster") + "'><query xmlns='jabber:iq:roster'>" + items + "</query></iq>");
		}
		iq.empty();
	}

	private String cidItem(Data.Account a) {
		return "<item jid='" + esc(s.jid(a.id)) + "'" + attrs(a, CID) + "/>";
	}

	/** The profile of the item's username (404 if unknown), or, with an orgnumber, the person with that number (no item if none). */
	private void cid(Iq iq) {
		Xml.El it = iq.query.child("item");
		String number = it == null ? "" : it.attr("orgnumber");
		String jid = it == null ? "" : it.attr("username");
		if (number.equals("null")) number = "";
		if (number.length() > 0) {
			Data.Account a = s.data.byNumber(number);
			iq.result(a == null ? "" : cidItem(a));
			return;
		}
		Data.Account a = s.data.accounts.get(Server.local(jid));
		if (a == null) iq.error(404);
		else iq.result(cidItem(a));
	}

	private String orgPerson(Data.Account a) {
		StringBuilder b = new StringBuilder("<item jid='").append(esc(s.jid(a.id))).append('\'');
		for (String k : ORG) b.append(' ').append(k).append("='").append(esc(s.profile(a, k))).append('\'');
		return b.append("/>").toString();
	}

	private String orgDepartment(String dept) {
		StringBuilder b = new StringBuilder("<item jid=''");
		for (String k : ORG) {
			String v = k.equals("name") || k.equals("departname") ? dept : k.equals("fulldepart") ? s.data.fullDepart(dept) : "";
			b.append(' ').append(k).append("='").append(esc(v)).append('\'');
		}
		return b.append("/>").toString();
	}

	/**
	 * listhead: the root departments; list: the people and sub-departments of the department named
	 * in orgname (404 if none); total: people and departments whose name contains orgname.
	 */
	private void orglist(Iq iq) {
		String type = iq.get("searchtype"), name = iq.get("orgname");
		StringBuilder b = new StringBuilder();
		if (type.equals("listhead")) {
			for (Map.Entry<String, String> d : s.data.departments.entrySet()) {
				if (d.getValue().length() == 0) b.append(orgDepartment(d.getKey()));
			}
		} else if (type.equals("list")) {
			if (!s.data.departments.containsKey(name)) {
				iq.error(404);
				return;
			}
			for (Data.Account a : s.data.accounts.values()) {
				if (a.get("departname").equals(name)) b.append(orgPerson(a));
			}
			for (Map.Entry<String, String> d : s.data.departments.entrySet()) {
				if (d.getValue().equals(name)) b.append(orgDepartment(d.getKey()));
			}
		} else if (type.equals("total")) {
			String n = name.toLowerCase(Locale.ROOT);
			for (Data.Account a : s.data.accounts.values()) {
				if (a.get("name").toLowerCase(Locale.ROOT).contains(n)) b.append(orgPerson(a));
			}
			for (String d : s.data.departments.keySet()) {
				if (d.toLowerCase(Locale.ROOT).contains(n)) b.append(orgDepartment(d));
			}
		} else {
			iq.error(400);
			return;
		}
		iq.result(b.toString());
	}

	/** The announcements for everybody and for this account. */
	private void notelist(Iq iq) {
		StringBuilder b = new StringBuilder();
		for (Data.Note n : s.data.notes) {
			if (n.to.length() == 0 || n.to.equals(iq.account())) {
				b.append("<item date='").append(esc(n.date)).append("' title='").append(esc(n.title)).append("' content='")
						.append(esc(n.content)).append("'/>");
			}
		}
		iq.result(b.toString());
	}

	/** The SIP/FMC account of the logged-in account (404 when it has none). */
	private void fmcinfo(Iq iq) {
		Data.Account a = iq.me();
		if (a == null || a.sip == null) {
			iq.error(404);
			return;
		}
		StringBuilder b = new StringBuilder(el("username", a.id) + el("telephone", a.get("phone")) + el("DeviceType", iq.get("DeviceType")));
		for (String k : FMC) b.append(el(k, a.sip.containsKey(k) ? a.sip.get(k) : ""));
		iq.result(b.toString());
	}
}
