/*
 * Server stand-in (stubs/server): the VoIP (FMC) namespaces. fmcinit (an account turns FMC calls on
 * or off), fmcregi (an account's SIP line reports itself registered or not), pushreq (a caller asks
 * whether the callee of a number can take a VoIP call; the callee's state decides Result2) and
 * config (an account changes its SIP password, fmcPWD). fmcinfo is Directory's.
 *
 * pushreq Push=Y answers Result2 for the callee found by RecvNum (Data.byNumber):
 *   0 = no account with a SIP line has that number, or the callee can be neither called nor woken;
 *   1 = the callee's line is registered: call now;
 *   2 = not registered, but the callee's phone has a push registration: it is woken and the caller
 *       waits; when the callee's line then registers (fmcregi ON), each waiting caller gets a
 *       pushreq set with Result2 1;
 *   3 = the callee turned FMC off (fmcinit N): refused.
 * Push=N (the caller gave up) and Push=Z (it calls the callee's second number instead) end the
 * caller's wait for that callee (found the same way, so an access code in front does not matter)
 * and are answered with an empty result.
 */
package com.sydedex.smartie.stub.server;

import static com.sydedex.smartie.stub.server.Xml.el;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Voip {
	/** What the server knows of an account's VoIP line. Guard with synchronized (line). */
	static final class Line {
		boolean use = true, registered;
		/** Callers waiting for this account's line: {caller account, SendNum, RecvNum}. */
		final List<String[]> waiting = new ArrayList<String[]>();
	}

	private final Server s;
	private final Map<String, Line> lines = new ConcurrentHashMap<String, Line>();

	private Voip(Server s) {
		this.s = s;
	}

	static void register(Server s) {
		Voip h = new Voip(s);
		s.on("jabber:iq:fmcinit", false, h::fmcinit);
		s.on("jabber:iq:fmcregi", false, h::fmcregi);
		s.on("jabber:iq:pushreq", false, h::pushreq);
		s.on("jabber:iq:config", false, h::config);
	}

	/** Gives an account a SIP line (keys as the sip element of data.xml), as an administrator would. */
	public static void assign(Server s, String account, Map<String, String> sip) {
		s.data.accounts.get(account).sip = new ConcurrentHashMap<String, String>(sip);
	}

	/** The account's SIP data as the server holds it (keys as the sip element of data.xml), or null. */
	public static Map<String, String> sip(Server s, String account) {
		return s.data.accounts.get(account).sip;
	}

	private Line line(String account) {
		Line l = lines.get(account);
		if (l != null) return l;
		l = new Line();
		Line old = lines.putIfAbsent(account, l);
		return old == null ? l : old;
	}

	private void fmcinit(Iq iq) {
		String use = iq.get("FmcUse");
		if (!use.equals("Y") && !use.equals("N")) {
			iq.error(400);
			return;
		}
		Line l = line(iq.account());
		synchronized (l) {
			l.use = use.equals("Y");
		}
		iq.empty();
	}

	/** ON/OFF for the account's own line (404 without one); ON calls back the callers waiting for it. */
	private void fmcregi(Iq iq) {
		String regi = iq.get("Regi");
		Data.Account a = iq.me();
		if (a == null || a.sip == null) {
			iq.error(404);
			return;
		}
		if (!regi.equals("ON") && !regi.equals("OFF")) {
			iq.error(400);
			return;
		}
		List<String[]> ready = new ArrayList<String[]>();
		Line l = line(a.id);
		synchronized (l) {
			l.registered = regi.equals("ON");
			if (l.registered) {
				ready.addAll(l.waiting);
				l.waiting.clear();
			}
		}
		iq.empty();
		for (String[] w : ready) {
			s.sendAll(w[0], "<iq type='set' id='" + s.nextId("pushreq") + "'>" + reply(w[1], w[2], "1", "Y") + "</iq>");
		}
	}

	private static String reply(String send, String recv, String result, String push) {
		return "<query xmlns='jabber:iq:pushreq'>" + el("SendNum", send) + el("RecvNum", recv) + el("Result2", result)
				+ el("Push", push) + "</query>";
	}

	private void pushreq(Iq iq) {
		String send = iq.get("SendNum"), recv = iq.get("RecvNum"), push = iq.get("Push");
		Data.Account callee = s.data.byNumber(recv);
		if (push.equals("N") || push.equals("Z")) {
			if (callee != null) {
				Line l = line(callee.id);
				synchronized (l) {
					for (int i = l.waiting.size() - 1; i >= 0; i--) {
						if (l.waiting.get(i)[0].equals(iq.account())) l.waiting.remove(i);
					}
				}
			}
			iq.empty();
			return;
		}
		if (!push.equals("Y")) {
			iq.error(400);
			return;
		}
		String result = "0";
		if (callee != null && callee.sip != null) {
			Line l = line(callee.id);
			synchronized (l) {
				if (!l.use) result = "3";
				else if (l.registered) result = "1";
				else if (s.state(callee.id).regId.length() > 0) {
					result = "2";
					l.waiting.add(new String[] { iq.account(), send, recv });
				}
			}
		}
		iq.reply(reply(send, recv, result, push));
	}

	/** The new SIP password of the account's own line (404 without one, 400 if empty). */
	private void config(Iq iq) {
		String pwd = iq.get("fmcPWD");
		Data.Account a = iq.me();
		if (a == null || a.sip == null) {
			iq.error(404);
			return;
		}
		if (pwd.length() == 0 || pwd.equals("null")) {
			iq.error(400);
			return;
		}
		a.sip.put("fmcPWD", pwd);
		iq.result("");
	}
}
