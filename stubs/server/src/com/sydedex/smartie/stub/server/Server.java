/*
 * Server stand-in for the company's messaging server (stubs/server), used by runs and tests in place
 * of the real one. It speaks the XMPP subset whose reply formats the table atop
 * stubs/smack PacketParser gives, over plain TCP (one thread per
 * connection; the client's SecurityMode.enabled is accepted and no TLS is offered) and answers every
 * custom namespace the app sends from its data file (stubs/server/data.xml) and from what earlier
 * requests stored in memory (per-account State). An HTTP endpoint takes the uploads that the login
 * reply names and serves them back.
 *
 * Each namespace has one handler, registered with on(ns, open, handler); open = answered before
 * login. SignIn, Directory, Memo, Voip and Chat each register theirs in a register(Server) of their own.
 *
 * Use: Server s = Server.start(0, 0); ... s.port(), s.httpPort(), s.pin("kim"), s.kick("kim"); s.stop();
 * or: java com.sydedex.smartie.stub.server.Server [xmppPort [httpPort [dataFile]]]
 */
package com.sydedex.smartie.stub.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

public final class Server {
	/** Answers one IQ of its namespace (reply with iq.result/empty/error). */
	public interface Handler {
		void handle(Iq iq);
	}

	/** What the server keeps per account between requests. Guard changes with synchronized (state). */
	public static final class State {
		/** contact account -> (name, groups), in insertion order. */
		public final Map<String, Contact> roster = new LinkedHashMap<String, Contact>();
		/** The PIN waiting for pincheck2 (null when none); pinVerified after a right pincheck2. */
		public volatile String pin;
		public volatile boolean pinVerified;
		public volatile String loginToken, digest;
		/** Push registration id (pushinfo RegID, or AuthToken of setupauth/reg2) and the phone given with it. */
		public volatile String regId = "", pushPhone = "";
		/** Device fields of the last setupauth/reg2 and the version packet (element name -> value). */
		public final Map<String, String> device = new ConcurrentHashMap<String, String>();
		/** Pushes kept while the account has no bound session: {namespace, stanza}. */
		public final List<String[]> pending = new ArrayList<String[]>();
		public volatile int missedCalls;
		/** Ids of the results the account's sessions sent (answers to the server's pings and pushes). */
		public final Set<String> answered = ConcurrentHashMap.<String>newKeySet();
	}

	public static final class Contact {
		public String name;
		public List<String> groups = new ArrayList<String>();
	}

	private static final class Route {
		final boolean open;
		final Handler handler;

		Route(boolean open, Handler handler) {
			this.open = open;
			this.handler = handler;
		}
	}

	final Data data;
	final String domain, host;
	private final ServerSocket listener;
	private final HttpServer http;
	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<String, State> states = new ConcurrentHashMap<String, State>();
	final Set<Session> sessions = ConcurrentHashMap.<Session>newKeySet();
	private final AtomicLong ids = new AtomicLong();
	final SecureRandom random = new SecureRandom();
	private volatile boolean running = true;

	private Server(Data data, int xmppPort, int httpPort) throws IOException {
		this.data = data;
		this.domain = data.company.containsKey("domain") ? data.company.get("domain") : "im.example";
		this.host = data.company.containsKey("host") ? data.company.get("host") : "127.0.0.1";
		InetAddress addr = InetAddress.getByName(host);
		listener = new ServerSocket(xmppPort, 50, addr);
		http = HttpServer.create(new InetSocketAddress(addr, httpPort), 0);
		http.createContext("/", new Uploads(this));
		http.createContext("/member/", new SignUp(this));
		http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
		SignIn.register(this);
		Directory.register(this);
		Memo.register(this);
		Voip.register(this);
		Chat.register(this);
	}

	/** Starts on the given ports (0 = any free port) with the data file named by -Dsmartie.server.data, else stubs/server/data.xml. */
	public static Server start(int xmppPort, int httpPort) throws IOException {
		return start(new File(System.getProperty("smartie.server.data", "stubs/server/data.xml")), xmppPort, httpPort);
	}

