// Stand-in for the Smack XMPP client library: one roster contact. As in the fork the app was
// written against, each item also carries the contact's organisation profile (attributes of the
// roster <item>, named after the getters); every getter returns "" rather than null.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Equality is Object identity here, while Smack treats entries for the same user as equal; since
 * each push stores a new object, an entry the app kept is not equal to the current one.
 */
public class RosterEntry {
	private final Roster roster;
	private final Roster.RosterIQ.Item item;

	RosterEntry(Roster roster, Roster.RosterIQ.Item item) {
		this.roster = roster;
		this.item = item;
	}

	public String getUser() {
		return nz(item.jid);
	}

	/**
	 * Gives "" for an entry without a name, where Smack returns null.
	 */
	public String getName() {
		return nz(item.name);
	}

	public Collection<RosterGroup> getGroups() {
		List<RosterGroup> list = new ArrayList<RosterGroup>();
		for (String g : item.groups)
			list.add(roster.group(g));
		return list;
	}

	List<String> groupNames() {
		return Collections.unmodifiableList(item.groups);
	}

	public String getUASetting() { return attr("uasetting"); }
	public String getImageLink() { return attr("imagelink"); }
	public String getDepartName() { return attr("departname"); }
	public String getPosition() { return attr("position"); }
	public String getUCMessage() { return attr("ucmessage"); }
	public String getMobilePub01() { return attr("mobilepub01"); }
	public String getMobilePub02() { return attr("mobilepub02"); }
	public String getMobilePri01() { return attr("mobilepri01"); }
	public String getMobilePri02() { return attr("mobilepri02"); }
	public String getHomeNumber() { return attr("homenumber"); }
	public String getOfficePub() { return attr("officepub"); }
	public String getOfficePri() { return attr("officepri"); }
	public String getOfficeFax() { return attr("officefax"); }
	public String getG01() { return attr("g01"); }
	public String getG02() { return attr("g02"); }
	public String getEtc01() { return attr("etc01"); }
	public String getEtc02() { return attr("etc02"); }
	public String getEtc03() { return attr("etc03"); }
	public String getEmail() { return attr("email"); }
	public String getFullDepartName() { return attr("fulldepartname"); }
	public String getWorks() { return attr("works"); }
	public String getRank() { return attr("rank"); }

	private String attr(String name) {
		return nz(item.attributes.get(name));
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
