// Stand-in for the Smack XMPP client library: a small XMPP client over plain TCP (no TLS: the
// security mode is accepted and ignored; no automatic reconnection). One reader thread parses the
// server's stream with Android's XmlPullParser (PacketParser) and runs the packet listeners.
// Wire format: stream, SASL PLAIN, bind, roster; the custom IQs follow the table in PacketParser.
package org.jivesoftware.smack;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPConnection extends Connection {
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * A fixed ten-second reply wait, not read from SmackConfiguration's packet reply timeout.
	 */
	private static final long REPLY_TIMEOUT = 10000;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Roster roster = new Roster(this);
	/** Threads waiting in await(), by key: "features", "sasl" or "id:" + packet id. */
	private final Map<String, ArrayBlockingQueue<Object>> waits = new ConcurrentHashMap<String, ArrayBlockingQueue<Object>>();
	private final Object writeLock = new Object();
	private final Object connectLock = new Object();

	private volatile boolean connected;
	private volatile boolean authenticated;
	private volatile String serviceName;
	private volatile String user;
	private Socket socket;
	private Writer writer;

	public XMPPConnection(ConnectionConfiguration config) {
		super(config);
	}

	@Override
	public void connect() throws XMPPException {
		synchronized (connectLock) {
			if (!connected)
				open();
		}
	}

	private void open() throws XMPPException {
		final Socket s = new Socket();
		final Reader reader;
		try {
			s.connect(new InetSocketAddress(config.getHost(), config.getPort()), CONNECT_TIMEOUT);
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF8));
			writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), UTF8));
		}
		catch (IOException e) {
			close(s);
			throw new XMPPException("Cannot connect to " + config.getHost() + ":" + config.getPort(), e);
		}
		serviceName = null;
		user = null;
		roster.clear();
		synchronized (this) {
			socket = s;
			authenticated = false;
			connected = true;
		}
		Thread t = new Thread(new Runnable() {
			public void run() {
				readLoop(s, reader);
			}
		}, "Smack Packet Reader");
		t.setDaemon(true);
		t.start();
		try {
			await("features", streamHeader(config.getHost()));
		}
		catch (XMPPException e) {
			shutdown();
			throw e;
		}
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void login(String username, String password, String resource) throws XMPPException {
		if (!connected)
			throw new IllegalStateException("Not connected to server.");
		if (authenticated)
			throw new IllegalStateException("Already logged in to server.");
		// Always SASL PLAIN, whatever mechanisms the server offers; Smack picks among the
		// mechanisms it supports and can fall back to jabber:iq:auth.
		String plain = "\0" + username + "\0" + password;
		await("sasl", "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(plain.getBytes(UTF8)) + "</auth>");
		// The reader has restarted its parser; a new stream header brings the bind feature.
		await("features", streamHeader(getServiceName()));
		final String res = resource;
		IQ bind = new IQ() {
			public String getChildElementXML() {
				return "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + StringUtils.escapeForXML(res) + "</resource></bind>";
			}
		};
		bind.setType(IQ.Type.SET);
		bind.setPacketID("bind_1");
		// Binds the resource but sends no session IQ, which Smack sends after binding when the
		// server offers sessions.
		IQ reply = sendAndWait(bind);
		String jid = reply instanceof PacketParser.PlainIQ ? ((PacketParser.PlainIQ) reply).fields.get("jid") : null;
		user = jid != null && jid.length() > 0 ? jid : username + "@" + getServiceName() + "/" + resource;
		authenticated = true;
		// Waits for the roster reply, so login fails without one; Smack's reload sends the roster
		// get without waiting, and only when the configuration loads the roster at login.
		roster.reload();
		// Available presence is sent on every login, with no check of the configuration's
		// send-presence setting as Smack makes.
		sendPacket(new Presence(null));
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public Roster getRoster() {
		return roster;
	}

	@Override
	public void InitRosterRoster() {
		try {
			roster.reload();
		}
		catch (XMPPException e) {
			// the roster keeps what it had
		}
	}

	@Override
	public void sendPacket(Packet packet) {
		// Writes on the calling thread where Smack queues the packet for its writer thread, and a
		// write error closes the socket instead of throwing.
		write(packet.toXML());
	}

	@Override
	public String getServiceName() {
		// Until the server's stream header supplies a from attribute, the configured host is
		// returned; Smack returns the configured service name.
		String s = serviceName;
		return s != null ? s : config.getHost();
	}

	@Override
	public void disconnect() {
		Socket s;
		synchronized (this) {
			if (!connected)
				return;
			try {
				write("<presence type='unavailable'/></stream:stream>");
			}
			catch (IllegalStateException e) {
				// already gone
			}
			s = socket;
			connected = false;
			authenticated = false;
		}
		close(s);
		failWaiters(new XMPPException("Disconnected"));
	}

	@Override
	IQ sendAndWait(final IQ iq) throws XMPPException {
		IQ reply = (IQ) await("id:" + iq.getPacketID(), iq.toXML());
		if (reply.getType() == IQ.Type.ERROR)
			throw reply.getError() != null ? new XMPPException(reply.getError()) : new XMPPException("Error reply to " + iq.getPacketID());
		return reply;
	}

	private String streamHeader(String to) {
		return "<stream:stream to='" + StringUtils.escapeForXML(to)
				+ "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
	}

	private void write(String xml) {
		synchronized (writeLock) {
			if (!connected)
				throw new IllegalStateException("Not connected to server.");
			try {
				writer.write(xml);
				writer.flush();
			}
			catch (IOException e) {
				// the reader thread sees the dead socket and reports connectionClosedOnError
				close(socket);
			}
		}
	}

	/**
	 * Registers a waiter under key, writes xml and waits for what the reader thread delivers under
	 * that key. Must not be called on the reader thread (it would wait for itself until the timeout).
	 */
	private Object await(String key, String xml) throws XMPPException {
		ArrayBlockingQueue<Object> q = new ArrayBlockingQueue<Object>(1);
		waits.put(key, q);
		try {
			write(xml);
			Object o = q.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
			if (o == null)
				throw new XMPPException("No response from the server.");
			if (o instanceof XMPPException)
				throw (XMPPException) o;
			return o;
		}
		catch (IllegalStateException e) {
			throw new XMPPException(e.getMessage(), e);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XMPPException("Interrupted", e);
		}
		finally {
			waits.remove(key);
		}
	}

	private void deliver(String key, Object value) {
		ArrayBlockingQueue<Object> q = waits.get(key);
		if (q != null)
			q.offer(value);
	}

	private void failWaiters(XMPPException e) {
		for (ArrayBlockingQueue<Object> q : waits.values())
			q.offer(e);
	}

	private void readLoop(Socket s, Reader reader) {
		try {
			XmlPullParser p = PacketParser.newParser(reader);
			while (true) {
				int ev = p.next();
				if (ev == XmlPullParser.END_DOCUMENT)
					throw new EOFException("End of stream");
				if (ev == XmlPullParser.END_TAG && "stream".equals(p.getName())) {
					lost(s, null);
					return;
				}
				if (ev != XmlPullParser.START_TAG)
					continue;
				String name = p.getName();
				if ("stream".equals(name)) {
					serviceName = p.getAttributeValue(null, "from");
				}
				else if ("features".equals(name)) {
					PacketParser.skip(p);
					deliver("features", Boolean.TRUE);
				}
				else if ("success".equals(name)) {
					PacketParser.skip(p);
					// the server starts a new stream (a new document) after our next header
					p = PacketParser.newParser(reader);
					deliver("sasl", Boolean.TRUE);
				}
				else if ("failure".equals(name)) {
					deliver("sasl", new XMPPException("SASL authentication failed: " + PacketParser.firstChildName(p)));
				}
				else {
					Packet packet = PacketParser.parseStanza(p);
					if (packet != null)
						processPacket(packet);
				}
			}
		}
		catch (Exception e) {
			lost(s, e);
		}
	}

	private void processPacket(Packet packet) {
		if (packet instanceof IQ) {
			IQ iq = (IQ) packet;
			if (iq instanceof Roster.RosterIQ && iq.getType() == IQ.Type.SET && authenticated) {
				roster.handlePush((Roster.RosterIQ) iq);
				IQ result = new PacketParser.PlainIQ();
				result.setType(IQ.Type.RESULT);
				result.setPacketID(iq.getPacketID());
				result.setTo(iq.getFrom());
				try {
					sendPacket(result);
				}
				catch (IllegalStateException e) {
					// closed meanwhile
				}
			}
			if (iq.getType() == IQ.Type.RESULT || iq.getType() == IQ.Type.ERROR)
				deliver("id:" + iq.getPacketID(), iq);
		}
		else if (packet instanceof Presence) {
			roster.firePresence((Presence) packet);
		}
		firePacketListeners(packet);
	}

	/** The socket of this stream failed (e != null) or the server closed the stream (e == null). */
	private void lost(Socket s, Exception e) {
		synchronized (this) {
			if (s != socket || !connected)
				return;
			connected = false;
			authenticated = false;
		}
		close(s);
		failWaiters(new XMPPException("Connection closed", e));
		for (ConnectionListener l : connectionListeners) {
			try {
				if (e == null)
					l.connectionClosed();
				else
					l.connectionClosedOnError(e);
			}
			catch (RuntimeException x) {
				listenerFailed(x);
			}
		}
	}

	private void shutdown() {
		synchronized (this) {
			connected = false;
			authenticated = false;
		}
		close(socket);
	}

	private static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		}
		catch (IOException e) {
			// nothing left to do
		}
	}
}