	public static Server start(File dataFile, int xmppPort, int httpPort) throws IOException {
		Data d;
		try {
			d = Data.load(dataFile);
		} catch (Exception e) {
			throw new IOException("cannot read " + dataFile.getAbsolutePath() + ": " + e, e);
		}
		final Server s = new Server(d, xmppPort, httpPort);
		s.http.start();
		daemon(() -> {
			while (s.running) {
				try {
					Socket c = s.listener.accept();
					Session ses = new Session(s, c);
					s.sessions.add(ses);
					daemon(ses, "stub-xmpp-" + c.getPort()).start();
				} catch (IOException e) {
					if (s.running) e.printStackTrace();
				}
			}
		}, "stub-xmpp-accept").start();
		return s;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	public void stop() {
		running = false;
		try {
			listener.close();
		} catch (IOException e) {
			// closing anyway
		}
		for (Session s : sessions) s.close();
		http.stop(0);
	}

	public int port() {
		return listener.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** The service name: the domain part of every JID. */
	public String domain() {
		return domain;
	}

	/** The host given to provisioning and used in the upload URLs. */
	public String host() {
		return host;
	}

	/** Company settings, changeable by tests (e.g. company().put("authType", "PIN")). */
	public Map<String, String> company() {
		return data.company;
	}

	/** The PIN created by the last pincheck1 for the account and not yet used, or null. */
	public String pin(String account) {
		return state(account).pin;
	}

	public State state(String account) {
		State st = states.get(account);
		if (st != null) return st;
		st = new State();
		Map<String, List<String>> initial = data.rosters.get(account);
		if (initial != null) {
			for (Map.Entry<String, List<String>> e : initial.entrySet()) {
				Data.Account a = data.accounts.get(e.getKey());
				Contact c = new Contact();
				c.name = a == null ? e.getKey() : a.get("name");
				c.groups.addAll(e.getValue());
				st.roster.put(e.getKey(), c);
			}
		}
		State old = states.putIfAbsent(account, st);
		return old == null ? st : old;
	}

	/** Registers the handler of a namespace; open = it is answered before login. */
	public void on(String namespace, boolean open, Handler handler) {
		routes.put(namespace, new Route(open, handler));
	}

	void dispatch(Iq iq) {
		Route r = routes.get(iq.ns);
		if (r == null) {
			System.err.println("[stub server] no handler for " + iq.ns + " (id " + iq.id + ")");
			iq.error(501);
		} else if (!r.open && iq.account() == null) {
			iq.error(401);
		} else {
			try {
				r.handler.handle(iq);
			} catch (RuntimeException e) {
				e.printStackTrace();
				iq.error(500);
			}
		}
	}

	String nextId(String prefix) {
		return prefix + "_" + ids.incrementAndGet();
	}

	String token() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	String jid(String account) {
		return account + "@" + domain;
	}

	/** The account part of a JID ("kim@host/res" -> "kim"). */
	static String local(String jid) {
		int at = jid.indexOf('@');
		String s = at >= 0 ? jid.substring(0, at) : jid;
		int sl = s.indexOf('/');
		return sl >= 0 ? s.substring(0, sl) : s;
	}

	/**
	 * One profile value of an account by its data-file key (name, uasetting, imagelink, departname,
	 * positionname, ..., rank); fulldepart is computed, and a relative image link names a file of the
	 * HTTP endpoint.
	 */
	String profile(Data.Account a, String key) {
		if (key.equals("fulldepart")) return data.fullDepart(a.get("departname"));
		String v = a.get(key);
		if (key.equals("imagelink") && v.length() > 0 && !v.contains("://")) return fileUrl(v);
		return v;
	}

	String fileUrl(String name) {
		return "http://" + host + ":" + httpPort() + "/files/" + name;
	}

	/** Bound sessions of an account (several at once are allowed). */
	List<Session> sessionsOf(String account) {
		List<Session> r = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.bound && account.equals(s.account)) r.add(s);
		}
		return r;
	}

	public boolean online(String account) {
		return !sessionsOf(account).isEmpty();
	}

	/** Sends a stanza to every bound session of the account; returns how many got it. */
	public int sendAll(String account, String stanza) {
		List<Session> ss = sessionsOf(account);
		for (Session s : ss) s.send(stanza);
		return ss.size();
	}

	/** Sends a push (a stanza of the namespace ns) now, or keeps it until the account binds a session. */
	public void push(String account, String ns, String stanza) {
		State st = state(account);
		synchronized (st) {
			if (sendAll(account, stanza) == 0) st.pending.add(new String[] { ns, stanza });
		}
	}

	void flushPending(Session s) {
		State st = state(s.account);
		synchronized (st) {
			for (String[] p : st.pending) s.send(p[1]);
			st.pending.clear();
		}
	}

	/** Counts the kept pushes of one namespace. */
	int pendingCount(String account, String ns) {
		State st = state(account);
		int n = 0;
		synchronized (st) {
			for (String[] p : st.pending) {
				if (p[0].equals(ns)) n++;
			}
		}
		return n;
	}

	/** Sends jabber:iq:disconnect to every session of the account and ends their streams; returns how many. */
	public int kick(String account) {
		int n = 0;
		for (Session s : sessions) {
			if (account.equals(s.account)) {
				s.send("<iq type='set' id='" + nextId("disconnect") + "'><query xmlns='jabber:iq:disconnect'/></iq>");
				s.end();
				n++;
			}
		}
		return n;
	}

	/** Sends a ping to every bound session of the account; returns how many. */
	public int ping(String account) {
		return sendAll(account, "<iq type='get' id='" + nextId("ping") + "'><ping xmlns='urn:xmpp:ping'/></iq>");
	}

	public static void main(String[] args) throws Exception {
		int xmpp = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
		int web = args.length > 1 ? Integer.parseInt(args[1]) : 9090;
		Server s = args.length > 2 ? start(new File(args[2]), xmpp, web) : start(xmpp, web);
		System.out.println("[stub server] XMPP " + s.host + ":" + s.port() + " (service " + s.domain + "), HTTP port "
				+ s.httpPort() + ", company " + s.data.company.get("code") + ", accounts " + s.data.accounts.keySet());
		Thread.sleep(Long.MAX_VALUE);
	}
}
