// Stand-in for the Smack XMPP client library: a named group of roster entries.
package org.jivesoftware.smack;

import java.util.Collection;

public class RosterGroup {
	private final Roster roster;
	private volatile String name;

	RosterGroup(Roster roster, String name) {
		this.roster = roster;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Renames the group for all its entries (a roster set of each, not waited for). */
	public void setName(String newName) {
		String oldName = name;
		if (newName == null || newName.equals(oldName))
			return;
		name = newName;
		roster.renameGroup(this, oldName, newName);
	}

	/** A copy: the caller may remove entries while iterating. */
	public Collection<RosterEntry> getEntries() {
		return roster.entriesIn(name);
	}

	/** Sends a roster set of the entry without this group and waits for the answer. */
	public void removeEntry(RosterEntry entry) throws XMPPException {
		roster.removeFromGroup(entry, name);
	}
}
