/*
 * Drives the dialer tab under Robolectric after a sign-in. Each test types digits, picks numbers
 * from a fake contacts provider or from the call log screen, then checks the field's text and any
 * call intent or call screen a button starts. The static ContactsProvider serves two cursors that
 * pickContact fills just before it fakes the picker's result, so every pick sets up its own rows.
 * The helpers number and clear read and reset the dial field that the tests check between steps.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.linphone.FarEnd;
import org.linphone.VideoCallActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dialer tab (lo_phonebook) and the call log it picks numbers from (lo_calllog). */
public class DialerTest extends VoipTestCase {
	static String number(lo_phonebook p) {
		// Any hyphens the display puts into the number are removed, so assertions compare bare
		// digits.
		return text(p, R.id.lo_phonebook_tv_dial).replace("-", "");
	}

	static void clear(lo_phonebook p) {
		// A long click on the back key empties the whole field; a short click deletes one digit,
		// as keypadUnderTheCompanyName shows.
		p.findViewById(R.id.lo_phonebook_bt_back).performLongClick();
	}

	/** The system's contacts: one contact (content://com.android.contacts/contacts/7) and its phone numbers. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * The cursors are static because Robolectric creates the provider instance, not the test;
		 * pickContact replaces both before each pick.
		 */
		static MatrixCursor contact, phones;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String sel, String[] args, String order) {
			// A URI whose path starts with /contacts gets the contact row with _id and
			// has_phone_number, and every other URI gets the phone-number rows. Selection and
			// arguments are ignored, so each query sees all rows.
			return u.getPath().startsWith("/contacts") ? contact : phones;
		}
		/**
		 * The write operations do nothing and return null or 0; the dialer only reads from this
		 * provider.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public String getType(Uri u) { return null; }
	}

	/** Picks the contact in the system's contact picker. */
	static void pickContact(lo_phonebook p, String hasPhone, String... numbers) {
		// Id 7 matches the _id of the single contact row below, so the returned URI points at the
		// row the provider serves.
		Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
		ContactsProvider.contact = new MatrixCursor(new String[] { "_id", "has_phone_number" });
		ContactsProvider.contact.addRow(new Object[] { "7", hasPhone });
		ContactsProvider.phones = new MatrixCursor(new String[] { "data1" });
		for (String n : numbers) ContactsProvider.phones.addRow(new Object[] { n });
		// Clicking search has to start the picker for a result; that intent is taken off the queue
		// and checked to be ACTION_PICK before a result is faked for it.
		click(p, R.id.lo_phonebook_search);
		Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The result goes back on the same intent the tab started, and idling lets the tab's
		// queries and its popup or toast appear before the caller asserts.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		idle();
	}

	@Test
	public void keypadUnderTheCompanyName() throws Exception {
		lo_phonebook p = openTab(signIn("kim", "kim1234"), "phonebook");
		// With the default company settings the freezone button is gone;
		// cellularAndFreezoneButtons sets fmsUse to Y before it uses that button.
		assertEquals(UCService.mCompanyName, text(p, R.id.lo_phonebook_title));
		assertEquals(View.GONE, p.findViewById(R.id.lo_phonebook_bt_freezone).getVisibility());
		dial(p, "0230001003");
		assertEquals("0230001003", number(p));
		// One short back click drops only the last digit, so 0230001003 becomes 023000100.
		click(p, R.id.lo_phonebook_bt_back);
		assertEquals("023000100", number(p));
		clear(p);
		assertEquals("", number(p));
	}

	@Test
	public void numberFromContactsOrTheCallLog() throws Exception {
		// The provider is registered under the contacts authority before the tab opens, so the
		// tab's contact queries reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		lo_phonebook p = openTab(signIn("kim", "kim1234"), "phonebook");
		// Two numbers make the tab ask which one in a popup list tagged lv_popup; clicking row 0
		// picks 801011110003.
		pickContact(p, "1", "801011110003", "0230001003");
		ListView lv = (ListView) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewWithTag("lv_popup");
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		assertEquals("01011110003", number(p));	// the FMS access code 8 is taken off
		// has_phone_number 0 with no phone rows ends in a toast and no popup.
		pickContact(p, "0");
		assertEquals("This contact has no phone number.", toast());

		// Each row holds a number, a call type and a cached name; types 1, 2 and 3 are CallLog's
		// incoming, outgoing and missed values.
		String[][] rows = { { "1002", "2", "Brian Lee" }, { "1003", "1", "Chris Park" }, { "0230001005", "3", "" } };
		for (int i = 0; i < rows.length; i++) {
			ContentValues v = new ContentValues();
			v.put(CallLog.Calls.NUMBER, rows[i][0]);
			v.put(CallLog.Calls.TYPE, Integer.parseInt(rows[i][1]));
			v.put(CallLog.Calls.CACHED_NAME, rows[i][2]);
			// Dates 3000, 2999 and 2998 give each row a distinct, descending time.
			v.put(CallLog.Calls.DATE, 3000 - i);
			app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
		}
		click(p, R.id.lo_phonebook_calllog);
		ShadowActivity.IntentForResult open = shadowOf(p).getNextStartedActivityForResult();
		// The log screen is built from the intent the tab started, so its result can be handed
		// back to the tab below.
		lo_calllog log = Robolectric.buildActivity(lo_calllog.class, open.intent).setup().get();
		ListView list = (ListView) log.findViewById(R.id.lo_calllog_mainlistview);
		assertEquals(3, list.getAdapter().getCount());
		// The received filter leaves 2 of the 3 rows, the incoming and the missed call, and the
		// sent filter leaves only the outgoing call to 1002.
		click(log, R.id.lo_calllog_rb_recv);
		assertEquals(2, list.getAdapter().getCount());
		click(log, R.id.lo_calllog_rb_send);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Brian Lee", ((TextView) row.findViewWithTag("name")).getText().toString());
		list.performItemClick(row, 0, 0);
		// The finished log's result code and intent are passed to the tab by hand; the tab then
		// fills in the picked number, 1002.
		shadowOf(p).receiveResult(open.intent, shadowOf(log).getResultCode(), shadowOf(log).getResultIntent());
		assertEquals("1002", number(p));
	}

	@Test
	public void cellularAndFreezoneButtons() throws Exception {
		// fmsUse Y on the company record makes the freezone button usable for this sign-in.
		server.company().put("fmsUse", "Y");
		lo_phonebook p = openTab(signIn("kim", "kim1234"), "phonebook");
		dial(p, "0230001003");
		click(p, R.id.lo_phonebook_bt_freezone);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// Freezone dialling sends ACTION_CALL with a fixed number, a comma pause, the typed number
		// and a closing #, and then empties the field.
		assertEquals("15440044,0230001003#", call.getData().getSchemeSpecificPart());	// the "#" is no fragment
		assertEquals("", number(p));
		dial(p, "0230001003");
		click(p, R.id.lo_phonebook_bt_3g);
		// The cellular button calls the typed number itself, compared without hyphens, and also
		// empties the field.
		assertEquals("0230001003", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart().replace("-", ""));
		assertEquals("", number(p));
		dial(p, "*31#");
		click(p, R.id.lo_phonebook_bt_3g);
		assertEquals("*31#", shadowOf(app).getNextStartedActivity().getData().getSchemeSpecificPart());	// a typed "#" too
	}

	@Test
	public void wifiCallWarnings() throws Exception {
		// Three refusals are checked in turn: the SIP line is not yet registered, the own
		// extension 1001 is dialled, and the server is gone.
		MainActivity main = signIn("kim", "kim1234");
		lo_phonebook p = openTab(main, "phonebook");
		dial(p, "1002");
		click(p, R.id.lo_phonebook_bt_wifi);
		assertEquals("VoIP is not registered.", toast());
		runServices();	// the SIP line registers
		clear(p);
		dial(p, "1001");
		click(p, R.id.lo_phonebook_bt_wifi);
		assertEquals("You cannot call your own number.", toast());
		server.stop();
		// After the server stops, the test waits until sign-in is idle and a connection object is
		// still set, so the refusal comes from the failed call attempt itself.
		waitFor(() -> main.mStep == MainActivity.STEP_NONE && UCService.mConnection != null);
		// Counting toasts before the click proves it shows exactly one toast, and no activity is
		// started.
		int toasts = ShadowToast.shownToastCount();
		dial(p, "1002");
		click(p, R.id.lo_phonebook_bt_wifi);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("Could not connect. Check the network.", toast());
		assertEquals(null, shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void videoCallFromTheCallTypeChoice() throws Exception {
		// videoCall Y makes the Wi-Fi button ask for a call type; item 1 in that dialog opens the
		// call as a video call.
		server.company().put("videoCall", "Y");
		send(other("lee"), CallTest.regi("1002", "ON"));
		lo_phonebook p = dialer(signIn("kim", "kim1234"));
		dial(p, "1002");
		click(p, R.id.lo_phonebook_bt_wifi);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call type", shadowOf(d).getTitle());
		shadowOf(d).clickOnItem(1);
		lo_incall s = next(lo_incall.class);
		assertTrue(s.mVideoCall);
		// Once FarEnd answers, it must have dialled the bare extension, and after later(2) the
		// call screen starts VideoCallActivity for a result.
		waitFor(() -> FarEnd.answer());
		assertEquals("1002", FarEnd.lastDialled());	// an extension, dialled without the access code
		later(2);
		assertEquals(VideoCallActivity.class.getName(), shadowOf(s).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
