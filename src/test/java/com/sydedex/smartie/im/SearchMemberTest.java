/*
 * Tests lo_search_member as a member picker. It is opened from lo_chatroom_info's add-member
 * button with the room's members, loads departments behind mSearchProgressDlg, and lists only
 * people who are neither in the room already nor without the app. OrganizationTest's helpers tap
 * rows by their text, join the visible rows with "|" and type a search, and each step waits for
 * the progress dialog to close before reading a list. Checking a person and pressing the navi
 * button returns RESULT_OK with the picked people as "jid:name".
 */
package com.sydedex.smartie.im;

import static com.sydedex.smartie.im.OrganizationTest.checkListUntilReplyRuns;
import static com.sydedex.smartie.im.OrganizationTest.rows;
import static com.sydedex.smartie.im.OrganizationTest.search;
import static com.sydedex.smartie.im.OrganizationTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** lo_search_member, opened from a chat room's "add member" (lo_chatroom_info). */
public class SearchMemberTest extends AppTestCase {
	@Test
	public void picksPeopleNotYetInTheRoomWithTheApp() throws Exception {
		signIn("kim", "kim1234");
		// Members are ';'-separated "jid:name" pairs; kim's jid carries a "/Smartie" resource yet
		// kim is still left out of Sales below, so the match is made without the resource.
		Intent room = new Intent(app, lo_chatroom_info.class).putExtra("roomid", "r1").putExtra("roomname", "Room")
				.putExtra("members", "kim@im.example/Smartie:Alice Kim;park@im.example:Chris Park");
		lo_chatroom_info info = Robolectric.buildActivity(lo_chatroom_info.class, room).setup().get();
		info.findViewById(R.id.lo_chatroom_info_bt_add_member).performClick();
		// The intent the add-member button started is reused, so the picker receives the room's
		// members exactly as the button passed them.
		Intent pick = shadowOf(info).getNextStartedActivity();
		final lo_search_member sm = Robolectric.buildActivity(lo_search_member.class, pick).setup().get();
		ListView list = (ListView) sm.findViewById(R.id.search_member_search_name_view);
		ListView tree = (ListView) sm.findViewById(R.id.search_member_main_listview);
		TextView path = (TextView) sm.findViewById(R.id.search_member_tv_path);
		// The first load runs behind the progress dialog; reading the list before it closes would
		// find it empty.
		waitFor(() -> !sm.mSearchProgressDlg.isShowing());
		assertEquals("Management|Sales|Development", rows(list));

		// Development holds park (in the room) and jung (no app): nobody to pick.
		tap(sm.mSearchProgressDlg, list, "Development");
		assertEquals("Development", path.getText().toString());
		assertEquals("", rows(tree));
		// Back leaves the department view and returns to the top-level list, so Sales can be
		// tapped there.
		sm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Sales holds kim (in the room); its sub-department holds lee.
		tap(sm.mSearchProgressDlg, list, "Sales");
		assertEquals("Domestic Sales", rows(tree));
		tap(sm.mSearchProgressDlg, tree, "Domestic Sales");
		assertEquals("Sales>Domestic Sales", path.getText().toString());
		// Row 0 is the department header with its count in brackets and row 1 is the one pickable
		// person.
		assertEquals("Domestic Sales [1]|Brian Lee", rows(tree));
		// getView with no view to reuse builds row 1 afresh; clicking its checkbox marks that
		// person as picked.
		tree.getAdapter().getView(1, null, tree).findViewById(R.id.person_checkbox).performClick();

		// The result holds only the newly checked person, not the members the room already had.
		sm.findViewById(R.id.search_member_bt_navi_detail_group).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(sm).getResultCode());
		assertEquals("lee@im.example:Brian Lee", shadowOf(sm).getResultIntent().getStringExtra("members"));
	}

	@Test
	public void searchesByNameWhileTheListIsShown() throws Exception {
		signIn("kim", "kim1234");
		// Opened directly, with only kim listed as a member.
		Intent pick = new Intent(app, lo_search_member.class).putExtra("members", "kim@im.example:Alice Kim");
		final lo_search_member sm = Robolectric.buildActivity(lo_search_member.class, pick).setup().get();
		ListView list = (ListView) sm.findViewById(R.id.search_member_search_name_view);
		waitFor(() -> !sm.mSearchProgressDlg.isShowing());
		// Typing starts a name search while the department list is showing; the same list then
		// shows the matching people.
		search((EditText) sm.findViewById(R.id.search_member_et_search), "lee");
		checkListUntilReplyRuns(sm.handler, list);
		waitFor(() -> !sm.mSearchProgressDlg.isShowing());
		assertEquals("Brian Lee", rows(list));
	}
}
