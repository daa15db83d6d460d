/*
 * Tests memos and announcements end to end: the signed-in app exchanges IQ packets through the
 * test server, while plain Smack XMPPConnections play the other accounts and collect every SET
 * NoteFormPacket they get into the shared got list. Helpers build the app's activities directly
 * with Robolectric, either from the intent the app last started or as children of the history
 * TabActivity kept in record. history therefore has to run before child(record.get(), …),
 * backToHistory or badge checks that use record. Further tests cover list filters, long-press
 * delete popups, HTML announcements read back from WebView load data, cursor closing, badge counts
 * and push toasts.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.NoteFormPacket;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Memos, announcements and the history tabs, with kim in the app and a plain client as the other side. */
public class MemoTest extends AppTestCase {
	/** Memos and announcements that a plain client received. */
	final List<NoteFormPacket> got = new CopyOnWriteArrayList<NoteFormPacket>();

	XMPPConnection client(String account) throws Exception {
		// Each account logs in with its name plus 1234. The listener is added before connect, so
		// no SET packet pushed at login, such as the announcements, is missed.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(server.host(), server.port()));
		c.addPacketListener(p -> {
			// Only SET IQs are kept, which leaves out RESULT and ERROR replies. got is a
			// CopyOnWriteArrayList because Smack calls this listener on its own thread while tests
			// read the list.
			if (p instanceof NoteFormPacket && ((IQ) p).getType() == IQ.Type.SET) got.add((NoteFormPacket) p);
		}, new PacketTypeFilter(IQ.class));
		c.connect();
		c.login(account, account + "1234", "Smack");
		return c;
	}

	/**
	 * Builds a memo as another client would send it. Notice N marks a memo, while announcements
	 * arrive with Y. The to field takes jid:name; entries, and the date is in seconds with a
	 * fraction.
	 */
	static void sendMemo(XMPPConnection c, String to, String text, String date) {
		NoteFormPacket p = new NoteFormPacket();
		p.setType(IQ.Type.SET);
		p.SetSubject("memo");
		p.SetJid(to);
		p.SetNotice("N");
		p.SetAttribute("N");
		p.SetContent(text);
		p.SetMemoDate(date);
		c.sendPacket(p);
	}

	/** The memos (Notice N) a plain client got, as "sender|name|content". */
	List<String> memos() {
		List<String> r = new ArrayList<String>();
		// Announcements also land in got with notice Y, so filtering on N keeps memo counts apart
		// from them.
		for (NoteFormPacket p : got) if (p.GetNotice().equals("N")) r.add(p.GetJid() + "|" + p.GetJidName() + "|" + p.getContent());
		return r;
	}

	/** A tab screen of the history, hosted by the history TabActivity as the app hosts it. */
	static <T extends Activity> T child(Activity parent, Class<T> cls) {
		ActivityController<T> c = Robolectric.buildActivity(cls);
		// The parent is set on the shadow before setup, so the tab screen already sees its host
		// during onCreate.
		shadowOf(c.get()).setParent(parent);
		return c.setup().get();
	}

	/** Builds the activity that the app last started. */
	<T extends Activity> T started(Class<T> cls) {
		// This takes the next start off the application's queue, so each call uses up one start
		// and a later call sees the following one.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View row, String tag) {
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}

	static View row(ListView lv, int i) {
		// A fresh row is built through the adapter, so this works without any layout pass.
		return lv.getAdapter().getView(i, null, lv);
	}

	static void click(ListView lv, int i) {
		// Position and id are both i; idling afterwards lets any activity start or dialog posted
		// by the click run.
		lv.performItemClick(row(lv, i), i, i);
		idle();
	}

	/** Lays a list out on a phone-sized screen, so that its rows exist as views. */
	static void layout(ListView lv) {
		// Exact specs of 480 by 800 give the list a fixed size, so its first rows are created as
		// child views that getChildAt can return.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
	}

