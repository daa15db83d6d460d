/*
 * Server stand-in (stubs/server): the sign-in namespaces. Reply elements are named as the app's
 * packet classes write them (ProvisionPacket, PinAuthPacket, SetupAuthPacket, GetDigestPacket,
 * CfxLoginPacket, the jabber:iq:auth IQs of UCService, VersionPacket, PushInfoPacket).
 * Order the app follows: provision, (PIN), setupauth -> LoginToken, getdigest -> digest, login.
 */
package com.sydedex.smartie.stub.server;

import static com.sydedex.smartie.stub.server.Xml.el;

final class SignIn {
	private final Server s;

	private SignIn(Server s) {
		this.s = s;
	}

	static void register(Server s) {
		SignIn h = new SignIn(s);
		s.on("jabber:iq:provision", true, h::provision);
		s.on("jabber:iq:pinauth", true, h::pinauth);
		s.on("jabber:iq:setupauth", true, h::setupauth);
		s.on("jabber:iq:getdigest", true, h::getdigest);
		s.on("jabber:iq:login", true, h::login);
		s.on("jabber:iq:auth", true, h::auth);
		s.on("jabber:iq:version", false, h::version);
		s.on("jabber:iq:pushinfo", false, h::pushinfo);
		s.on("urn:xmpp:ping", true, Iq::empty);
		s.on("urn:ietf:params:xml:ns:xmpp-session", false, Iq::empty);
	}

	private String c(String key) {
		String v = s.data.company.get(key);
		return v == null ? "" : v;
	}

	/** Refuses an unknown company code (404); else names this server and the company's settings. */
	private void provision(Iq iq) {
		if (!iq.get("CompanyCode").equalsIgnoreCase(c("code"))) {
			iq.error(404);
			return;
		}
		iq.result(el("username", iq.get("username")) + el("serverIp", s.host) + el("serverPort", Integer.toString(s.port()))
				+ el("SSL", c("ssl")) + el("LogImage", c("logImage")) + el("AuthType", c("authType"))
				+ el("CompanyCode", c("code")) + el("FmcUse", c("fmcUse")) + el("FmsUse", c("fmsUse"))
				+ el("DefaultDepartLocation", c("defaultDepartLocation")));
	}

	/**
	 * get (pincheck1): a new PIN for a known account whose phone matches (an empty telephone means the
	 * phone on record), printed to stdout as the SMS would carry it; set (pincheck2): checks it (401).
	 */
	private void pinauth(Iq iq) {
		String user = iq.get("username");
		Data.Account a = s.data.accounts.get(user);
		if (a == null) {
			iq.error(404);
			return;
		}
		Server.State st = s.state(user);
		if (!iq.isSet()) {
			String tel = Data.digits(iq.get("telephone"));
			if (tel.length() > 0 && !tel.equals(Data.digits(a.get("phone")))) {
				iq.error(404);
				return;
			}
			st.pin = String.format("%06d", s.random.nextInt(1000000));
			st.pinVerified = false;
			System.out.println("[stub server] PIN for " + user + " (" + a.get("phone") + "): " + st.pin);
			iq.result(el("username", user) + el("telephone", a.get("phone")) + el("pin", ""));
		} else {
			String pin = st.pin;
			if (pin == null || !pin.equals(iq.get("pin"))) {
				iq.error(401);
				return;
			}
			st.pin = null;
			st.pinVerified = true;
			iq.result(el("username", user) + el("telephone", a.get("phone")) + el("pin", ""));
		}
	}

	/** The account, when the password matches; else answers 404 (unknown) or 401 (wrong password) and returns null. */
	private Data.Account check(Iq iq, boolean password) {
		Data.Account a = s.data.accounts.get(iq.get("username"));
		if (a == null) iq.error(404);
		else if (password && !a.get("password").equals(iq.get("password"))) iq.error(401);
		else return a;
		return null;
	}

	private void keepDevice(Iq iq, Server.State st) {
		for (String k : new String[] { "telephone", "ip", "itsp", "DeviceType", "WiFiMacAddr", "PublicMacAddr", "UDID", "DeviceToken", "resource" }) {
			st.device.put(k, iq.get(k));
		}
		if (iq.get("AuthToken").length() > 0) st.regId = iq.get("AuthToken");
	}

	/** Checks account and password and remembers a fresh login token for the account. */
	private void setupauth(Iq iq) {
		Data.Account a = check(iq, true);
		if (a == null) return;
		Server.State st = s.state(a.id);
		keepDevice(iq, st);
		st.loginToken = s.token();
		st.digest = null;
		iq.result(el("username", a.id) + el("LoginToken", st.loginToken));
	}

	/** The account whose current login token this is, or null. */
	private Data.Account byToken(String token) {
		if (token.length() == 0) return null;
		for (Data.Account a : s.data.accounts.values()) {
			if (token.equals(s.state(a.id).loginToken)) return a;
		}
		return null;
	}

	private void getdigest(Iq iq) {
		Data.Account a = byToken(iq.get("logintoken"));
		if (a == null) {
			iq.error(401);
			return;
		}
		Server.State st = s.state(a.id);
		st.digest = s.token();
		iq.result(el("logintoken", st.loginToken) + el("digest", st.digest));
	}

	/**
	 * The custom login: a known token and the account's password (401 otherwise); once a digest was
	 * given for the token, the login must carry it. The connection then counts as logged in.
	 */
	private void login(Iq iq) {
		Data.Account a = byToken(iq.get("logintoken"));
		if (a == null || !a.get("password").equals(iq.get("password"))
				|| (s.state(a.id).digest != null && !s.state(a.id).digest.equals(iq.get("digest")))) {
			iq.error(401);
			return;
		}
		iq.session.account = a.id;
		String base = "http://" + s.host + ":" + s.httpPort() + "/upload/";
		iq.result(el("logintoken", iq.get("logintoken")) + el("appversion", c("appVersion")) + el("appurl", c("appUrl"))
				+ el("fileupload", base + "file") + el("imageupload", base + "image")
				+ el("notecount", Integer.toString(Memo.queued(s, a.id, "N")))
				+ el("talkcount", Integer.toString(s.pendingCount(a.id, "jabber:iq:notechat")))
				+ el("noticecount", Integer.toString(Memo.queued(s, a.id, "Y"))) + el("telcount", Integer.toString(s.state(a.id).missedCalls))
				+ el("Exchange", c("exchange")) + el("VideoCall", c("videoCall")) + el("VideoConference", c("videoConference"))
				+ el("FmcUse", c("fmcUse")) + el("FmsUse", c("fmsUse")));
	}

	/**
	 * get (reg1): the account's password, once its PIN was checked or on a connection logged in as it
	 * (401 otherwise); set (reg2): account and password checked, device and push token stored.
	 */
	private void auth(Iq iq) {
		Data.Account a = check(iq, iq.isSet());
		if (a == null) return;
		Server.State st = s.state(a.id);
		if (iq.isSet()) {
			keepDevice(iq, st);
			iq.result(el("username", a.id));
		} else if (st.pinVerified || a.id.equals(iq.account())) {
			iq.result(el("username", a.id) + el("password", a.get("password")));
		} else {
			iq.error(401);
		}
	}

	private void version(Iq iq) {
		Server.State st = s.state(iq.account());
		st.device.put("osversion", iq.get("osversion"));
		st.device.put("Appversion", iq.get("Appversion"));
		iq.empty();
	}

	private void pushinfo(Iq iq) {
		Server.State st = s.state(iq.account());
		st.regId = iq.get("RegID");
		st.pushPhone = iq.get("telephone");
		iq.empty();
	}
}
