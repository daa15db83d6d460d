/*
 * Server stand-in (stubs/server): the company's data, read once from the plain XML data file
 * (stubs/server/data.xml): company settings, departments, accounts with their SIP data, initial
 * rosters and announcements. What requests change later lives in Server.State, not here, except an
 * account's image link, which a photo upload replaces.
 */
package com.sydedex.smartie.stub.server;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Data {
	/** Company settings: name, code, domain, host, authType, ssl, appVersion, appUrl, fmcUse, fmsUse, videoCall, ... */
	final Map<String, String> company = new ConcurrentHashMap<String, String>();
	/** Departments by name, in file order; parent "" = a root department. */
	final Map<String, String> departments = new LinkedHashMap<String, String>();
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** owner -> contact -> groups, copied into each account's State on first use. */
	final Map<String, Map<String, List<String>>> rosters = new LinkedHashMap<String, Map<String, List<String>>>();
	final List<Note> notes = new ArrayList<Note>();

	/** One person. f holds the attributes of the data file (id, password, phone, name, departname, ...). */
	static final class Account {
		final String id;
		final Map<String, String> f = new ConcurrentHashMap<String, String>();
		/** SIP/FMC data keyed by the element names of FmcInfoPacket (fmcNumber, fmcID, fmcPWD, ...), or null. */
		Map<String, String> sip;

		Account(String id) {
			this.id = id;
		}

		String get(String key) {
			String v = f.get(key);
			return v == null ? "" : v;
		}
	}

	/** An announcement; to = an account, or "" for everybody. Date in epoch seconds. */
	static final class Note {
		String to, date, title, content;
	}

	static Data load(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		Data d = new Data();
		d.company.putAll(attrs(first(root, "company")));
		for (Element e : kids(root, "department")) d.departments.put(e.getAttribute("name"), e.getAttribute("parent"));
		for (Element e : kids(root, "account")) {
			Account a = new Account(e.getAttribute("id"));
			a.f.putAll(attrs(e));
			Element sip = first(e, "sip");
			if (sip != null) a.sip = attrs(sip);
			d.accounts.put(a.id, a);
		}
		for (Element r : kids(root, "roster")) {
			Map<String, List<String>> m = new LinkedHashMap<String, List<String>>();
			for (Element g : kids(r, "group")) {
				for (Element c : kids(g, "contact")) {
					String id = c.getTextContent().trim();
					if (!m.containsKey(id)) m.put(id, new ArrayList<String>());
					m.get(id).add(g.getAttribute("name"));
				}
			}
			d.rosters.put(r.getAttribute("owner"), m);
		}
		for (Element e : kids(root, "announcement")) {
			Note n = new Note();
			n.to = e.getAttribute("to");
			n.date = e.getAttribute("date");
			n.title = e.getAttribute("title");
			n.content = e.getTextContent().trim();
			d.notes.add(n);
		}
		return d;
	}

	/** "Sales > Domestic Sales": the path of a department from its root. */
	String fullDepart(String dept) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; dept != null && dept.length() > 0 && i < 20; i++) {
			b.insert(0, b.length() > 0 ? dept + " > " : dept);
			dept = departments.get(dept);
		}
		return b.toString();
	}

	/** The account whose phone, mobile, office or FMC number matches (an access code in front of the number is allowed). */
	Account byNumber(String number) {
		String n = digits(number);
		if (n.length() == 0) return null;
		for (Account a : accounts.values()) {
			String[] own = { a.get("phone"), a.get("mobilepublic1"), a.get("mobilepublic2"), a.get("officepublic"),
					a.get("officeprivate"), a.sip == null ? "" : a.sip.get("fmcNumber") };
			for (String o : own) {
				String od = digits(o);
				if (od.length() > 0 && n.endsWith(od)) return a;
			}
		}
		return null;
	}

	static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static Map<String, String> attrs(Element e) {
		Map<String, String> m = new ConcurrentHashMap<String, String>();
		if (e == null) return m;
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++) m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return m;
	}

	private static List<Element> kids(Element p, String name) {
		List<Element> r = new ArrayList<Element>();
		NodeList nl = p.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && n.getNodeName().equals(name)) r.add((Element) n);
		}
		return r;
	}

	private static Element first(Element p, String name) {
		List<Element> k = kids(p, name);
		return k.isEmpty() ? null : k.get(0);
	}
}