	/** A finger held on a row past the long-press time, then lifted. */
	static void longPress(ListView lv, int i) {
		layout(lv);
		// getChildAt counts visible children, which equal adapter positions only while the list is
		// at its top, as it is right after layout.
		View r = lv.getChildAt(i);
		// x of 10 lies inside the row, and y is the row's vertical middle.
		float x = 10, y = r.getTop() + r.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Moving the main looper on by a second while the finger is down lets the long-press
		// timeout fire before ACTION_UP ends the gesture.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** The message of the latest push toast. */
	static String toastText() {
		// Push toasts carry a custom view whose message TextView has the tag message, so the text
		// is read from that view.
		return text(ShadowToast.getLatestToast().getView(), "message");
	}

	lo_memo compose(String checklist, String text) {
		// A checklist of recipient JIDs and an empty message extra open a blank compose screen
		// addressed to them.
		Intent i = new Intent(app, lo_memo.class).putExtra("checklist", checklist).putExtra("message", "");
		lo_memo m = Robolectric.buildActivity(lo_memo.class, i).setup().get();
		((EditText) m.findViewById(R.id.lo_memo_et_message)).setText(text);
		return m;
	}

	// ---- write

	@Test
	public void memoFromProfileReachesRecipient() throws Exception {
		signIn("kim", "kim1234");
		client("lee");
		Intent i = new Intent(app, lo_person_detail.class).putExtra("jid", "lee@im.example").putExtra("install", true);
		Robolectric.buildActivity(lo_person_detail.class, i).setup().get().findViewById(R.id.profile_detail_note).performClick();
		lo_memo m = started(lo_memo.class);
		assertEquals("To. Brian Lee", shown(m, R.id.lo_memo_tv_tolist));
		((EditText) m.findViewById(R.id.lo_memo_et_message)).setText("Lunch at noon?");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		// The compose screen finishing shows the send succeeded; the remote client then gets the
		// memo with the sender's account and display name.
		waitFor(() -> m.isFinishing());
		assertEquals("Memo sent.", ShadowToast.getTextOfLatestToast());
		waitFor(() -> memos().size() == 1);
		assertEquals("kim|Alice Kim|Lunch at noon?", memos().get(0));
		ArrayList<memo_item> stored = new ArrayList<memo_item>();
		UCService.mMemoMgr.GetMemoData(stored);
		// The app keeps its own copy of a sent memo, with mName set to me and the recipient in
		// mName2.
		assertEquals("me", stored.get(0).mName);
		assertEquals("Brian Lee", stored.get(0).mName2);
	}

	@Test
	public void memoFromMyGroupsCheckModeGoesToEachCheckedPerson() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		client("lee");
		lo_mygroup g = openTab(main, "mygroup");
		shadowOf(g).clickMenuItem(lo_mygroup.OPTIONMENU_CHECK);
		g.findViewById(R.id.lo_mygroup_bt_memo).performClick();
		// With nobody checked, the memo button only shows a toast and starts nothing.
		assertEquals("Select at least one person.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Rows have to exist as child views before their checkboxes can be clicked, hence the
		// layout first.
		layout(g.mListView);
		for (int k = 0; k < g.mListView.getChildCount(); k++) {
			View v = g.mListView.getChildAt(k);
			TextView name = (TextView) v.findViewById(R.id.tvGroup);
			// Only group rows whose names begin with Team or Managers are checked; the to-list
			// then names the three people in those groups.
			if (name != null && name.getText().toString().matches("(Team|Managers) .*")) v.findViewById(R.id.person_group_layout_cb_check).performClick();
		}
		g.findViewById(R.id.lo_mygroup_bt_memo).performClick();
		lo_memo m = started(lo_memo.class);
		assertEquals("To. Dana Choi,Brian Lee,Chris Park", shown(m, R.id.lo_memo_tv_tolist));
		((EditText) m.findViewById(R.id.lo_memo_et_message)).setText("Team meeting at 3");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		// Only the second account is online at send time, so one memo arrives at once; the two
		// other recipients get theirs when they log in, which brings the total to three.
		waitFor(() -> m.isFinishing() && memos().size() == 1);
		client("park");
		client("choi");
		waitFor(() -> memos().size() == 3);
		assertEquals("kim|Alice Kim|Team meeting at 3", memos().get(2));
		ArrayList<memo_item> stored = new ArrayList<memo_item>();
		UCService.mMemoMgr.GetMemoData(stored);
		// With three recipients, the stored mName2 lists two names followed by "and 1 more".
		assertEquals("Dana Choi,Brian Lee and 1 more", stored.get(0).mName2);
	}

	@Test
	public void refusedMemoShowsTheReasonAndStays() throws Exception {
		signIn("kim", "kim1234");
		// An unknown recipient comes back as 404 item-not-found in a toast, and the compose screen
		// stays open.
		lo_memo m = compose("nobody@im.example", "Hello?");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		waitFor(() -> ShadowToast.showedToast("Memo not sent (404):item-not-found"));
		assertFalse(m.isFinishing());

		// An empty body comes back as 400 bad-request, and neither refused memo is stored.
		lo_memo empty = compose("lee@im.example", "");
		empty.findViewById(R.id.lo_memo_bt_send).performClick();
		waitFor(() -> ShadowToast.showedToast("Memo not sent (400):bad-request"));
		ArrayList<memo_item> stored = new ArrayList<memo_item>();
		UCService.mMemoMgr.GetMemoData(stored);
		assertTrue(stored.isEmpty());
	}

	// ---- receive and the memo list

	ActivityController<lo_record> record;

	/** The history screen with one of its tabs' screens. */
	<T extends Activity> T history(Class<T> tab) {
		// The host is kept in record, so later child and backToHistory calls use the same history
		// screen.
		record = Robolectric.buildActivity(lo_record.class).setup();
		return child(record.get(), tab);
	}

	/** The user comes back to the history screen from a memo. */
	void backToHistory() {
		// Pausing and resuming the host stands for coming back from a memo; the resume refreshes
		// the badge counts that historyTabsCountChatsMemosAndAnnouncements checks after it.
		record.pause().resume();
		idle();
	}

	@Test
	public void receivedMemoIsStoredNotifiedAndCounted() throws Exception {
		signIn("kim", "kim1234");
		sendMemo(client("lee"), "kim@im.example:Alice Kim;", "Call me back", "1700000500.000000");
		ArrayList<memo_item> stored = new ArrayList<memo_item>();
		waitFor(() -> {
			UCService.mMemoMgr.GetMemoData(stored);
			return stored.size() == 1;
		});
		// A received memo is stored unread, with mRead 0, and with the sender's account name
		// without the domain as mJid.
		assertEquals("lee|Brian Lee|Call me back|0", stored.get(0).mJid + "|" + stored.get(0).mName + "|" + stored.get(0).mContent + "|" + stored.get(0).mRead);
		// The date string 1700000500.000000 is in seconds, and the store keeps milliseconds:
		// 1700000500000.
		assertEquals(1700000500000L, stored.get(0).mDate);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification appears asynchronously, so its text is polled.
		waitFor(() -> "Brian Lee sent you a memo.".equals(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)
				.toString()));
	}

