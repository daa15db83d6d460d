/*
 * Robolectric tests of chat rooms between kim, who signs in through the app, and lee and park, who
 * connect as plain Smack clients through Peer. Peer sends notechat, chat-start and unread-count
 * packets and collects every packet it receives, so a test can wait for a given message. List rows
 * are compared as text: shown joins the visible TextViews of a view with '|', and rows puts one
 * such line per adapter row. The tests cover starting, reading, renaming, leaving and inviting
 * into rooms, the room list, and pictures, videos and voice messages uploaded to and fetched from
 * the server over HTTP.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.database.Cursor;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ChatStartPacket;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.NoteChatNotRecvPacket;
import org.jivesoftware.smack.packet.NoteChatPacket;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RoomAliasPacket;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import javax.imageio.ImageIO;

public class ChatTest extends AppTestCase {
	/**
	 * Full jids of the two peers; they also serve as the chat-room keys that lo_chatting and
	 * GetRoomID take.
	 */
	static final String LEE = "lee@im.example", PARK = "park@im.example";

	static {
		// As on Android, URL.getContent() of a picture is its stream (the JDK would give an AWT image source).
		try {
			URLConnection.setContentHandlerFactory(t -> !t.startsWith("image/") ? null : new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error e) {
			// set by an earlier sandbox of this JVM
		}
	}

	/** A second account as a plain stubs/smack client; got holds what the server sent it. */
	class Peer {
		final XMPPConnection c;
		final String tag;
		/**
		 * Copy-on-write lets the connection's listener thread add packets while await iterates and
		 * removes, without a ConcurrentModificationException.
		 */
		final List<Packet> got = new CopyOnWriteArrayList<Packet>();

		Peer(String account, String name) throws Exception {
			tag = account + "@im.example:" + name;
			c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.port()));
			// A null filter is passed, so every packet the connection receives goes into got.
			c.addPacketListener(got::add, null);
			c.connect();
			// Each password is the account name followed by 1234, as with signIn("kim",
			// "kim1234").
			c.login(account, account + "1234", "Smack");
		}

		/** Sends a message; returns its date (the key of its count). */
		String say(String room, String type, String content) {
			NoteChatPacket p = new NoteChatPacket();
			p.setType(IQ.Type.SET);
			// The current time in milliseconds is both the message date and the key under which
			// notRead later asks for the unread count of this message.
			String date = Long.toString(System.currentTimeMillis());
			p.SetChatMessage(room, "", tag, date, type, content);
			// The "response" reply mark is what roomListShowsWhatCameWhileAwayAndEntersTheRoom
			// waits for on lee's side before kim signs in.
			p.SetReply("response");
			c.sendPacket(p);
			return date;
		}

		String start(String others) throws Exception {
			ChatStartPacket p = new ChatStartPacket();
			p.setType(IQ.Type.GET);
			p.SetUserName(tag.split("@")[0] + ";" + others);
			c.sendPacket(p);
			// The first ChatStartPacket to arrive is taken as the reply, and its index names the
			// new room.
			return await(ChatStartPacket.class, x -> true).GetIndex();
		}

		/** How many have not read the own message of that date ("date:count"). */
		String notRead(String room, String date) throws Exception {
			NoteChatNotRecvPacket p = new NoteChatNotRecvPacket();
			p.setType(IQ.Type.GET);
			p.SetIndex(room);
			// The date is sent followed by a comma; the reply's date comes back as "date:count",
			// which is mine + ":0" once every reader has read the message.
			p.SetDate(date + ",");
			c.sendPacket(p);
			return await(NoteChatNotRecvPacket.class, x -> true).GetDate();
		}

		/**
		 * Sends back the index, date and user name of a received message in a GET, which the tests
		 * use to mark that message as read.
		 */
		void read(NoteChatPacket m) {
			NoteChatPacket p = new NoteChatPacket();
			p.setType(IQ.Type.GET);
			p.SetIndex(m.GetIndex());
			p.SetDate(m.GetDate());
			p.SetUserName(m.GetUserName());
			c.sendPacket(p);
		}

		<T extends Packet> T await(Class<T> type, Predicate<T> cond) throws Exception {
			for (int i = 0; i < 200; i++) {
				idle();
				for (Packet p : got) {
					if (type.isInstance(p) && cond.test(type.cast(p))) {
						// Removing the match lets a second await of the same type return the next
						// packet rather than the same one, as when chat("text") is called twice.
						got.remove(p);
						return type.cast(p);
					}
				}
				Thread.sleep(50);
			}
			fail("no " + type.getSimpleName());
			// Not reached, because fail throws; the return is there for the compiler.
			return null;
		}

		NoteChatPacket chat(String type) throws Exception {
			// Matches on the content type, such as "text", "out", "invite", "image", "video" or
			// "Record".
			return await(NoteChatPacket.class, p -> p.GetContentType().equals(type));
		}
	}

	/** The text of the visible TextViews under v, '|'-separated. */
	static String shown(View v) {
		// An invisible view hides its whole subtree, so panels hidden in a row add nothing to its
		// text.
		if (v.getVisibility() != View.VISIBLE) return "";
		StringBuilder b = new StringBuilder();
		// Walks depth first and appends each non-empty text with '|', so a row showing Brian Lee
		// above hi kim gives "Brian Lee|hi kim|".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shown(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	/** What each row of the list shows, one line a row. */
	static String rows(ListView lv) {
		StringBuilder b = new StringBuilder();
		Adapter a = lv.getAdapter();
		// Passing null as convertView builds a fresh view for each row; a list without an adapter
		// yields "".
		for (int i = 0; a != null && i < a.getCount(); i++) b.append(shown(a.getView(i, null, lv))).append('\n');
		return b.toString();
	}

	/**
	 * Holds the intent of the last screen checked by started, so that back can return a result for
	 * that same intent.
	 */
	Intent lastStarted;

	/** The screen the activity started (for a result too), built and shown. */
	<T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen is checked only once.
		lastStarted = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), lastStarted.getComponent().getClassName());
		return Robolectric.buildActivity(type, lastStarted).setup();
	}

	/** Hands the result of the finished screen back to the one that started it. */
	static void back(Activity from, Intent started, Activity to) {
		// The screen must already have called finish; only then is its result code and intent
		// passed to the screen that started it.
		assertTrue(to.isFinishing());
		shadowOf(from).receiveResult(started, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	/** The room screen's info (edit) screen. */
	lo_chatroom_info info(lo_chatting chat) {
		chat.findViewById(R.id.lo_chatting_bt_edit).performClick();
		return started(chat, lo_chatroom_info.class).get();
	}

	/** The row of the list that shows the text ("" when none). */
	static String row(ListView lv, String text) {
		for (String r : rows(lv).split("\n")) {
			// Matching on the text followed by '|' keeps "hi" from matching a row that shows "hi
			// kim|".
			if (r.contains(text + "|")) return r;
		}
		return "";
	}

	static String title(lo_chatting chat) {
		return ((TextView) chat.findViewById(R.id.lo_chatting_tv_title)).getText().toString();
	}

	static ListView list(lo_chatting chat) {
		return (ListView) chat.findViewById(R.id.lo_chatting_listview);
	}

	static void send(lo_chatting chat, String text) {
		((TextView) chat.findViewById(R.id.lo_chatting_et_message)).setText(text);
		chat.findViewById(R.id.lo_chatting_bt_send).performClick();
	}

	/** The profile's chat button opens a new room: the server gives its id, the title names the peer. */
	ActivityController<lo_chatting> chatFromProfile(String jid) throws Exception {
		ActivityController<lo_person_detail> detail = Robolectric.buildActivity(lo_person_detail.class,
				new Intent().putExtra("jid", jid).putExtra("install", true)).setup();
		detail.get().findViewById(R.id.profile_detail_chatting).performClick();
		final ActivityController<lo_chatting> chat = started(detail.get(), lo_chatting.class);
		// The room index stays empty until the server has answered the start request.
		waitFor(() -> chat.get().mRoomIndex.length() > 0);
		return chat;
	}

	@Test
	public void startsChatFromProfileAndTalksBothWays() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		assertEquals("Brian Lee", title(chat));
		send(chat, "hello lee");
		NoteChatPacket m = lee.chat("text");
		assertEquals("hello lee", m.GetContent());
		assertEquals(chat.mRoomIndex, m.GetIndex());
		assertEquals("kim@im.example:Alice Kim", m.GetUserName());
		// In a two-person room the group that lee receives holds only kim, the member other than
		// lee.
		assertEquals("kim@im.example:Alice Kim", m.GetGroup());
		lee.say(chat.mRoomIndex, "text", "hi kim");
		waitFor(() -> rows(list(chat)).contains("Brian Lee|hi kim|"));
		assertTrue(rows(list(chat)).contains("hello lee|"));
	}

	@Test
	public void countsWhoHasNotReadYet() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		ActivityController<lo_chatting> c = chatFromProfile(LEE);
		String room = c.get().mRoomIndex;
		send(c.get(), "read me");
		// A leading 1 means one reader has not yet read kim's message.
		waitFor(() -> row(list(c.get()), "read me").startsWith("1|"));
		lee.read(lee.chat("text"));
		String mine = lee.say(room, "text", "and me");
		waitFor(() -> rows(list(c.get())).contains("and me|"));
		// Each poll sends a new count request, so the loop waits until the server has recorded
		// lee's read.
		waitFor(() -> lee.notRead(room, mine).equals(mine + ":0"));
		// The room screen is destroyed and built again so the next check reads what was stored
		// rather than what was on screen.
		c.pause().stop().destroy();
		final lo_chatting again = Robolectric.buildActivity(lo_chatting.class,
				new Intent().putExtra("roomid", room).putExtra("key", LEE)).setup().get();
		// Once the message is read the count column is gone and the row starts with the AM or PM
		// time.
		waitFor(() -> row(list(again), "read me").matches("[AP]M .*"));
	}

	@Test
	public void roomListShowsWhatCameWhileAwayAndEntersTheRoom() throws Exception {
		Peer lee = new Peer("lee", "Brian Lee");
		// lee opens the room and writes before kim signs in, so the message is waiting when kim
		// arrives.
		String room = lee.start("kim@im.example:Alice Kim");
		String date = lee.say(room, "text", "are you there");
		lee.await(NoteChatPacket.class, p -> p.GetReply().equals("response"));
		MainActivity main = signIn("kim", "kim1234");
		ActivityController<lo_record_message> c = Robolectric.buildActivity(lo_record_message.class);
		// The room list screen is given the record tab's activity as its parent before setup.
		shadowOf(c.get()).setParent(openTab(main, "record"));
		final ListView lv = (ListView) c.setup().get().findViewById(R.id.lo_record_message_listview);
		waitFor(() -> rows(lv).contains("are you there"));
		// The row holds the sender, the text, a date such as year.month.day. AM h:mm and an unread
		// count of 1.
		assertTrue(rows(lv), rows(lv).matches("Brian Lee\\|are you there\\|\\d{4}\\.\\d+\\.\\d+\\. [AP]M \\d+:\\d\\d\\|1\\|\\n"));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, lv.getAdapter().getItemId(0));
		ActivityController<lo_chatting> chat = started(c.get(), lo_chatting.class);
		assertEquals(room, chat.get().mRoomIndex);
		assertTrue(rows(list(chat.get())).contains("Brian Lee|are you there|"));
		// Opening the room reports the message as read, so lee's count for it falls to 0.
		waitFor(() -> lee.notRead(room, date).equals(date + ":0"));
		chat.pause();
		// Resuming the list reloads it; the row then has three fields, with no unread count.
		c.pause().resume();
		assertTrue(rows(lv), rows(lv).matches("Brian Lee\\|are you there\\|[^|]*\\|\\n"));
	}

	@Test
	public void leavingClosesTheRoomAndTellsTheOthers() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		lo_chatting chat = chatFromProfile(LEE).get();
		String room = chat.mRoomIndex;
		lo_chatroom_info info = info(chat);
		info.findViewById(R.id.lo_chatroom_info_bt_exit).performClick();
		// The exit button finishes the info screen, and its result makes the room screen finish
		// too.
		back(chat, lastStarted, info);
		assertTrue(chat.isFinishing());
		// After leaving, the room's name is "", because the room is gone from kim's store.
		assertEquals("", UCService.mChattingMgr.GetChattingRoomName(room));
		NoteChatPacket out = lee.chat("out");
		// The others receive an "out" message naming who left.
		assertEquals("Alice Kim left", out.GetContent());
		assertEquals(room, out.GetIndex());
	}

	@Test
	public void renamesTheRoomForBothSides() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		ActivityController<lo_chatting> c = chatFromProfile(LEE);
		String room = c.get().mRoomIndex;
		lo_chatroom_info info = info(c.get());
		info.findViewById(R.id.lo_chatroom_info_tv_roomname).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialog_editbox_et_message)).setText("Weekly");
		d.findViewById(R.id.dialog_editbox_bt_ok).performClick();
		// The new name is waited for in the local store, since it is set only after the dialog has
		// been handled.
		waitFor(() -> UCService.mChattingMgr.GetChattingRoomName(room).equals("Weekly"));
		assertEquals("Weekly", ((TextView) info.findViewById(R.id.lo_chatroom_info_tv_roomname)).getText().toString());
		assertEquals(room, lee.await(RoomAliasPacket.class, p -> "Weekly".equals(p.GetAlias())).GetRoomID());
		// A pause and resume reloads the room screen, whose title then shows the new name.
		c.pause().resume();
		assertEquals("Weekly", title(c.get()));
	}

	@Test
	public void invitesAMemberFoundBySearch() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee"), park = new Peer("park", "Chris Park");
		lo_chatting chat = chatFromProfile(LEE).get();
		lo_chatroom_info info = info(chat);
		Intent toInfo = lastStarted;
		info.findViewById(R.id.lo_chatroom_info_bt_add_member).performClick();
		Intent search = shadowOf(info).getNextStartedActivity();
		assertEquals(lo_search_member.class.getName(), search.getComponent().getClassName());
		// The search screen is started with the room's current members, which include lee.
		assertTrue(search.getStringExtra("members").contains(LEE));
		// The picked member comes back as "jid:name".
		shadowOf(info).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("members", PARK + ":Chris Park"));
		back(chat, toInfo, info);
		NoteChatPacket in = park.chat("invite");
		assertEquals(chat.mRoomIndex, in.GetIndex());
		// park's invite lists the room's earlier members, kim and lee.
		assertEquals("kim@im.example:Alice Kim;lee@im.example:Brian Lee", in.GetGroup());
		assertEquals("Alice Kim invited Chris Park", lee.chat("invite").GetContent());
		// The room is now found under the comma-joined jids of both other members.
		assertEquals(chat.mRoomIndex, UCService.mChattingMgr.GetRoomID(LEE + "," + PARK));
		park.say(chat.mRoomIndex, "text", "thanks");
		assertEquals("thanks", lee.chat("text").GetContent());
		waitFor(() -> rows(list(chat)).contains("Chris Park|thanks|"));
	}

	@Test
	public void groupRoomFromMyGroups() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee"), park = new Peer("park", "Chris Park");
		lo_mygroup groups = openTab(main, "mygroup");
		// The check menu item turns on the check boxes beside each person in the group list.
		shadowOf(groups).clickMenuItem(lo_mygroup.OPTIONMENU_CHECK);
		ExpandableListView ev = (ExpandableListView) groups.findViewById(R.id.mygroup_main_listview);
		ExpandableListAdapter a = ev.getExpandableListAdapter();
		int team = 0;
		while (!shown(a.getGroupView(team, false, null, ev)).startsWith("Team")) team++;
		for (int i = 0; i < a.getChildrenCount(team); i++) {
			View row = a.getChildView(team, i, false, null, ev);
			if (shown(row).matches(".*(Brian Lee|Chris Park).*")) row.findViewById(R.id.person_checkbox).performClick();
		}
		// The checked jids come back in list form, lee before park.
		assertEquals("[" + LEE + ", " + PARK + "]", UCService.mPGM.mygroup_GetCheckJIDList());
		groups.findViewById(R.id.lo_mygroup_bt_message).performClick();
		final lo_chatting chat = started(groups, lo_chatting.class).get();
		waitFor(() -> chat.mRoomIndex.length() > 0);
		// A room opened for several people is titled with their names joined by commas.
		assertEquals("Brian Lee,Chris Park", title(chat));
		send(chat, "hello all");
		// The group that lee receives lists the other two members, kim and park.
		assertEquals("kim@im.example:Alice Kim;park@im.example:Chris Park", lee.chat("text").GetGroup());
		assertEquals("hello all", park.chat("text").GetContent());
		// A leading 2 means two members have not yet read the message.
		waitFor(() -> row(list(chat), "hello all").startsWith("2|"));
		lee.say(chat.mRoomIndex, "text", "from lee");
		assertEquals("from lee", park.chat("text").GetContent());
		// lee sends an "out" message with empty content; kim's screen and park both get the line
		// "Brian Lee left".
		lee.say(chat.mRoomIndex, "out", "");
		waitFor(() -> rows(list(chat)).contains("Brian Lee left|"));
		assertEquals("Brian Lee left", park.chat("out").GetContent());
		// With lee gone, the room is found under park's jid alone.
		assertEquals(chat.mRoomIndex, UCService.mChattingMgr.GetRoomID(PARK));
	}

	/** Received dates keep their milliseconds: two messages within one second are both kept. */
	@Test
	public void keepsTwoMessagesOfTheSameSecond() throws Exception {
		signIn("kim", "kim1234");
		// The two pushed dates differ by 0.1 s within the same second, written as seconds with a
		// fractional part.
		for (String[] m : new String[][] { { "1700000000.100000", "first" }, { "1700000000.200000", "second" } })
			server.push("kim", "jabber:iq:notechat", "<iq type='set' id='t'><query xmlns='jabber:iq:notechat'><idx>r9</idx>"
					+ "<group>lee@im.example:Brian Lee</group><username>lee@im.example:Brian Lee</username><date>" + m[0]
					+ "</date><type>text</type><content>" + m[1] + "</content></query></iq>");
		final lo_chatting chat = Robolectric.buildActivity(lo_chatting.class,
				new Intent().putExtra("roomid", "r9").putExtra("key", LEE)).setup().get();
		waitFor(() -> rows(list(chat)).contains("second|"));
		assertTrue(rows(list(chat)).contains("first|"));
	}

	/** A room id with an apostrophe keeps its room, its messages and a name given to it. */
	@Test
	public void keepsARoomWhoseIdHoldsAQuote() throws Exception {
		signIn("kim", "kim1234");
		// The room id contains an apostrophe, and the test checks that it is kept through the
		// store, the screen and a rename.
		final String room = "Kim's room";
		server.push("kim", "jabber:iq:notechat", "<iq type='set' id='t'><query xmlns='jabber:iq:notechat'><idx>" + room
				+ "</idx><group>lee@im.example:Brian Lee</group><username>lee@im.example:Brian Lee</username>"
				+ "<date>1700000000.100000</date><type>text</type><content>hi</content></query></iq>");
		waitFor(() -> UCService.mChattingMgr.GetChattingRoomName(room).equals("Brian Lee"));
		final lo_chatting chat = Robolectric.buildActivity(lo_chatting.class,
				new Intent().putExtra("roomid", room).putExtra("key", LEE)).setup().get();
		waitFor(() -> rows(list(chat)).contains("hi|"));
		// The rename goes through the chatting manager directly and is read back under the same
		// quoted id.
		UCService.mChattingMgr.ChangChattingRoomName(room, "Kim's team");
		assertEquals("Kim's team", UCService.mChattingMgr.GetChattingRoomName(room));
	}

	/** The view the chat list shows for the row with the tagged panel visible. */
	static View panel(lo_chatting chat, String tag) {
		// Returns the first row view whose panel with the given tag is visible, or null if none
		// is.
		ListView lv = list(chat);
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (v.findViewWithTag(tag).getVisibility() == View.VISIBLE) return v;
		}
		return null;
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Encodes a 64 by 48 RGB image as JPEG in memory, giving real bytes to upload and compare.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", o);
		return o.toByteArray();
	}

	/** Posts a file in the app's upload form; returns its URL. */
	String upload(byte[] b, String name) throws Exception {
		// Posts a multipart form with boundary xx and a single file field named uploadfile, the
		// same form the app uses.
		HttpURLConnection c = (HttpURLConnection) new URL(storage.getFileUploadUrl()).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data;boundary=xx");
		OutputStream o = c.getOutputStream();
		o.write(("--xx\r\nContent-Disposition: form-data; name=\"uploadfile\";filename=\"" + name + "\"\r\n\r\n").getBytes());
		o.write(b);
		o.write("\r\n--xx--\r\n".getBytes());
		// The reply body has a fixed 16-character prefix; dropping it and trimming leaves the
		// file's URL.
		return new String(fetch(c.getInputStream())).substring(16).trim();
	}

	static byte[] fetch(InputStream in) throws Exception {
		// try-with-resources closes the stream once all its bytes have been read.
		try (InputStream i = in) {
			return i.readAllBytes();
		}
	}

	static byte[] fetch(String url) throws Exception {
		return fetch(new URL(url).openStream());
	}

	/** A camera shot through the "+" popup; returns the file written at the camera's output. */
	byte[] takePhoto(lo_chatting chat) throws Exception {
		// Registers the Media provider under the media authority, so the app's content queries to
		// that authority reach it.
		Robolectric.buildContentProvider(Media.class).create("media");
		chat.findViewById(R.id.lo_chatting_bt_about).performClick();
		chat.mDialog_Media_Popup.findViewById(R.id.chatting_media_popup_fromreal_picture).performClick();
		IntentForResult cam = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		byte[] b = jpeg();
		// Writes the JPEG to the path the app gave in EXTRA_OUTPUT, as a camera would.
		Files.write(new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), b);
		// An empty result intent is enough, because the app reads the file it chose itself.
		shadowOf(chat).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		return b;
	}

	@Test
	public void sendsAPicture() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		byte[] photo = takePhoto(chat);
		NoteChatPacket m = lee.chat("image");
		// The bytes fetched from the sent URL are the same as those of the photo.
		assertArrayEquals(photo, fetch(m.GetContent()));
		// Waits until the own picture row exists; the progress bar must be gone by then.
		waitFor(() -> panel(chat, "ll_me_image") != null);
		assertEquals(View.GONE, chat.findViewById(R.id.lo_chatting_progressbar).getVisibility());
		ImageView iv = (ImageView) panel(chat, "ll_me_image").findViewWithTag("ll_me_image_image");
		// The picture sent by kim is laid out 160 wide.
		assertEquals(160, iv.getLayoutParams().width);
		iv.performClick();
		assertEquals(m.GetContent(), started(chat, lo_image_viewer.class).get().mURL);
	}

	@Test
	public void saysSoWhenTheUploadFails() throws Exception {
		signIn("kim", "kim1234");
		// Points uploads at a path the test expects to fail.
		storage.setFileUploadUrl("http://127.0.0.1:" + server.httpPort() + "/upload/none");
		lo_chatting chat = chatFromProfile(LEE).get();
		takePhoto(chat);
		idle();
		assertEquals(View.GONE, chat.findViewById(R.id.lo_chatting_progressbar).getVisibility());
		assertEquals(chat.getString(R.string.tong_msg61), ShadowToast.getTextOfLatestToast());
		// A failed upload adds no picture row of its own.
		assertEquals(null, panel(chat, "ll_me_image"));
	}

	@Test
	public void showsAPictureOpensTheViewerAndSavesIt() throws Exception {
		// Marks external storage as mounted so the viewer's save has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		String url = "http://127.0.0.1:" + server.httpPort() + "/files/kim.png";
		lee.say(chat.mRoomIndex, "image", url);
		waitFor(() -> panel(chat, "ll_other_image") != null);
		ImageView iv = (ImageView) panel(chat, "ll_other_image").findViewWithTag("ll_other_image_image");
		// The received picture is fetched and decoded from the server's kim.png before the row
		// shows it.
		assertEquals(80, iv.getDrawable().getIntrinsicWidth());
		iv.performClick();
		lo_image_viewer viewer = started(chat, lo_image_viewer.class).get();
		assertEquals(url, viewer.mURL);
		// A touch released on the web view opens the viewer's popup, which offers save.
		viewer.findViewById(R.id.lo_image_viewer_webview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.imageviewer_popup_save).performClick();
		waitFor(() -> viewer.getString(R.string.tong_msg63).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(viewer.mSaveFilePath).length() > 0);
	}

	/** A picture that can't be fetched shows none, not the picture its reused row showed before. */
	@Test
	public void aPictureThatCannotBeFetchedShowsNoOtherPicture() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		String url = "http://127.0.0.1:" + server.httpPort() + "/files/kim.png", gone = url.replace("kim.png", "gone.png");
		// t is a minute ahead of the current time.
		long t = System.currentTimeMillis() + 60000;
		// Writes two picture rows of kim's straight into the store: one URL that can be fetched
		// and one that cannot.
		UCService.mChattingMgr.InsertChattingData(chat.mRoomIndex, chat.mMyJID, "me", t, 1, "1", "me", "image", url);
		UCService.mChattingMgr.InsertChattingData(chat.mRoomIndex, chat.mMyJID, "me", t + 1, 1, "1", "me", "image", gone);
		lee.say(chat.mRoomIndex, "image", url);
		lee.say(chat.mRoomIndex, "image", gone);
		final ListView lv = list(chat);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 5);
		StringBuilder b = new StringBuilder();
		View v = null;
		for (int i = 0; i < 5; i++) {
			// Each row is given the previous row's view as convertView, so a picture left over in
			// the reused view would show up here.
			v = lv.getAdapter().getView(i, v, lv);
			for (String tag : new String[] { "ll_other_image", "ll_me_image" }) {
				if (v.findViewWithTag(tag).getVisibility() == View.VISIBLE)
					b.append(((ImageView) v.findViewWithTag(tag + "_image")).getDrawable() != null).append(',');
			}
		}
		// Fetchable pictures have a drawable and missing ones have none, for lee's rows and kim's
		// rows alike.
		assertEquals("true,false,true,false,", b.toString());
	}

	/** The media provider: scans a file given to the camera, and gives a picked video's path. */
	public static class Media extends ContentProvider {
		/**
		 * Set by the test before the app queries, and returned for every query.
		 */
		static String path;

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// Returns the given path as a file Uri under EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() { return true; }

		/**
		 * Answers every Uri with one row whose DATA column holds path.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		/**
		 * Every Uri is reported as video/mp4.
		 */
		public String getType(Uri u) { return "video/mp4"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void sendsAVideoAndOpensItInAPlayer() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		File clip = new File(chat.getCacheDir(), "clip.mp4");
		// The clip is 3000 zero bytes, enough to compare lengths after the upload.
		Files.write(clip.toPath(), new byte[3000]);
		Media.path = clip.getPath();
		Robolectric.buildContentProvider(Media.class).create("media");
		chat.findViewById(R.id.lo_chatting_bt_about).performClick();
		chat.mDialog_Media_Popup.findViewById(R.id.chatting_media_popup_from_video).performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals("video/*", pick.intent.getType());
		// The picked Uri is answered by the Media provider, which gives the clip's path whatever
		// the id.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
		NoteChatPacket m = lee.chat("video");
		// The uploaded file has the same 3000-byte length as the clip.
		assertEquals(3000, fetch(m.GetContent()).length);
		waitFor(() -> panel(chat, "ll_me_video") != null);
		panel(chat, "ll_me_video").findViewWithTag("ll_me_video_video").performClick();
		Intent play = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(m.GetContent(), play.getDataString());
		assertEquals("video/*", play.getType());
	}

	@Test
	public void recordsAndSendsAVoiceMessage() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		chat.findViewById(R.id.lo_chatting_bt_about).performClick();
		chat.mDialog_Media_Popup.findViewById(R.id.chatting_media_popup_voice).performClick();
		lo_chatting.CustomizeDialog_VoiceRecorder d = chat.mDialog_Voice_Recorder;
		assertTrue(d.isShowing());
		d.findViewById(R.id.dialog_voice_record_bt_rec).performClick();
		// The recorder is kept before cancelling, so its state can be checked after it is
		// released.
		MediaRecorder mic = d.mAudioRecorder.mRecorder;
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
		d.findViewById(R.id.dialog_voice_record_bt_cancel).performClick(); // cancel while recording lets go of the microphone
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
		chat.mDialog_Media_Popup.findViewById(R.id.chatting_media_popup_voice).performClick();
		d.findViewById(R.id.dialog_voice_record_bt_rec).performClick();
		// A second click on the record button stops recording and shows the send button.
		d.findViewById(R.id.dialog_voice_record_bt_rec).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.dialog_voice_record_bt_send).getVisibility());
		byte[] voice = "#!AMR\n....".getBytes();
		// The written bytes are the file's whole content, so the uploaded copy can be compared
		// byte for byte.
		Files.write(new File(d.mAudioRecorder.path).toPath(), voice); // the shadowed recorder writes nothing
		d.findViewById(R.id.dialog_voice_record_bt_send).performClick();
		assertTrue(!d.isShowing());
		NoteChatPacket m = lee.chat("Record");
		assertArrayEquals(voice, fetch(m.GetContent()));
		// The voice message's URL ends in .3gp.
		assertTrue(m.GetContent().endsWith(".3gp"));
		waitFor(() -> panel(chat, "ll_me_record") != null);
	}

	@Test
	public void playsAVoiceMessage() throws Exception {
		signIn("kim", "kim1234");
		Peer lee = new Peer("lee", "Brian Lee");
		final lo_chatting chat = chatFromProfile(LEE).get();
		// Uploads the voice file directly, so lee can send a URL the server can serve.
		String url = upload("#!AMR\n....".getBytes(), "aaa.3gp");
		// ShadowMediaPlayer needs info for each data source; this gives a duration of 4000 ms with
		// no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
		lee.say(chat.mRoomIndex, "Record", url);
		waitFor(() -> panel(chat, "ll_other_record") != null);
		ListView lv = list(chat);
		// lee's voice message is the last row of the list.
		int pos = lv.getAdapter().getCount() - 1;
		View row = panel(chat, "ll_other_record");
		lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
		assertTrue(chat.mMediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, row.findViewWithTag("playtime").getVisibility());
		// While playing, the row's icon is the stop drawable and its play time is shown.
		assertEquals(R.drawable.chat_voice_stop, shadowOf(((ImageView) row.findViewWithTag("icon")).getDrawable()).getCreatedFromResId());
		// A second click on the same row stops playback and hides the play time again.
		lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
		assertTrue(!chat.mMediaPlayer.isPlaying());
		assertEquals(View.GONE, row.findViewWithTag("playtime").getVisibility());
	}
}
