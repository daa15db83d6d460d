/*
 * Drives the my-group tab through Robolectric as a user would, using long-presses, dialogs,
 * option-menu items and profile cards. Each test then checks two things: the tab's adapter,
 * flattened to text by shown(), and where a change must reach the server, the roster read back by
 * stored() through a separate XMPP login. Because stored() uses its own session, it sees what the
 * server kept rather than the app's cached copy. Every UI helper ends with idle(), so work posted
 * to the main looper has updated the adapter before the next assertion reads it.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The my-group tab (lo_mygroup) against the server stand-in's roster of kim: Team (lee, park), Managers (choi, lee). */
public class MyGroupTest extends AppTestCase {
	/**
	 * The header text carries its own member count in brackets. A person in two groups, such as
	 * "Brian Lee", appears once under each group.
	 */
	static final String TEAM = "Team [2]: Brian Lee, Chris Park", MANAGERS = "Managers [2]: Brian Lee, Dana Choi";

	/**
	 * Every test that calls this signs in afresh and reaches the tab by its "mygroup" key.
	 */
	lo_mygroup tab() throws Exception {
		return openTab(signIn("kim", "kim1234"), "mygroup");
	}

	/** What the tab shows: "Group [n]: Name, Name" per group, groups joined with " | ". */
	static String shown(lo_mygroup t) {
		// Runs posted UI work first, so roster changes handled through the main looper are already
		// in the adapter.
		idle();
		StringBuilder b = new StringBuilder();
		my_person_group_adapter a = t.mAdapter;
		for (int g = 0; g < a.getGroupCount(); g++) {
			// Views are built with no convertView, so each row is inflated fresh. The header's
			// tvGroup already holds the count, so "Team [2]" is appended as shown. A group with no
			// members yields only its title, e.g. "Favourites", with no colon.
			b.append(g > 0 ? " | " : "").append(((TextView) a.getGroupView(g, true, null, t.mListView).findViewById(R.id.tvGroup)).getText());
			// The first child gets ": " and later ones ", ", which gives "Team [2]: Brian Lee,
			// Chris Park".
			for (int c = 0; c < a.getChildrenCount(g); c++)
				b.append(c > 0 ? ", " : ": ").append(((TextView) a.getChildView(g, c, false, null, t.mListView).findViewWithTag("name")).getText());
		}
		return b.toString();
	}

	/** Signs kim in anew on a plain connection (another session of the account). */
	XMPPConnection kimAgain() throws Exception {
		// Uses the same host and port as the app. The distinct resource "Check" lets this login
		// coexist with the app's own session of the same account.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(server.host(), server.port()));
		c.connect();
		c.login("kim", "kim1234", "Check");
		return c;
	}

	/** The roster the server stored for kim, read by a new sign-in: "user=[groups]" per entry. */
	String stored() throws Exception {
		// Reading through a new login means only what the server persisted is reported.
		XMPPConnection c = kimAgain();
		StringBuilder b = new StringBuilder();
		for (RosterEntry e : c.getRoster().getEntries()) {
			// Entries are space-separated and each group name is followed by a comma, e.g.
			// "lee=Team,Managers, park=Team,". An entry with no group ends at "=", as in "choi=".
			// The order is whatever getEntries returns.
			b.append(b.length() > 0 ? " " : "").append(e.getUser().replace("@im.example", "")).append("=");
			for (RosterGroup g : e.getGroups()) b.append(g.getName()).append(',');
		}
		// Disconnecting ends the extra session so it does not linger during later steps.
		c.disconnect();
		return b.toString();
	}

	/** Long-presses a row of the list, as the user does, through the tab's own listener. */
	static void longPress(lo_mygroup t, long packed) {
		ExpandableListView l = t.mListView;
		// The listener expects a flat row index, so the packed group/child position is converted
		// first. View null and id 0 mean the tab must act on the position alone.
		l.getOnItemLongClickListener().onItemLongClick(l, null, l.getFlatListPosition(packed), 0);
		idle();
	}