	@Test
	public void memoListFiltersReceivedAndSent() throws Exception {
		signIn("kim", "kim1234");
		sendMemo(client("lee"), "kim@im.example:Alice Kim;", "Call me back", "1700000500.000000");
		lo_memo m = compose("lee@im.example", "Done, thanks");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		waitFor(() -> m.isFinishing());
		lo_record_memo list = history(lo_record_memo.class);
		ListView lv = list.mListView;
		// All shows both memos; the sent one, dated now, comes before the received one dated
		// 1700000500.
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Done, thanks", text(row(lv, 0), "content"));
		list.findViewById(R.id.record_memo_rb_recv).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Brian Lee", text(row(lv, 0), "name"));
		// The newmessage marker is shown on the unread received memo.
		assertEquals(View.VISIBLE, row(lv, 0).findViewWithTag("newmessage").getVisibility());
		list.findViewById(R.id.record_memo_rb_send).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		// In the sent filter, the name column holds the recipient.
		assertEquals("Brian Lee", text(row(lv, 0), "name"));
		assertEquals("Done, thanks", text(row(lv, 0), "content"));
		list.findViewById(R.id.record_memo_rb_all).performClick();
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void receivedMemoOpensAndIsAnswered() throws Exception {
		signIn("kim", "kim1234");
		sendMemo(client("lee"), "kim@im.example:Alice Kim;", "Call me back", "1700000500.000000");
		lo_record_memo list = history(lo_record_memo.class);
		// The row appears only once the pushed memo is stored, so the count is polled.
		waitFor(() -> list.mListView.getAdapter().getCount() == 1);
		click(list.mListView, 0);
		lo_recv_memo r = started(lo_recv_memo.class);
		assertEquals("Received memo", shown(r, R.id.lo_recv_memo_tv_title));
		assertEquals("From. Brian Lee", shown(r, R.id.lo_recv_memo_tv_tolist));
		assertEquals("Call me back", shown(r, R.id.lo_recv_memo_et_message));
		// The return button opens a compose screen addressed back to the sender.
		r.findViewById(R.id.lo_recv_memo_bt_return).performClick();
		lo_memo m = started(lo_memo.class);
		assertEquals("To. Brian Lee", shown(m, R.id.lo_memo_tv_tolist));
		((EditText) m.findViewById(R.id.lo_memo_et_message)).setText("Calling in 5");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		waitFor(() -> m.isFinishing() && memos().size() == 1);
		assertEquals("kim|Alice Kim|Calling in 5", memos().get(0));
	}

	@Test
	public void sentMemoOpensReadOnly() throws Exception {
		signIn("kim", "kim1234");
		lo_memo m = compose("lee@im.example", "Done, thanks");
		m.findViewById(R.id.lo_memo_bt_send).performClick();
		waitFor(() -> m.isFinishing());
		lo_record_memo list = history(lo_record_memo.class);
		click(list.mListView, 0);
		lo_memo sent = started(lo_memo.class);
		assertEquals("Sent memo", shown(sent, R.id.lo_memo_et_title));
		assertEquals("To. Brian Lee", shown(sent, R.id.lo_memo_tv_tolist));
		EditText et = (EditText) sent.findViewById(R.id.lo_memo_et_message);
		assertEquals("Done, thanks", et.getText().toString());
		// A sent memo opens in lo_memo with a field that cannot take focus, so it can be read but
		// not edited.
		assertFalse(et.isFocusable());
	}

	@Test
	public void longPressOffersDeleteWithoutOpening() throws Exception {
		signIn("kim", "kim1234");
		XMPPConnection lee = client("lee");
		sendMemo(lee, "kim@im.example:Alice Kim;", "First", "1700000500.000000");
		sendMemo(lee, "kim@im.example:Alice Kim;", "Second", "1700000600.000000");
		lo_record_memo list = history(lo_record_memo.class);
		waitFor(() -> list.mListView.getAdapter().getCount() == 2);
		// Row 0 is the newer memo, Second, dated 1700000600, so deleting it leaves First.
		longPress(list.mListView, 0);
		// The long press must not also act as a click that opens the memo.
		assertNull(shadowOf(app).getNextStartedActivity());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		popup.findViewById(R.id.record_memo_popup_delete).performClick();
		idle();
		assertEquals(1, list.mListView.getAdapter().getCount());
		assertEquals("First", text(row(list.mListView, 0), "content"));
	}

	// ---- announcements

	@Test
	public void announcementsReachEveryoneAtSignIn() throws Exception {
		signIn("kim", "kim1234");
		client("lee");
		// At login the server pushes two announcements to the client, and got.get(0) is the first
		// one delivered.
		waitFor(() -> got.size() == 2);
		assertEquals("Y|Example Corp|Welcome", got.get(0).GetNotice() + "|" + got.get(0).GetJidName() + "|" + got.get(0).GetSubject());
		lo_record_announcements list = history(lo_record_announcements.class);
		// The history lists the same two announcements, newest first, with the unread marker
		// shown.
		assertEquals(2, list.mLV_Main.getAdapter().getCount());
		View newest = row(list.mLV_Main, 0);
		assertEquals("Holiday schedule", text(newest, "content"));
		assertEquals("Example Corp", text(newest, "name"));
		assertEquals(View.VISIBLE, newest.findViewWithTag("newmessage").getVisibility());
	}

	@Test
	public void announcementOpensAsTextOrHtml() throws Exception {
		signIn("kim", "kim1234");
		lo_record_announcements list = history(lo_record_announcements.class);
		// Row 1 is the older plain-text announcement: it shows in the text field, and the return
		// button and WebView are gone.
		click(list.mLV_Main, 1);
		lo_recv_memo text = started(lo_recv_memo.class);
		assertEquals("Announcements", shown(text, R.id.lo_recv_memo_tv_title));
		assertEquals("Welcome to the Example Corp messenger. The office is closed on Friday.",
				shown(text, R.id.lo_recv_memo_et_message));
		assertEquals(View.GONE, text.findViewById(R.id.lo_recv_memo_bt_return).getVisibility());
		assertEquals(View.GONE, text.findViewById(R.id.lo_recv_memo_webview).getVisibility());

		// Row 0 holds HTML, so it goes to the WebView instead; here the return button is
		// INVISIBLE, where plain text made it GONE.
		click(list.mLV_Main, 0);
		lo_recv_memo html = started(lo_recv_memo.class);
		WebView wv = (WebView) html.findViewById(R.id.lo_recv_memo_webview);
		assertEquals(View.VISIBLE, wv.getVisibility());
		assertEquals(View.GONE, html.findViewById(R.id.lo_recv_memo_et_message).getVisibility());
		assertEquals(View.INVISIBLE, html.findViewById(R.id.lo_recv_memo_bt_return).getVisibility());
		assertTrue(page(wv).contains("<span/><p><b>Holiday schedule</b></p>"));

		// A screen built straight from extras checks that markup holding a '#' and a '%', which a
		// plain data: URL would cut off or decode, reaches the page whole.
		Intent i = new Intent(app, lo_recv_memo.class).putExtra("sender_name", "Example Corp").putExtra("notice", true)
				.putExtra("recv_message", "<span/><p style='color:#c00000'>Sale: 50% off</p><p>Until Friday</p>");
		WebView sale = (WebView) Robolectric.buildActivity(lo_recv_memo.class, i).setup().get().findViewById(R.id.lo_recv_memo_webview);
		assertTrue(page(sale).endsWith("<span/><p style='color:#c00000'>Sale: 50% off</p><p>Until Friday</p>"));
	}

	/** The page a WebView reads from its last loadData: base64, or else a data: URL (ends at a '#', %xx decoded). */
	static String page(WebView wv) {
		// Base64 data is decoded as UTF-8; other data is read as a data: URL, so a '#' starts a
		// fragment and %xx escapes are decoded.
		ShadowWebView.LoadData d = shadowOf(wv).getLastLoadData();
		if ("base64".equals(d.encoding)) return new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8);
		return Uri.parse("data:" + d.mimeType + "," + d.data).getSchemeSpecificPart();
	}

