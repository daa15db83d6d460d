/*
 * Tests the settings tab and the screens it opens. setupTab signs in an account whose password is
 * the account name plus "1234", opens the "setup" tab and keeps the MainActivity in main for tests
 * that later check its step. tap finds a preference's row by identity in the list adapter and
 * clicks it, failing if no row is that preference. Lock-code dialogs are driven one digit button
 * at a time through DIGITS, and the assertions read the dialog's title and message; other tests
 * check the version badge against the server's appVersion, the broadcasts sent, the services
 * stopped, and the sign-up WebView.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab (lo_setup), the version screen and the sign-up page. */
public class SetupTest extends AppTestCase {
	/**
	 * Index i holds the button for digit i, so keys maps a character c to DIGITS[c - '0']; only
	 * '0' to '9' are valid.
	 */
	static final int[] DIGITS = { R.id.dialog_set_password_bt0, R.id.dialog_set_password_bt1, R.id.dialog_set_password_bt2,
			R.id.dialog_set_password_bt3, R.id.dialog_set_password_bt4, R.id.dialog_set_password_bt5, R.id.dialog_set_password_bt6,
			R.id.dialog_set_password_bt7, R.id.dialog_set_password_bt8, R.id.dialog_set_password_bt9 };

	/** The MainActivity that setupTab signed in. */
	MainActivity main;

	lo_setup setupTab(String account) throws Exception {
		main = signIn(account, account + "1234");
		lo_setup s = openTab(main, "setup");
		idle();
		return s;
	}