	static void clickAlert(int which) {
		// Acts on the most recently shown dialog; which is a DialogInterface.BUTTON_* constant.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** Types into the tab's edit box (add / rename group) and presses OK. */
	static void editBox(lo_mygroup t, String text) {
		((TextView) t.mDialog_EditBox.findViewById(R.id.dialog_editbox_et_message)).setText(text);
		// Clicking the custom OK button runs the tab's add or rename handler with the typed text.
		t.mDialog_EditBox.findViewById(R.id.dialog_editbox_bt_ok).performClick();
		idle();
	}

	/** On the profile card of jid: add to my groups, tick the rows of the groups and press OK. */
	void addFromCard(String jid, int... rows) {
		// install=false opens the card as for a person without the app, which is how it is opened
		// from the organisation search.
		Intent i = new Intent(app, lo_person_detail.class).putExtra("jid", jid).putExtra("install", false);
		lo_person_detail card = Robolectric.buildActivity(lo_person_detail.class, i).setup().get();
		card.findViewById(R.id.profile_detail_add_mygroup).performClick();
		idle();
		// The group-choice list is found by its "lv_popup" tag. Rows follow the tab's group order:
		// 0 Favourites, 1 Team, 2 Managers, 3 a group added after them.
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("lv_popup");
		for (int row : rows) lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		clickAlert(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void listsRosterGroupsAndPeople() throws Exception {
		lo_mygroup t = tab();
		// Favourites comes first and, with no members for this account, shows just its title.
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS, shown(t));
		// Loading the tab also filled the group manager's person record, keyed by full JID,
		// including its public mobile field.
		assertEquals("01011119002", UCService.mPGM.mygroup_GetPersonData("lee@im.example").mMobilePub02);
	}

	@Test
	public void addsPersonToGroupsFromProfileCard() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		// Rows 1 and 2 tick Team and Managers.
		addFromCard("jung@im.example", 1, 2);
		// the tab was never opened: the roster push alone put jung in both groups
		lo_mygroup t = openTab(main, "mygroup");
		assertEquals("Favourites | Team [3]: Brian Lee, Chris Park, Erin Jung | Managers [3]: Brian Lee, Dana Choi, Erin Jung", shown(t));
		// The new entry carries both groups on the server, not just in the app.
		assertEquals("lee=Team,Managers, park=Team, choi=Managers, jung=Team,Managers,", stored());
	}

	@Test
	public void showsStatusMessage() throws Exception {
		MainActivity main = signIn("lee", "lee1234");
		// Row 0 puts the person in Favourites, the signed-in account's only group here.
		addFromCard("kim@im.example", 0);
		lo_mygroup t = openTab(main, "mygroup");
		assertEquals("Favourites [1]: Alice Kim", shown(t));
		// The child row's status line is the view tagged "ucmessage".
		assertEquals("Busy until noon", ((TextView) t.mAdapter.getChildView(0, 0, false, null, t.mListView).findViewWithTag("ucmessage")).getText().toString());
	}

	@Test
	public void removesPersonAfterConfirmation() throws Exception {
		lo_mygroup t = tab();
		// Child 1 of group 1 is the second person in Team, i.e. Park.
		longPress(t, ExpandableListView.getPackedPositionForChild(1, 1));
		t.mDialog_Person_Popup.findViewById(R.id.mygroup_person_popup_delete).performClick();
		// Cancel leaves the list unchanged. The same popup is then used again without a new
		// long-press, so the tab still remembers the chosen person.
		clickAlert(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS, shown(t));
		t.mDialog_Person_Popup.findViewById(R.id.mygroup_person_popup_delete).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favourites | Team [1]: Brian Lee | " + MANAGERS, shown(t));
		// Park's only group was Team, so the entry vanishes from the server roster. Lee keeps both
		// groups.
		assertEquals("lee=Team,Managers, choi=Managers,", stored());
	}

	@Test
	public void addsGroup() throws Exception {
		lo_mygroup t = tab();
		// Menu items are fired by the ids the tab defines for its option menu.
		shadowOf(t).clickMenuItem(lo_mygroup.OPTIONMENU_ADD_GROUP);
		editBox(t, "Friends");
		// The new group is appended last and, being empty, shows no count.
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS + " | Friends", shown(t));
		shadowOf(t).clickMenuItem(lo_mygroup.OPTIONMENU_ADD_GROUP);
		editBox(t, "Team");
		// A name that already exists is refused with the tong_group_msg3 toast.
		assertEquals(t.getString(R.string.tong_group_msg3), ShadowToast.getTextOfLatestToast());
		// a new group reaches the server with its first member
		addFromCard("jung@im.example", 3);
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS + " | Friends [1]: Erin Jung", shown(t));
		assertEquals("lee=Team,Managers, park=Team, choi=Managers, jung=Friends,", stored());
	}

	@Test
	public void renamesGroup() throws Exception {
		lo_mygroup t = tab();
		// Group 0 is Favourites. Its long-press opens no popup, so it cannot be renamed or deleted
		// this way.
		longPress(t, ExpandableListView.getPackedPositionForGroup(0));
		assertFalse(t.mDialog_Group_Popup.isShowing());
		// Group 1 is Team.
		longPress(t, ExpandableListView.getPackedPositionForGroup(1));
		t.mDialog_Group_Popup.findViewById(R.id.mygroup_group_popup_rename).performClick();
		editBox(t, "Sales team");
		assertEquals("Favourites | Sales team [2]: Brian Lee, Chris Park | " + MANAGERS, shown(t));
		// The rename reaches the server asynchronously, so this polls, logging in anew on each
		// try. Members keep their other groups.
		waitFor(() -> stored().equals("lee=Sales team,Managers, park=Sales team, choi=Managers,"));
	}

	@Test
	public void deletesGroups() throws Exception {
		lo_mygroup t = tab();
		shadowOf(t).clickMenuItem(lo_mygroup.OPTIONMENU_ADD_GROUP);
		editBox(t, "Empty");
		// "Empty" was appended after Managers, making it group 3.
		longPress(t, ExpandableListView.getPackedPositionForGroup(3));
		t.mDialog_Group_Popup.findViewById(R.id.mygroup_group_popup_delete).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS, shown(t));
		// Group 2 is Managers. Deleting it drops the group from its members without removing them,
		// so choi stays with no group and lee keeps Team.
		longPress(t, ExpandableListView.getPackedPositionForGroup(2));
		t.mDialog_Group_Popup.findViewById(R.id.mygroup_group_popup_delete).performClick();
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Favourites | " + TEAM, shown(t));
		assertEquals("lee=Team, park=Team, choi=", stored());
	}

	@Test
	public void checkModeChatsMemosAndDeletes() throws Exception {
		lo_mygroup t = tab();
		// Check mode shows the action bar holding the message, memo and delete buttons.
		shadowOf(t).clickMenuItem(lo_mygroup.OPTIONMENU_CHECK);
		assertEquals(View.VISIBLE, t.findViewById(R.id.lo_mygroup_action_layout).getVisibility());
		// With nothing checked, memo only shows tong_msg68 and starts no activity.
		t.findViewById(R.id.lo_mygroup_bt_memo).performClick();
		assertEquals(t.getString(R.string.tong_msg68), ShadowToast.getTextOfLatestToast());
		// Managers' box checks choi and lee; lee is checked in Team as well
		t.mAdapter.getGroupView(2, true, null, t.mListView).findViewById(R.id.person_group_layout_cb_check).performClick();
		idle();
		t.findViewById(R.id.lo_mygroup_bt_message).performClick();
		Intent chat = shadowOf(t).getNextStartedActivity();
		assertEquals(lo_chatting.class.getName(), chat.getComponent().getClassName());
		// Checked JIDs are comma-joined. Lee appears once even though checked in two groups. The
		// empty roomid asks for a new chat.
		assertEquals("choi@im.example,lee@im.example", chat.getStringExtra("key"));
		assertEquals("", chat.getStringExtra("roomid"));
		t.findViewById(R.id.lo_mygroup_bt_memo).performClick();
		Intent memo = shadowOf(t).getNextStartedActivity();
		assertEquals(lo_memo.class.getName(), memo.getComponent().getClassName());
		assertEquals("choi@im.example,lee@im.example", memo.getStringExtra("checklist"));
		assertEquals("", memo.getStringExtra("message"));
		// Delete removes the checked people from the roster entirely. Managers is left empty and
		// shown bare, and the server keeps only park.
		t.findViewById(R.id.lo_mygroup_bt_delete).performClick();
		assertEquals("Favourites | Team [1]: Chris Park | Managers", shown(t));
		assertEquals("park=Team,", stored());
	}

	@Test
	public void opensPerson() throws Exception {
		lo_mygroup t = tab();
		ExpandableListView l = t.mListView;
		// Child 1 of group 2 is the second member of Managers, choi.
		int flat = l.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1));
		l.performItemClick(null, flat, 0);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(lo_person_detail.class.getName(), i.getComponent().getClassName());
		assertEquals("choi@im.example", i.getStringExtra("jid"));
		// People in my groups are opened as having the app.
		assertEquals(true, i.getBooleanExtra("install", false));
	}

	@Test
	public void pushesFromAnotherSessionMakeGroups() throws Exception {
		lo_mygroup t = tab();
		// Roster changes made in this second session of the account are pushed by the server to
		// the app's session.
		XMPPConnection other = kimAgain();
		other.getRoster().createEntry("jung@im.example", "Erin Jung", new String[] { "Friends" });
		// The tab announces each roster push with the tong_favourites_update toast; this waits for
		// it.
		waitFor(() -> t.getString(R.string.tong_favourites_update).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Favourites | " + TEAM + " | " + MANAGERS + " | Friends [1]: Erin Jung", shown(t));
		other.getRoster().removeEntry(other.getRoster().getEntry("jung@im.example"));
		// Re-created with no groups, the entry lands in Favourites, which then shows a count. Only
		// the start of the list is checked.
		other.getRoster().createEntry("jung@im.example", "Erin Jung", null);
		waitFor(() -> shown(t).startsWith("Favourites [1]: Erin Jung | "));
		other.disconnect();
	}
}