	/** Loading the memo and announcement lists closes each cursor it opened. */
	@Test
	public void listLoadsCloseTheirCursors() throws Exception {
		signIn("kim", "kim1234");
		final List<Cursor> opened = new ArrayList<Cursor>();
		memo_mgr m = UCService.mMemoMgr;
		// The memo manager's database is reopened on the same file with a cursor factory that
		// records each cursor it creates; it is swapped in before the lists load, so their queries
		// go through it.
		m.mDatabase = SQLiteDatabase.openDatabase(m.mDatabase.getPath(), (db, driver, table, query) -> {
			Cursor c = new SQLiteCursor(driver, table, query);
			opened.add(c);
			return c;
		}, SQLiteDatabase.OPEN_READWRITE);
		history(lo_record_memo.class);
		child(record.get(), lo_record_announcements.class);
		// At least one query must have run, or the closed check below would pass with nothing to
		// check.
		assertFalse(opened.isEmpty());
		for (Cursor c : opened) assertTrue(c.isClosed());
	}

	@Test
	public void announcementLongPressOffersDeleteWithoutOpening() throws Exception {
		signIn("kim", "kim1234");
		lo_record_announcements list = history(lo_record_announcements.class);
		longPress(list.mLV_Main, 0);
		assertNull(shadowOf(app).getNextStartedActivity());
		// Deleting the newer announcement leaves Welcome, and the announcement badge drops from 2
		// to 1.
		ShadowDialog.getLatestDialog().findViewById(R.id.record_memo_popup_delete).performClick();
		idle();
		assertEquals(1, list.mLV_Main.getAdapter().getCount());
		assertEquals("Welcome", text(row(list.mLV_Main, 0), "content"));
		assertEquals("1", UCService.mTVCountAnnouncements.getText().toString());
	}

