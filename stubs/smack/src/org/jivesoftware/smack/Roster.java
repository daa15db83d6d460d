// Stand-in for the Smack XMPP client library: the roster (jabber:iq:roster) of the logged-in user.
// Entries come from the roster get at login / InitRosterRoster and from server pushes; changes go
// to the server as roster sets, and the server's push then updates the local copy.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

public class Roster {
	static final String NAMESPACE = "jabber:iq:roster";

	public enum SubscriptionMode { accept_all, reject_all, manual }

	private final Connection connection;
	private final Map<String, RosterEntry> entries = new LinkedHashMap<String, RosterEntry>();
	/** One RosterGroup object per name, so the app always gets the same object. */
	private final Map<String, RosterGroup> groupObjects = new HashMap<String, RosterGroup>();
	/** Groups made by createGroup: they exist locally until the server knows them from an entry. */
	private final Set<String> localGroups = new HashSet<String>();
	private final List<RosterListener> listeners = new CopyOnWriteArrayList<RosterListener>();
	private SubscriptionMode subscriptionMode = SubscriptionMode.accept_all;

	Roster(Connection connection) {
		this.connection = connection;
	}

	public void setSubscriptionMode(SubscriptionMode mode) {
		subscriptionMode = mode;
	}

	public void addRosterListener(RosterListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	/** The group if any entry is in it or it was created locally; null otherwise. */
	public synchronized RosterGroup getGroup(String name) {
		if (name == null || (!localGroups.contains(name) && entriesIn(name).isEmpty()))
			return null;
		return group(name);
	}

	/** A local group; the server learns it when an entry is put in it. */
	public synchronized RosterGroup createGroup(String name) {
		localGroups.add(name);
		return group(name);
	}

	/** Adds (or changes) the entry on the server and waits for the server's answer. */
	public void createEntry(String user, String name, String[] groups) throws XMPPException {
		RosterIQ.Item item = new RosterIQ.Item(user, name);
		if (groups != null) {
			for (String g : groups) {
				if (g != null && !item.groups.contains(g))
					item.groups.add(g);
			}
		}
		connection.sendAndWait(RosterIQ.set(item));
	}

	public void removeEntry(RosterEntry entry) throws XMPPException {
		if (entry == null)
			return;
		RosterIQ.Item item = new RosterIQ.Item(entry.getUser(), null);
		item.subscription = "remove";
		connection.sendAndWait(RosterIQ.set(item));
	}

	public synchronized RosterEntry getEntry(String user) {
		if (user == null)
			return null;
		int slash = user.indexOf('/');
		return entries.get(slash < 0 ? user : user.substring(0, slash));
	}

	public synchronized Collection<RosterEntry> getEntries() {
		return new ArrayList<RosterEntry>(entries.values());
	}

	// ---- used by RosterEntry / RosterGroup ----

	synchronized RosterGroup group(String name) {
		RosterGroup g = groupObjects.get(name);
		if (g == null) {
			g = new RosterGroup(this, name);
			groupObjects.put(name, g);
		}
		return g;
	}

	synchronized List<RosterEntry> entriesIn(String groupName) {
		List<RosterEntry> list = new ArrayList<RosterEntry>();
		for (RosterEntry e : entries.values()) {
			if (e.groupNames().contains(groupName))
				list.add(e);
		}
		return list;
	}

	/** Renames the group locally and sends a roster set of each of its entries with the new name. */
	void renameGroup(RosterGroup group, String oldName, String newName) {
		List<RosterEntry> members;
		synchronized (this) {
			groupObjects.remove(oldName);
			groupObjects.put(newName, group);
			if (localGroups.remove(oldName))
				localGroups.add(newName);
			members = entriesIn(oldName);
		}
		for (RosterEntry e : members) {
			RosterIQ.Item item = new RosterIQ.Item(e.getUser(), e.getName());
			for (String g : e.groupNames())
				item.groups.add(g.equals(oldName) ? newName : g);
			connection.sendPacket(RosterIQ.set(item));
		}
	}

	/** Sends a roster set of the entry without the group and waits for the answer. */
	void removeFromGroup(RosterEntry entry, String groupName) throws XMPPException {
		RosterIQ.Item item = new RosterIQ.Item(entry.getUser(), entry.getName());
		for (String g : entry.groupNames()) {
			if (!g.equals(groupName))
				item.groups.add(g);
		}
		connection.sendAndWait(RosterIQ.set(item));
	}

	// ---- used by XMPPConnection ----

	synchronized void clear() {
		entries.clear();
		localGroups.clear();
	}

	/** Roster get; replaces the local entries with the server's. */
	void reload() throws XMPPException {
		IQ reply = connection.sendAndWait(new RosterIQ());
		if (!(reply instanceof RosterIQ))
			throw new XMPPException("No roster in the reply");
		synchronized (this) {
			entries.clear();
			for (RosterIQ.Item item : ((RosterIQ) reply).items) {
				if (!"remove".equals(item.subscription))
					entries.put(item.jid, new RosterEntry(this, item));
			}
		}
	}

	/** A roster push: updates the entries and tells the listeners (the connection answers the push). */
	void handlePush(RosterIQ push) {
		List<String> added = new ArrayList<String>();
		List<String> updated = new ArrayList<String>();
		List<String> deleted = new ArrayList<String>();
		synchronized (this) {
			for (RosterIQ.Item item : push.items) {
				if ("remove".equals(item.subscription)) {
					if (entries.remove(item.jid) != null)
						deleted.add(item.jid);
				}
				else {
					RosterEntry old = entries.put(item.jid, new RosterEntry(this, item));
					(old == null ? added : updated).add(item.jid);
				}
			}
		}
		for (RosterListener l : listeners) {
			try {
				if (!added.isEmpty())
					l.entriesAdded(added);
				if (!updated.isEmpty())
					l.entriesUpdated(updated);
				if (!deleted.isEmpty())
					l.entriesDeleted(deleted);
			}
			catch (RuntimeException e) {
				Connection.listenerFailed(e);
			}
		}
	}

	void firePresence(Presence presence) {
		if (getEntry(presence.getFrom()) == null)
			return;
		for (RosterListener l : listeners) {
			try {
				l.presenceChanged(presence);
			}
			catch (RuntimeException e) {
				Connection.listenerFailed(e);
			}
		}
	}

	/** A jabber:iq:roster query: a get (no items), a set, a result or a push. */
	static class RosterIQ extends IQ {
		final List<Item> items = new ArrayList<Item>();

		static RosterIQ set(Item item) {
			RosterIQ iq = new RosterIQ();
			iq.setType(IQ.Type.SET);
			iq.items.add(item);
			return iq;
		}

		@Override
		public String getChildElementXML() {
			StringBuilder buf = new StringBuilder("<query xmlns='" + NAMESPACE + "'>");
			for (Item item : items) {
				buf.append("<item jid='").append(StringUtils.escapeForXML(item.jid)).append('\'');
				if (item.name != null)
					buf.append(" name='").append(StringUtils.escapeForXML(item.name)).append('\'');
				if (item.subscription != null)
					buf.append(" subscription='").append(StringUtils.escapeForXML(item.subscription)).append('\'');
				buf.append('>');
				for (String g : item.groups)
					buf.append("<group>").append(StringUtils.escapeForXML(g)).append("</group>");
				buf.append("</item>");
			}
			return buf.append("</query>").toString();
		}

		/** One <item>: jid, name, subscription, the org-profile attributes and the groups. */
		static class Item {
			final String jid;
			final String name;
			String subscription;
			final Map<String, String> attributes = new HashMap<String, String>();
			final List<String> groups = new ArrayList<String>();

			Item(String jid, String name) {
				this.jid = jid;
				this.name = name;
			}
		}
	}
}
