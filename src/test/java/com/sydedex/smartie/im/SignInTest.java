/*
 * Tests sign-in through MainActivity and UCService against the test server: ID and PIN
 * authentication, refused tries that keep the dialog open, what sign-in stores and sends (token,
 * tabs, SIP settings, C2DM registration), device info, pings and reconnects, the service's
 * organisation search, and network detection. The tests wait on MainActivity.mStep, which is
 * STEP_INPUT once the dialog asks again and STEP_DONE once signed in, and on UCService's static
 * fields. Those statics outlive a test, so wifiOnlyDevice restores the ones it changes in a
 * finally block. sent scans every broadcast so far, not just the last one.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.widget.EditText;
import android.widget.TextView;

import com.sydedex.smartie.common.CfxNetwork;

import org.jivesoftware.smack.Connection;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SignInTest extends AppTestCase {
	boolean sent(String action) {
		// Every broadcast since the start counts, whatever its order.
		for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
		return false;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The server refuses a custom login without the digest it gave, so this also covers SendLogin's digest. */
	@Test
	public void signsInThroughMainActivity() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		assertEquals("kim@im.example", storage.getJID());
		assertTrue(storage.getLoginToken().length() > 0);
		for (String tag : new String[] { "organization", "mygroup", "record", "phonebook", "setup" })
			assertNotNull(shadowOf(main.getTabHost()).getSpecByTag(tag));
		assertTrue(storage.getActivityStatus());
		assertTrue(sent(UCService.ACTION_START_APPLICATION));
		// MSG_VOIP_SETTING: kim's SIP account from the data file
		assertTrue(sent(UCService.ACTION_IN_FMCINFO_MESSAGE));
		assertEquals("1001", storage.getFMCNumber());
		assertEquals("sipkim", storage.getFMCPassword());
		assertEquals("sip.example", storage.getFMCDomain());
		boolean c2dm = false;
		// Drains the started-service queue and records whether any of those starts was the C2DM
		// REGISTER action.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			c2dm |= "com.google.android.c2dm.intent.REGISTER".equals(i.getAction());
		assertTrue(c2dm);
		// A withpush intent switches MainActivity to the record tab.
		main.onNewIntent(new Intent(main, MainActivity.class).putExtra("withpush", true));
		assertEquals("record", main.getTabHost().getCurrentTabTag());
	}

	/** A wrong password (with & and <) shows its reason and the dialog stays; then jung (no SIP account) signs in. */
	@Test
	public void refusedSignInAsksAgain() throws Exception {
		final MainActivity main = startMain();
		// The server answers with the bad-password reason, so a password holding & and < still
		// reaches it as a password.
		enterId("jung", "R&D<2024>");
		waitFor(() -> main.mStep == MainActivity.STEP_INPUT);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(main.getString(R.string.first_launch_bad_login_password), text(d, R.id.dialog_certi_pwd_vt_message));
		enterId("jung", "jung1234");
		// jung has no SIP account: sign-in still completes, but the FMC info error is broadcast
		// and mbRecvFmcInfo stays false.
		waitFor(() -> main.mStep == MainActivity.STEP_DONE && sent(UCService.ACTION_IN_FMCINFO_ERROR));
		assertFalse(UCService.mbRecvFmcInfo);
	}

	/** PIN auth type: account and phone, a wrong PIN is refused, the right one fetches the password (reg1). */
	@Test
	public void signsInWithPin() throws Exception {
		server.company().put("authType", "PIN");
		final MainActivity main = startMain();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_cert_et_account)).setText("kim");
		((EditText) d.findViewById(R.id.dialog_cert_et_phonenumber)).setText("010-1111-0001");
		// In PIN mode the phone field first takes the phone number, and OK requests a PIN, after
		// which the dialog asks again.
		d.findViewById(R.id.dialog_certi_bt_ok).performClick();
		waitFor(() -> main.mStep == MainActivity.STEP_INPUT);
		String pin = server.pin("kim");
		assertNotNull(pin);
		((EditText) d.findViewById(R.id.dialog_cert_et_phonenumber)).setText(pin + "0");
		d.findViewById(R.id.dialog_certi_bt_ok).performClick();
		waitFor(() -> main.mStep == MainActivity.STEP_INPUT);
		assertEquals(main.getString(R.string.tong_pin_msg2), text(d, R.id.dialog_certi_vt_message));
		((EditText) d.findViewById(R.id.dialog_cert_et_phonenumber)).setText(pin);
		d.findViewById(R.id.dialog_certi_bt_ok).performClick();
		waitFor(() -> main.mStep == MainActivity.STEP_DONE && UCService.mbRecvFmcInfo);
		// The password fetched with the right PIN is stored and used to sign in.
		assertEquals("kim1234", storage.getPassword());
		assertEquals("kim@im.example", storage.getJID());
	}

	/** A refused try (a stale stored password) drops the connection; one OK in the PIN dialog still gets a PIN. */
	@Test
	public void pinRequestAfterRefusedTry() throws Exception {
		server.company().put("authType", "PIN");
		storage.setAccount("kim");
		storage.setPassword("stale");
		final MainActivity main = startMain();
		Dialog d = ShadowDialog.getLatestDialog();
		// The stale stored password is refused at start-up, so the PIN dialog opens with the
		// bad-password reason.
		assertEquals(main.getString(R.string.first_launch_bad_login_password), text(d, R.id.dialog_certi_vt_message));
		((EditText) d.findViewById(R.id.dialog_cert_et_account)).setText("kim");
		((EditText) d.findViewById(R.id.dialog_cert_et_phonenumber)).setText("010-1111-0001");
		d.findViewById(R.id.dialog_certi_bt_ok).performClick();
		waitFor(() -> main.mStep == MainActivity.STEP_INPUT && server.pin("kim") != null);
		// One OK after the refused try is enough for the server to issue a PIN, and the dialog
		// shows tong_pin_msg1.
		assertEquals(main.getString(R.string.tong_pin_msg1), text(d, R.id.dialog_certi_vt_message));
	}

	/** MSG_GET_AUTHRESULT (reg2) gives the server the phone number it is sent with. */
	@Test
	public void authResultCarriesPhoneNumber() throws Exception {
		signIn("kim", "kim1234");
		Bundle b = new Bundle();
		b.putString("phonenumber", "010-7777-0002");
		b.putString("localip", "10.0.0.7");
		b.putString("operator", "KT");
		b.putString("macaddress", "00:11:22:33:44:55");
		// Sent through the service's binder as a bound client would; the bundle's phonenumber
		// becomes the device's telephone on the server.
		new Messenger(service.onBind(null)).send(Message.obtain(null, UCService.MSG_GET_AUTHRESULT, b));
		waitFor(() -> "010-7777-0002".equals(server.state("kim").device.get("telephone")));
	}

	/** Server pings are answered with a result; a disconnect from the server leads to a new sign-in. */
	@Test
	public void keepsTheConnection() throws Exception {
		final MainActivity main = signIn("kim", "kim1234");
		assertEquals(1, server.ping("kim"));
		waitFor(() -> !server.state("kim").answered.isEmpty());
		// The answered set holds the ids of the server's requests that got a result; the ping's id
		// begins with "ping_".
		assertTrue(server.state("kim").answered.iterator().next().startsWith("ping_"));
		final Connection first = UCService.mConnection;
		assertEquals(1, server.kick("kim"));
		// The new connection is told apart from the old one by reference, and the step and online
		// checks show a full new sign-in.
		waitFor(() -> UCService.mConnection != first && main.mStep == MainActivity.STEP_DONE && server.online("kim"));
	}

	/** The service's own organisation search gets its reply; without a connection its caller reports the error. */
	@Test
	public void serviceSearchesOrganization() throws Exception {
		signIn("kim", "kim1234");
		storage.setSearchType(3);
		UCService.SearchOrganization("Lee");
		waitFor(() -> !UCService.mSearchPersons.isEmpty());
		assertEquals("lee@im.example", UCService.mSearchPersons.get(0).mJID);
		final int[] errors = { 0 };
		// Counts SearchError calls; after DropConnection the search reports its error before
		// returning, so the count is checked without waiting.
		UCService.mlo_organization = new lo_organization() {
			@Override public void SearchError() { errors[0]++; }
		};
		MainActivity.DropConnection();
		UCService.SearchOrganization("Lee");
		assertEquals(1, errors[0]);
	}

	/** A Wi-Fi-only device has no mobile network info. */
	@Test
	public void wifiOnlyDevice() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile info is set to null to model a device with no mobile network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, CfxNetwork.GetUseNetworkInfo(app));
		assertFalse(CfxNetwork.GetNetworkInfo3G(app));
		// The TONGYANG module type is set for the receiver to record "WIFI"; the finally block
		// puts back ASP and an empty status because these statics outlive the test.
		UCService.mModuleType = UCService.ModuleType.TONGYANG;
		try {
			new VoipBroadcastReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertEquals("WIFI", UCService.mNetworkStatus);
		} finally {
			UCService.mModuleType = UCService.ModuleType.ASP;
			UCService.mNetworkStatus = "";
		}
	}
}