	// ---- badges and push toasts

	/** The server delivers a chat message of lee to kim. */
	void chatFromLee(String text) {
		// Pushes a notechat IQ straight to the signed-in account; the id comes from the text
		// length, and the date is the current time in seconds with a fraction.
		server.push("kim", "jabber:iq:notechat", "<iq type='set' id='chat-" + text.length() + "'><query xmlns='jabber:iq:notechat'><idx>room-1</idx>"
				+ "<group>lee@im.example:Brian Lee;kim@im.example:Alice Kim</group><username>lee@im.example/Smack:Brian Lee</username>"
				+ "<date>" + System.currentTimeMillis() / 1000 + ".000000</date><type>text</type><content>" + text + "</content></query></iq>");
	}

	static String badges() {
		// Reads as chats|memos|announcements from the badge views that UCService holds.
		return UCService.mTVCountMessage.getText() + "|" + UCService.mTVCountMemo.getText() + "|" + UCService.mTVCountAnnouncements.getText();
	}

	@Test
	public void historyTabsCountChatsMemosAndAnnouncements() throws Exception {
		signIn("kim", "kim1234");
		lo_record_memo memos = history(lo_record_memo.class);
		lo_record_announcements notices = child(record.get(), lo_record_announcements.class);
		// Before anything else arrives, only the two announcements pushed at sign-in are counted.
		assertEquals("0|0|2", badges());
		chatFromLee("Are you there?");
		sendMemo(client("lee"), "kim@im.example:Alice Kim;", "Call me back", "1700000500.000000");
		// One chat and one memo raise the chat and memo counts to 1 each.
		waitFor(() -> badges().equals("1|1|2"));
		click(memos.mListView, 0);
		click(notices.mLV_Main, 0);
		backToHistory();
		// Opening the memo and the newest announcement marks them read; after the return, memos
		// show 0 and announcements 1, while the unopened chat stays at 1.
		assertEquals("1|0|1", badges());
	}

