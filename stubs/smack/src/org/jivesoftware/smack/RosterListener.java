// Stand-in for the Smack XMPP client library: told about roster pushes (bare JIDs) and presences.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

public interface RosterListener {
	void entriesAdded(Collection<String> addresses);

	void entriesUpdated(Collection<String> addresses);

	void entriesDeleted(Collection<String> addresses);

	void presenceChanged(Presence presence);
}
