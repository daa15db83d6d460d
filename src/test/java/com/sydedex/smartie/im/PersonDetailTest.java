/*
 * Tests the profile card, lo_person_detail. Each test starts with the company's "fmsUse" value set
 * on the server and the account signed in. open() builds a card for an account with the install
 * flag the lists pass. click() presses views in order and returns the next started activity, so a
 * field row and then an action button can be pressed in one call. Tests cover the shown fields,
 * chat, memo, mail and call intents, adding to a group, uploading one's own photo, and which cards
 * count as having the app.
 */
package com.sydedex.smartie.im;

import static com.sydedex.smartie.im.OrganizationTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The profile card, lo_person_detail, started with the extras the people lists give it. */
public class PersonDetailTest extends AppTestCase {
	MainActivity main;

	@Before
	public void signInKim() throws Exception {
		// Put on the server before signIn, so the value is there when the account signs in.
		server.company().put("fmsUse", "Y");
		main = signIn("kim", "kim1234");
	}

	lo_person_detail open(String account, boolean install) {
		// The JID is the account plus "@im.example".
		Intent i = new Intent(app, lo_person_detail.class).putExtra("jid", account + "@im.example").putExtra("install", install);
		// setup() runs the activity through create, start and resume, so its fields are filled.
		return Robolectric.buildActivity(lo_person_detail.class, i).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Intent click(lo_person_detail d, int... ids) {
		for (int id : ids) d.findViewById(id).performClick();
		// getNextStartedActivity consumes the intent and returns null if nothing was started.
		return shadowOf(d).getNextStartedActivity();
	}

	@Test
	public void showsTheFields() {
		lo_person_detail d = open("lee", true);
		assertEquals("Brian Lee", text(d, R.id.profile_detail_name));
		// The card joins the department path with " > ", while the organisation tab's path uses
		// ">".
		assertEquals("Sales > Domestic Sales", text(d, R.id.profile_detail_department));
		assertEquals("01011110002", text(d, R.id.profile_detail_phonenumber));
		assertEquals("0230001002", text(d, R.id.profile_detail_office_public_number));
		assertEquals("1002", text(d, R.id.profile_detail_office_private_number));
		assertEquals("brian.lee@example.com", text(d, R.id.profile_detail_email));
		assertEquals("Retail customers", text(d, R.id.profile_detail_works));
	}

	@Test
	public void chatOpensTheRoomScreen() {
		Intent chat = click(open("lee", true), R.id.profile_detail_chatting);
		assertEquals(lo_chatting.class.getName(), chat.getComponent().getClassName());
		assertEquals("lee@im.example", chat.getStringExtra("key"));
		assertEquals("", chat.getStringExtra("roomid"));
	}

	@Test
	public void memoOpensTheMemoScreen() {
		Intent memo = click(open("lee", true), R.id.profile_detail_note);
		assertEquals(lo_memo.class.getName(), memo.getComponent().getClassName());
		assertEquals("lee@im.example", memo.getStringExtra("checklist"));
		assertEquals("", memo.getStringExtra("message"));
	}

	@Test
	public void addsThePersonToAChosenGroup() throws Exception {
		// The my-group tab is opened before the card. Its popup then lists the groups, and Team is
		// looked up below by name rather than by index.
		openTab(main, "mygroup");
		lo_person_detail d = open("jung", false);
		click(d, R.id.profile_detail_add_mygroup);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		ListView groups = (ListView) dlg.getWindow().getDecorView().findViewWithTag("lv_popup");
		int team = 0;
		while (!((check_popup_item) groups.getAdapter().getItem(team)).mName.equals("Team")) team++;
		groups.performItemClick(groups.getAdapter().getView(team, null, groups), team, team);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The group manager holds jung only once the roster push has come back.
		waitFor(() -> UCService.mPGM.mygroup_GetPersonData("jung@im.example") != null);
		assertEquals("[Team]", server.state("kim").roster.get("jung").groups.toString());
		// The group list for a JID carries mCheck on the groups the person belongs to.
		assertTrue(UCService.mPGM.mygroup_GetGroupNameList2("jung@im.example").stream().anyMatch(c -> c.mCheck && c.mName.equals("Team")));
	}

	@Test
	public void mailGoesToTheAddressThroughAChooser() {
		// Tapping the e-mail row alone starts the chooser.
		Intent chooser = click(open("lee", true), R.id.profile_ll_email);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "brian.lee@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void threeGCallDialsTheChosenNumber() {
		// The phone row selects the mobile number; the 3G button then dials it with ACTION_CALL.
		Intent call = click(open("lee", true), R.id.profile_ll_phonenumber, R.id.profile_detail_3gcall);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01011110002", call.getDataString());
	}

	@Test
	public void freezoneCallDialsThroughThePrefix() {
		Intent call = click(open("lee", true), R.id.profile_ll_office_private_number, R.id.profile_detail_freezone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The dial string is the prefix, a comma, the extension and a trailing "#".
		assertEquals("5550100,1002#", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void wifiCallNeedsTheVoipRegistrationThenOpensTheCallScreen() {
		lo_person_detail d = open("lee", true);
		click(d, R.id.profile_ll_office_private_number, R.id.profile_detail_wificall);
		// Without VoIP registration, the card only shows tong_voip_msg2 and starts nothing.
		assertEquals(d.getString(R.string.tong_voip_msg2), toast());

		// Sets the static flag directly instead of registering.
		VoipModule.mbRegister = true; // the VoIP tab's registration (lo_phonebook)
		Intent call = click(d, R.id.profile_detail_wificall); // started from the application context
		assertEquals(lo_incall.class.getName(), call.getComponent().getClassName());
		assertEquals("1002", call.getStringExtra("number"));
		assertFalse(call.getBooleanExtra("incoming", true));
		assertFalse(call.getBooleanExtra("videocall", true));
	}

	@Test
	public void voiceAndVideoChoicesDialTheExtensionAsTyped() {
		storage.setUseVideoCall("Y");	// the company allows video calls
		VoipModule.mbRegister = true;
		lo_person_detail d = open("lee", true);
		click(d, R.id.profile_ll_office_private_number, R.id.profile_detail_wificall);
		// With video allowed, the wifi call first asks: item 0 is voice, item 1 is video. Both
		// start from the application context, so the app's shadow is read.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("1002", call.getStringExtra("number"));
		assertFalse(call.getBooleanExtra("videocall", true));
		click(d, R.id.profile_detail_wificall);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		call = shadowOf(app).getNextStartedActivity();
		assertEquals("1002", call.getStringExtra("number"));
		assertTrue(call.getBooleanExtra("videocall", false));
	}

	@Test
	public void uploadsOnesOwnPhotoAndShowsItsNewLink() throws Exception {
		PreferenceActivity setup = openTab(main, "setup");
		((lo_setup) setup).onPreferenceClick(setup.findPreference("profile"));
		lo_person_detail d = Robolectric.buildActivity(lo_person_detail.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		WebView photo = (WebView) d.findViewById(R.id.profile_detail_webview);
		// A touch-up on one's own photo opens the media popup.
		photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(d.mDialog_Media_Popup.isShowing());
		d.mDialog_Media_Popup.findViewById(R.id.profile_media_popup_from_picture).performClick();

		// The file's content does not matter; the crop result below supplies the bitmap.
		File picked = new File(app.getCacheDir(), "beach.jpg");
		try (FileOutputStream o = new FileOutputStream(picked)) {
			o.write(new byte[] { 1, 2, 3 });
		}
		ShadowActivity sd = shadowOf(d);
		// Answering the picker with the file's Uri makes the card start a crop on that same Uri.
		sd.receiveResult(sd.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = sd.getNextStartedActivityForResult().intent;
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop result carries a bitmap in the "data" extra.
		Bitmap cropped = Bitmap.createBitmap(78, 80, Bitmap.Config.ARGB_8888);
		sd.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		assertEquals(d.getString(R.string.tong_msg121), toast());
		assertTrue("the picked file stays", picked.exists());
		// The new link is read from the HTML loaded into the WebView: a files path with a number
		// and "-kim.jpg".
		Matcher link = Pattern.compile("src=\"(http://[^\"]+/files/\\d+-kim\\.jpg)\"").matcher(shadowOf(photo).getLastLoadDataWithBaseURL().data);
		assertTrue(link.find());
		// Fetching the link shows the server serves the uploaded photo.
		try (InputStream in = new URL(link.group(1)).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}

		((lo_setup) setup).onPreferenceClick(setup.findPreference("profile")); // the own card, opened again
		lo_person_detail again = Robolectric.buildActivity(lo_person_detail.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		// The reopened card builds its HTML from the same link, so the new photo persists.
		assertEquals(again.creHtmlBody_image(link.group(1)), shadowOf((WebView) again.findViewById(R.id.profile_detail_webview)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void placeholderOfAnotherPersonOpensNoUpload() {
		lo_person_detail d = open("lee", true);
		// On someone else's card, the placeholder image opens no upload popup.
		d.findViewById(R.id.profile_detail_image).performClick();
		assertFalse(d.mDialog_Media_Popup.isShowing());
	}

	@Test
	public void ownProfileAndRoomMembersAreOpenedAsHavingTheApp() {
		PreferenceActivity setup = openTab(main, "setup");
		((lo_setup) setup).onPreferenceClick(setup.findPreference("profile"));
		lo_person_detail own = Robolectric.buildActivity(lo_person_detail.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		// Chat on one's own card is refused with tong_msg69.
		click(own, R.id.profile_detail_chatting);
		assertEquals(own.getString(R.string.tong_msg69), toast());

		Intent room = new Intent(app, lo_chatroom_info.class).putExtra("roomid", "r1").putExtra("roomname", "Room")
				.putExtra("members", "kim@im.example/Smartie:Alice Kim;lee@im.example:Brian Lee");
		lo_chatroom_info info = Robolectric.buildActivity(lo_chatroom_info.class, room).setup().get();
		// Member rows are tagged by index, so tag 1 is the second member, lee.
		info.findViewById(R.id.lo_chatroom_info_ll_members).findViewWithTag(1).performClick();
		// A room member's card is opened with install=true.
		assertTrue(shadowOf(info).getNextStartedActivity().getBooleanExtra("install", false));
	}
}
