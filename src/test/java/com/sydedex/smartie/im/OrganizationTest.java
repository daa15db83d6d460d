/*
 * Tests the organisation tab. Before each test the account signs in, the tab opens, and the test
 * waits until the initial department query's progress dialog has closed. rows() flattens any of
 * the tab's lists into "|"-joined text. tap() and search() drive input and wait on that same
 * progress dialog for the server's reply. Expectations compare this text with the departments and
 * people the server returns.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The organisation tab (lo_organization) against the stand-in's jabber:iq:orglist. */
public class OrganizationTest extends AppTestCase {
	/**
	 * The tab itself; its progress dialog and handler are read directly.
	 */
	lo_organization org;
	/**
	 * Root departments, and search results in place of them.
	 */
	ListView list;
	/**
	 * Contents of the department drilled into: its header, then people, then sub-departments.
	 */
	ListView tree;
	/**
	 * Breadcrumb of the drilled path, e.g. "Sales>Domestic Sales".
	 */
	TextView path;

	@Before
	public void openOrganization() throws Exception {
		org = openTab(signIn("kim", "kim1234"), "organization");
		list = (ListView) org.findViewById(R.id.orggroup_search_name_view);
		tree = (ListView) org.findViewById(R.id.orggroup_main_listview);
		path = (TextView) org.findViewById(R.id.orggroup_tv_path);
		// The root departments come from a server query; without this wait, rows(list) could still
		// be empty.
		waitFor(() -> !org.mSearchProgressDlg.isShowing());
	}

	/** The rows a list shows: names of people (with their status line), departments and tree groups, "|"-joined. */
	static String rows(ListView lv) {
		ListAdapter a = lv.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			View v = a.getView(i, null, lv);
			// Person rows carry the "name" tag. Department and tree-header rows fall back to
			// tvGroup, whose text may include a count, e.g. "Sales [1]".
			TextView t = (TextView) v.findViewWithTag("name");
			if (t == null) t = (TextView) v.findViewById(R.id.tvGroup);
			b.append(b.length() > 0 ? "|" : "").append(t.getText());
			TextView status = (TextView) v.findViewWithTag("ucmessage");
			String s = status == null ? "" : status.getText().toString();
			// The tong_msg81 status marks someone without the app and is written as " (no app)",
			// so expectations do not depend on resource wording. Any other status is shown in
			// parentheses, e.g. "Alice Kim (Busy until noon)".
			if (s.equals(v.getResources().getString(R.string.tong_msg81))) b.append(" (no app)");
			else if (s.length() > 0) b.append(" (").append(s).append(")");
		}
		return b.toString();
	}

	/** Taps the row showing the text, then waits until the screen's progress dialog is gone (its search answered). */
	static void tap(ProgressDialog busy, ListView lv, String text) throws Exception {
		// The match uses the whole rendered row, status suffix included, so the text must be
		// exactly what rows() prints.
		int pos = java.util.Arrays.asList(rows(lv).split("\\|")).indexOf(text);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
		waitFor(() -> !busy.isShowing());
	}

	/** Holds the UI thread until the screen's search reply is queued for it (UPDATEDATA, 4 on both screens): the list's adapter must still hold the rows the ListView counts. */
	static void checkListUntilReplyRuns(Handler screen, ListView lv) throws Exception {
		// Polls up to 200 times at 50 ms, about 10 s. If the message never appears, the assertion
		// still runs.
		for (int i = 0; i < 200 && !screen.hasMessages(lo_organization.UPDATEDATA); i++) Thread.sleep(50);
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
	}

	static void search(EditText box, String text) {
		box.setText(text);
		// Fires the same path as the keyboard's search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The text of the latest toast, plain or with the screen's own view. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) return null;
		// The custom toast keeps its text in the first child of its view group. Plain toasts fall
		// back to ShadowToast's text.
		if (t.getView() instanceof ViewGroup) return ((TextView) ((ViewGroup) t.getView()).getChildAt(0)).getText().toString().trim();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsTheRootDepartments() {
		assertEquals("Management|Sales|Development", rows(list));
		// The path bar stays hidden at the root.
		assertEquals(View.GONE, org.findViewById(R.id.orggroup_fl_path).getVisibility());
	}

	@Test
	public void drillsIntoDepartmentsAndBack() throws Exception {
		tap(org.mSearchProgressDlg, list, "Sales");
		assertEquals("Sales", path.getText().toString());
		// The header counts the department's direct people ([1]), who are listed before its
		// sub-departments.
		assertEquals("Sales [1]|Alice Kim (Busy until noon)|Domestic Sales", rows(tree));
		tap(org.mSearchProgressDlg, tree, "Domestic Sales");
		assertEquals("Sales>Domestic Sales", path.getText().toString());
		assertEquals("Domestic Sales [1]|Brian Lee", rows(tree));

		// Back goes up one level and queries again, hence the wait.
		org.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> !org.mSearchProgressDlg.isShowing());
		assertEquals("Sales", path.getText().toString());
		assertEquals("Sales [1]|Alice Kim (Busy until noon)|Domestic Sales", rows(tree));
		// The second back returns to the root list at once, with no query to wait for.
		org.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, org.findViewById(R.id.orggroup_search_type_list_layout).getVisibility());
		assertEquals(View.GONE, org.findViewById(R.id.orggroup_fl_path).getVisibility());
		assertEquals("Management|Sales|Development", rows(list));
	}

	@Test
	public void searchesByNameAndOpensThePerson() throws Exception {
		EditText box = (EditText) org.findViewById(R.id.orggroup_et_search);
		search(box, "jung");
		// Checked while the reply is still queued, before the dialog closes.
		checkListUntilReplyRuns(org.handler, list);
		waitFor(() -> !org.mSearchProgressDlg.isShowing());
		assertEquals("Erin Jung (no app)", rows(list));

		tap(org.mSearchProgressDlg, list, "Erin Jung (no app)");
		Intent profile = shadowOf(org).getNextStartedActivity();
		assertEquals(lo_person_detail.class.getName(), profile.getComponent().getClassName());
		assertEquals("jung@im.example", profile.getStringExtra("jid"));
		// A person found without the app is opened with install=false.
		assertFalse(profile.getBooleanExtra("install", true));
	}

	@Test
	public void warnsOfTooShortInputAndSendsNothing() {
		// Two characters is too short: no progress dialog appears and the list is unchanged.
		search((EditText) org.findViewById(R.id.orggroup_et_search), "Ki");
		assertFalse(org.mSearchProgressDlg.isShowing());
		assertEquals(org.getString(R.string.tong_msg84), toast());
		assertEquals("Management|Sales|Development", rows(list));
	}

	@Test
	public void saysSoWhenNothingIsFound() throws Exception {
		search((EditText) org.findViewById(R.id.orggroup_et_search), "Nobody");
		waitFor(() -> !org.mSearchProgressDlg.isShowing());
		// No match empties the list and shows tong_msg54.
		assertEquals("", rows(list));
		assertEquals(org.getString(R.string.tong_msg54), toast());
	}
}