	@Test
	public void memoScreensToastEachPushOnce() throws Exception {
		signIn("kim", "kim1234");
		XMPPConnection lee = client("lee");
		ActivityController<lo_memo> compose = Robolectric.buildActivity(lo_memo.class,
				new Intent(app, lo_memo.class).putExtra("checklist", "lee@im.example").putExtra("message", "")).setup();
		// Toasts from sign-in and setup are cleared, so the count measures only the push.
		ShadowToast.reset();
		sendMemo(lee, "kim@im.example:Alice Kim;", "Call me back", "1700000500.000000");
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		idle();
		// Idling after the first toast shows that the memo gives exactly one toast while the
		// compose screen is in front.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Brian Lee sent you a memo.", toastText());
		// Pausing the compose screen leaves the newly built lo_recv_memo in front for the chat
		// push.
		compose.pause();

		Intent i = new Intent(app, lo_recv_memo.class).putExtra("sender_jid", "lee@im.example").putExtra("sender_name", "Brian Lee")
				.putExtra("recv_message", "Call me back").putExtra("notice", false);
		Robolectric.buildActivity(lo_recv_memo.class, i).setup();
		chatFromLee("Are you there?");
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		idle();
		// Again there is exactly one new toast, this time for the chat, while the read screen is
		// open.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Brian Lee sent a message", toastText());
	}
}