	/** Taps the preference's row in the settings list. */
	static void tap(lo_setup s, String key) {
		ListView lv = s.getListView();
		Preference p = s.findPreference(key);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are compared by reference with the Preference found by key, so the adapter must
			// hold those same objects.
			if (lv.getAdapter().getItem(i) == p) {
				// The view is passed as null; the position and the id are both i.
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	String str(int id) {
		return app.getString(id);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void keys(Dialog d, String code) {
		// For example, "1234" clicks bt1, bt2, bt3 and bt4 in that order; a non-digit would index
		// outside DIGITS.
		for (char c : code.toCharArray()) d.findViewById(DIGITS[c - '0']).performClick();
	}

	String lastBroadcast() {
		List<Intent> b = shadowOf(app).getBroadcastIntents();
		// Only the latest broadcast's action is returned; with none sent, get(-1) throws.
		return b.get(b.size() - 1).getAction();
	}

	boolean badge(lo_setup s) {
		Preference v = s.findPreference("version");
		// The badge is the version row's icon; the row view is built fresh, and the check is
		// whether that icon is visible.
		return v.getView(null, s.getListView()).findViewById(R.id.icon).getVisibility() == View.VISIBLE;
	}

	@Test
	public void versionShowsBadgeWhenServerVersionDiffers() throws Exception {
		// The server reports 2.8 while the app is 2.7, which is why the badge shows.
		server.company().put("appVersion", "2.8");
		lo_setup s = setupTab("kim");
		assertEquals("2.7", s.findPreference("version").getSummary());
		assertTrue(badge(s));
	}

	@Test
	public void versionScreenUpdateOpensAppUrlAndCloses() throws Exception {
		server.company().put("appVersion", "2.8");
		lo_setup s = setupTab("kim");
		tap(s, "version");
		Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
		lo_versioninfo v = Robolectric.buildActivity(lo_versioninfo.class, i).setup().get();
		assertEquals(str(R.string.tong_msg32) + "2.7", ((TextView) v.findViewById(R.id.lo_versioninfo_tv_nowversion)).getText().toString());
		assertEquals(str(R.string.tong_msg33) + "2.8", ((TextView) v.findViewById(R.id.lo_versioninfo_tv_newversion)).getText().toString());
		v.findViewById(R.id.lo_versioninfo_bt_update).performClick();
		assertTrue(v.isFinishing());
		ShadowActivity sv = shadowOf(v);
		// Hands the version screen's result back to the settings tab, as returning to it would;
		// the tab then opens the app URL, broadcasts the stop action and finishes.
		shadowOf(s).receiveResult(i, sv.getResultCode(), sv.getResultIntent());
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://provision.example/app/smartie.apk", view.getDataString());
		assertEquals("action_tongyang_msg_stop", lastBroadcast());
		assertTrue(s.isFinishing());
	}

	@Test
	public void sameVersionShowsNoBadgeNorUpdateButton() throws Exception {
		lo_setup s = setupTab("kim");
		assertFalse(badge(s));
		tap(s, "version");
		lo_versioninfo v = Robolectric.buildActivity(lo_versioninfo.class, shadowOf(s).getNextStartedActivityForResult().intent).setup().get();
		assertEquals(View.GONE, v.findViewById(R.id.lo_versioninfo_bt_update).getVisibility());
	}

	@Test
	public void profileOpensOwnDetail() throws Exception {
		lo_setup s = setupTab("kim");
		assertEquals("Alice Kim/Sales", s.findPreference("profile").getSummary());
		tap(s, "profile");
		Intent i = shadowOf(s).getNextStartedActivity();
		assertEquals(lo_person_detail.class.getName(), i.getComponent().getClassName());
		assertEquals("kim@im.example", i.getStringExtra("jid"));
	}

	@Test
	public void lockCodeSetThenChanged() throws Exception {
		lo_setup s = setupTab("kim");
		tap(s, "setpassword");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.tong_msg14), text(d, R.id.dialog_setpassword_tv_message));
		// The first entry asks for confirmation with tong_msg18; the same four digits again store
		// the code and close the dialog.
		keys(d, "1234");
		assertEquals(str(R.string.tong_msg18), text(d, R.id.dialog_setpassword_tv_message));
		keys(d, "1234");
		assertEquals("1234", storage.getLocalPassword());
		assertFalse(d.isShowing());

		// With a code stored, the dialog first asks for the current one (tong_msg13), then the new
		// one (tong_msg14); "56785678" is the new code and its confirmation, eight clicks in all.
		tap(s, "setpassword");
		assertTrue(d.isShowing());
		assertEquals(str(R.string.tong_msg13), text(d, R.id.dialog_setpassword_tv_message));
		keys(d, "1234");
		assertEquals(str(R.string.tong_msg14), text(d, R.id.dialog_setpassword_tv_message));
		keys(d, "56785678");
		assertEquals("5678", storage.getLocalPassword());
	}

	@Test
	public void lockCodeMismatchWrongCodeAndCancelledEntry() throws Exception {
		lo_setup s = setupTab("kim");
		storage.setLocalPassword("1234");
		tap(s, "setpassword");
		Dialog d = ShadowDialog.getLatestDialog();
		keys(d, "9999");	// wrong current code: asked again
		assertEquals(str(R.string.tong_msg13), text(d, R.id.dialog_setpassword_tv_message));
		// The current code 1234 is accepted and 5678 is entered as new, but the confirmation 5679
		// differs, so the title becomes tong_msg1 and the message joins tong_msg19 and tong_msg2
		// with "\r\n".
		keys(d, "1234" + "5678" + "5679");
		assertEquals(str(R.string.tong_msg1), text(d, R.id.dialog_setpassword_tv_title));
		assertEquals(str(R.string.tong_msg19) + "\r\n" + str(R.string.tong_msg2), text(d, R.id.dialog_setpassword_tv_message));
		// A partial entry followed by cancel leaves the stored code as it was.
		keys(d, "12");
		d.findViewById(R.id.dialog_set_password_bt_cancel).performClick();
		assertEquals("1234", storage.getLocalPassword());

		tap(s, "setpassword");	// starts over at the current code
		// The same dialog object is shown again, starting at the current code under title
		// tong_msg9.
		assertEquals(str(R.string.tong_msg9), text(d, R.id.dialog_setpassword_tv_title));
		keys(d, "1234" + "4321" + "4321");
		assertEquals("4321", storage.getLocalPassword());
	}

	@Test
	public void autoRecallAndItsDelay() throws Exception {
		lo_setup s = setupTab("kim");
		Preference delay = s.findPreference("autorestart_delay_time");
		// The delay stays disabled while auto recall is off, and tapping it then opens no dialog.
		assertFalse(delay.isEnabled());
		tap(s, "autorestart_delay_time");	// off: no dialog
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(s, "autorecall");
		assertTrue(storage.getAutoRecall());
		assertTrue(((CheckBoxPreference) s.findPreference("autorecall")).isChecked());
		tap(s, "autorestart_delay_time");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// List item 3 stores a delay of 30, and the summary shows that value with its unit string.
		shadowOf(d).clickOnItem(3);
		assertEquals(30, storage.getAutoRecallDelay());
		assertEquals("30초", delay.getSummary());
		assertFalse(d.isShowing());
	}

	/** A stored lock code is asked for at the start: a wrong one is refused, the right one signs in to the tabs. */
	@Test
	public void lockCodeLocksTheApp() throws Exception {
		storage.setLocalPassword("1209");
		storage.setAccount("kim");
		storage.setPassword("kim1234");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With a lock code stored, MainActivity asks for it before signing in the stored account.
		Dialog d = ShadowDialog.getLatestDialog();
		keys(d, "1234");
		assertEquals(str(R.string.tong_msg16), text(d, R.id.dialog_setpassword_tv_message));
		assertTrue(d.isShowing());
		// After a wrong code, running the looper starts no sign-in: mStep stays STEP_NONE.
		idle();
		assertEquals(MainActivity.STEP_NONE, main.mStep);
		keys(d, "1209");
		assertFalse(d.isShowing());
		waitFor(() -> main.mStep == MainActivity.STEP_DONE);
		assertNotNull(shadowOf(main.getTabHost()).getSpecByTag("setup"));
	}

	/** Off stops messaging (the account goes offline), on signs in again with the stored account. */
	@Test
	public void autoRestartStopsAndStartsMessaging() throws Exception {
		lo_setup s = setupTab("kim");
		CheckBoxPreference box = (CheckBoxPreference) s.findPreference("autorestart");
		// Auto restart is on after sign-in; the first tap turns it off.
		assertTrue(box.isChecked());
		tap(s, "autorestart");
		assertFalse(storage.getAutoRestart());
		assertFalse(box.isChecked());
		// Turning it off broadcasts the stop action and the server then sees kim offline.
		assertEquals("action_tongyang_msg_stop", lastBroadcast());
		waitFor(() -> !server.online("kim"));
		tap(s, "autorestart");
		assertTrue(storage.getAutoRestart());
		waitFor(() -> main.mStep == MainActivity.STEP_DONE && server.online("kim"));
	}

	@Test
	public void saveWithoutVoipChangesNothing() throws Exception {
		MainActivity main = startMain();
		// jung has no SIP account (see SignInTest), so saving with FMCENABLE toggled shows
		// tong_msg50 and leaves UseFMC stored as true.
		enterId("jung", "jung1234");
		waitFor(() -> main.mStep == MainActivity.STEP_DONE);
		lo_setup s = openTab(main, "setup");
		idle();
		tap(s, "FMCENABLE");
		s.findViewById(R.id.lo_setup_button_save).performClick();
		assertEquals(str(R.string.tong_msg50), ShadowToast.getTextOfLatestToast());
		assertTrue(storage.getUseFMC());
	}

	@Test
	public void exitStopsMessagingAndVoip() throws Exception {
		lo_setup s = setupTab("kim");
		s.findViewById(R.id.lo_setup_button_exit).performClick();
		assertEquals("action_tongyang_msg_stop", lastBroadcast());
		// Stopped services come out in order: LinphoneService at once, UCService only after the
		// connection has closed.
		assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(s.isFinishing());
		waitFor(() -> !server.online("kim"));
		assertEquals(UCService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// The closed connection is reported, and the retry delay passes: no sign-in by itself.
		main.messageHandler(Message.obtain(null, UCService.MSG_SERVER_DISCONNECT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.RECONNECT_DELAY));
		assertNull(UCService.mConnection);
		assertFalse(server.online("kim"));
	}

	@Test
	public void signUpPageOfProvisioningHostClosesByItsLink() throws Exception {
		MainActivity main = startMain();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_certi_pwd_bt_create_account).performClick();
		lo_create_account a = Robolectric.buildActivity(lo_create_account.class, shadowOf(main).getNextStartedActivity()).setup().get();
		WebView wv = (WebView) a.findViewById(R.id.lo_create_account_webview);
		// The WebView is pointed at the https sign-up page on the provisioning host.
		assertEquals("https://provision.example/member/join_en.html", shadowOf(wv).getLastLoadedUrl());

		// The page as the provisioning host (the stand-in's HTTP side) serves it.
		URL url = new URL("http://provision.example:" + server.httpPort() + "/member/join_en.html");
		String page;
		try (InputStream in = url.openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(page.contains("Join Example Corp"));
		// Takes the href of the page's Close link, so the test uses whatever URL the page itself
		// gives.
		Matcher close = Pattern.compile("<a href=\"([^\"]+)\">Close</a>").matcher(page);
		assertTrue(close.find());

		WebViewClient client = shadowOf(wv).getWebViewClient();
		// An ordinary link loads in the WebView and keeps the activity open; only the close link
		// finishes it.
		client.shouldOverrideUrlLoading(wv, "http://provision.example/member/terms.html");
		assertEquals("http://provision.example/member/terms.html", shadowOf(wv).getLastLoadedUrl());
		assertFalse(a.isFinishing());
		client.shouldOverrideUrlLoading(wv, close.group(1));
		assertTrue(a.isFinishing());
	}
}
