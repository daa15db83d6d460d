/*
 * Drives push handling end to end: c2dm broadcasts a registration or receive intent to the app and
 * runs the looper, then each test reads back what resulted, such as the stored registration id,
 * the server's record, the latest toast, the notification with id 0, or the dialog activity the
 * receiver started. viewFromDialog expects the next started activity to be C2dm_Dialog, so it must
 * follow a push that opened that dialog; it builds the dialog, presses its view button and returns
 * the MainActivity intent that button started. The memo test sends through the server connection
 * rather than a broadcast and waits for UCService to show its toast.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** C2DM: the registration id handed to the server, pushed messages and calls; UCService's memo toast. */
public class PushTest extends AppTestCase {
	/**
	 * A push whose text the receiver handles as an incoming call: the call test shows that it
	 * yields the ring sound and the fmc_incall dialog rather than the plain message path.
	 */
	static final String CALL = "Brian Lee 님으로부터 전화가 왔습니다";

	/** Delivers a C2DM intent as Google's service would. */
	void c2dm(String action, String key, String value) {
		// Only one extra is set, which is all each test needs; idle() runs so that the receiver's
		// work has finished before the caller looks at toasts, notifications or started
		// activities.
		app.sendBroadcast(new Intent(action).putExtra(key, value));
		idle();
	}

	Notification notification() {
		// Returns null when nothing is posted under id 0, which the in-front case asserts.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	static String tag(Toast t, String tag) {
		// The toast must carry a custom view with a TextView under the given tag ("message" or
		// "name"); a missing tag fails here with a NullPointerException.
		return ((TextView) t.getView().findViewWithTag(tag)).getText().toString();
	}

	/** The lock-screen dialog the receiver started: its message, then "view" pressed; returns what that opened. */
	Intent viewFromDialog(String type, String msg) {
		// getNextStartedActivity consumes the queue entry, so a second call would not see this
		// dialog intent again.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(C2dm_Dialog.class.getName(), i.getComponent().getClassName());
		assertEquals(type, i.getStringExtra("type"));
		// setup() runs create, start and resume, so the activity's dialog is showing and
		// getLatestDialog returns it.
		C2dm_Dialog a = Robolectric.buildActivity(C2dm_Dialog.class, i).setup().get();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(msg, ((TextView) d.findViewById(R.id.dialog_lock_c2dm_tv_message)).getText().toString());
		d.findViewById(R.id.dialog_lock_c2dm_bt_view).performClick();
		assertTrue(a.isFinishing());
		// The MainActivity intent is taken from the dialog activity's own start queue, not the
		// application's.
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		return main;
	}

	@Test
	public void registrationIdGoesToServer() throws Exception {
		// The Robolectric line number has the +82 prefix; the server later receives
		// "010-1111-0001", so the prefix is replaced by a leading 0.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+8210-1111-0001");
		signIn("kim", "kim1234");
		// An error reply leaves the stored id empty.
		c2dm("com.google.android.c2dm.intent.REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals("", storage.getC2dmAuth());
		c2dm("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "APA91-kim-device");
		// The id reaches the server asynchronously, so the test polls instead of asserting at
		// once.
		waitFor(() -> "APA91-kim-device".equals(server.state("kim").regId));
		assertEquals("APA91-kim-device", storage.getC2dmAuth());
		assertEquals("010-1111-0001", server.state("kim").pushPhone);	// the line number, though ID sign-in asked for none
	}

	@Test
	public void pushedMessageShowsToastAndNotification() throws Exception {
		c2dm("com.google.android.c2dm.intent.RECEIVE", "msg", "Brian Lee sent you a memo.");
		assertEquals("Brian Lee sent you a memo.", tag(ShadowToast.getLatestToast(), "message"));
		Notification n = notification();
		assertEquals("Brian Lee sent you a memo.", shadowOf(n).getContentText());
		// The notification's intent carries withpush=true; SignInTest shows that this extra makes
		// MainActivity open the record tab.
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("withpush", false));
	}

	@Test
	public void pushedMessageOverLockScreenOrWhileAppInFront() throws Exception {
		// Restricted input mode makes KeyguardManager report a locked screen, so the receiver
		// opens the dialog and shows no toast.
		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		c2dm("com.google.android.c2dm.intent.RECEIVE", "msg", "Memo from Dana Choi");
		assertNull(ShadowToast.getLatestToast());
		assertTrue(viewFromDialog("message", "Memo from Dana Choi").getBooleanExtra("withpush", false));

		shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(false);
		// The activity status true marks the app as in front; cancelAll clears the first push's
		// notification, so the null check below concerns only the second push.
		storage.setActivityStatus(true);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		c2dm("com.google.android.c2dm.intent.RECEIVE", "msg", "Another memo");
		assertNull(ShadowToast.getLatestToast());
		assertNull(notification());
	}

	@Test
	public void pushedCallShowsDialogThatOpensMain() throws Exception {
		c2dm("com.google.android.c2dm.intent.RECEIVE", "msg", CALL);
		Notification n = notification();
		// The call notification plays the app's raw ringsound resource, addressed by package name
		// and resource id.
		assertEquals("android.resource://com.sydedex.smartie.im/" + R.raw.ringsound, n.sound.toString());
		// The default of true means this passes only if the extra is present and false.
		assertFalse(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("withpush", true));
		Intent main = viewFromDialog("fmc_incall", CALL);
		assertFalse(main.getBooleanExtra("withpush", true));
		// Masking with the three flags ignores any other flags set, while equality still needs all
		// three.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP,
				main.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Test
	public void memoWhileInBackgroundShowsToast() throws Exception {
		signIn("kim", "kim1234");
		// The sign-in's two announcements are toasted too; waiting for them and then resetting
		// means getLatestToast below can only be the memo's toast.
		waitFor(() -> "2".equals(UCService.mNewAnnouncementCount));	// the sign-in's announcements, toasted too
		ShadowToast.reset();
		// The service is marked as not running in front, which is the background case this memo
		// toast needs.
		UCService.mbRunning = false;
		server.push("kim", "jabber:iq:noteform", "<iq type='set' id='memo_1'><query xmlns='jabber:iq:noteform'><subject>Lunch</subject>"
				+ "<jid>lee@im.example</jid><name>Brian Lee</name><Notice>N</Notice><attribute></attribute>"
				+ "<content>At noon</content><date>1700000100</date></query></iq>");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		Toast t = ShadowToast.getLatestToast();
		// The toast's message is the sender's name followed by tong_msg74, and its name tag holds
		// the stored company name.
		assertEquals("Brian Lee" + app.getString(R.string.tong_msg74), tag(t, "message"));
		assertEquals(storage.getCompanyName(), tag(t, "name"));
	}
}
