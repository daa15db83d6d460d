/*
 * Drives the VoIP settings screen and the FMC on/off switch of the signed-in app against the
 * server. Each test signs in and then opens lo_setup_voip from the setup tab's FMCSETTING row or
 * toggles FMCENABLE there. It reads the app back through preference summaries, the password
 * dialog, toasts, broadcasts and the status-bar notification. Server round trips are awaited with
 * waitFor, because their results arrive after the click that caused them. An accepted password is
 * checked in the server's SIP record, in app storage and in the default preferences.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.sydedex.smartie.stub.server.Voip;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** VoIP settings (lo_setup_voip) and FMC on/off in settings (lo_setup). */
public class VoipSettingsTest extends VoipTestCase {
	/**
	 * Taps the FMCSETTING row, then builds the lo_setup_voip activity that tap started; next
	 * throws if no such activity was started.
	 */
	lo_setup_voip openVoipSettings(MainActivity main) {
		clickPref((lo_setup) openTab(main, "setup"), "FMCSETTING");
		return next(lo_setup_voip.class);
	}

	/**
	 * Null when the preference has no summary, as for voip_number before any line is assigned.
	 */
	static String summary(lo_setup_voip v, String key) {
		CharSequence s = v.findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}

	@Test
	public void lineShownAndPasswordChanged() throws Exception {
		lo_setup_voip v = openVoipSettings(signIn("kim", "kim1234"));
		assertEquals("1001", summary(v, "voip_number"));
		assertEquals("Alice Kim", summary(v, "voip_display_name"));
		assertEquals(View.GONE, v.findViewById(R.id.lo_setup_voip_refresh_fmc).getVisibility());

		final boolean[] changed = { false };
		// Flags any IQ whose packet ID is config1; the |= keeps the flag set once it has been
		// seen.
		UCService.mConnection.addPacketListener(p -> changed[0] |= "config1".equals(p.getPacketID()), new PacketTypeFilter(IQ.class));
		clickPref(v, "voip_password");
		Dialog d = ShadowDialog.getLatestDialog();
		// Each row is current, new and repeated new password, and each of the first five fails one
		// check, in the order of said; for example, row 3 has a wrong current password with
		// matching new ones and must get said[3].
		String[][] tries = { { "", "", "" }, { "sipkim", "", "" }, { "sipkim", "new1", "" }, { "wrong", "new1", "new1" },
				{ "sipkim", "new1", "new2" }, { "sipkim", "new1", "new1" } };
		String[] said = { "Enter the current password.", "Enter the new password.", "Enter the new password again.",
				"The current password is wrong.", "The new passwords do not match." };
		int[] fields = { R.id.dialog_voip_changepassword_et_original, R.id.dialog_voip_changepassword_et_change_first,
				R.id.dialog_voip_changepassword_et_change_second };
		for (int t = 0; t < tries.length; t++) {
			for (int f = 0; f < 3; f++) ((EditText) d.findViewById(fields[f])).setText(tries[t][f]);
			d.findViewById(R.id.dialog_voip_changpassword_bt_save).performClick();
			idle();
			// For the last try, t is 5, which is not below said.length, so no toast is checked and
			// the dialog must have closed.
			if (t < said.length) assertEquals(said[t], toast());
			assertEquals(t < said.length, d.isShowing());
		}
		// signed in again: the new password comes back, and the open screen (no progress dialog) takes the info
		waitFor(() -> changed[0]);	// the server has the new password before the kick
		server.kick("kim");
		waitFor(() -> storage.getFMCPassword().equals("new1"));
		idle();
		assertEquals("1001", summary(v, "voip_number"));
	}

	@Test
	public void secondPasswordChangeAccepted() throws Exception {
		lo_setup_voip v = openVoipSettings(signIn("kim", "kim1234"));
		// The second change gives the first change's new password as the current one, so it can
		// only pass once the first change has been stored.
		for (String[] c : new String[][] { { "sipkim", "new1" }, { "new1", "new2" } }) {
			clickPref(v, "voip_password");
			Dialog d = ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.dialog_voip_changepassword_et_original)).setText(c[0]);
			((EditText) d.findViewById(R.id.dialog_voip_changepassword_et_change_first)).setText(c[1]);
			((EditText) d.findViewById(R.id.dialog_voip_changepassword_et_change_second)).setText(c[1]);
			d.findViewById(R.id.dialog_voip_changpassword_bt_save).performClick();
			idle();
			assertFalse(d.isShowing());
			// Waiting here keeps the next loop from opening the dialog before storage holds c[1].
			waitFor(() -> c[1].equals(storage.getFMCPassword()));	// once the server confirmed the change
		}
		assertEquals("new2", Voip.sip(server, "kim").get("fmcPWD"));
		assertEquals("new2", PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_passwd_key), null));
	}

	@Test
	public void refreshFetchesTheLineGivenAfterSignIn() throws Exception {
		MainActivity main = startMain();
		enterId("jung", "jung1234");
		// The FMC info error broadcast shows that sign-in found no line for jung; the line is
		// assigned only afterwards, so only the refresh button can fetch it.
		waitFor(() -> main.mStep == MainActivity.STEP_DONE && shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> UCService.ACTION_IN_FMCINFO_ERROR.equals(i.getAction())));
		Map<String, String> sip = new HashMap<String, String>();
		sip.put("fmcNumber", "1005");
		sip.put("fmcID", "jung");
		sip.put("fmcPWD", "sipjung");
		sip.put("domain", "sip.example");
		Voip.assign(server, "jung", sip);

		lo_setup_voip v = openVoipSettings(main);
		assertNull(summary(v, "voip_number"));
		v.findViewById(R.id.lo_setup_voip_refresh_fmc).performClick();
		// The progress dialog must be showing at once, before the server has replied.
		assertTrue(v.mCustomPregress.isShowing());
		waitFor(() -> "1005".equals(summary(v, "voip_number")));
		assertEquals("Erin Jung", summary(v, "voip_display_name"));
		assertEquals(View.GONE, v.findViewById(R.id.lo_setup_voip_refresh_fmc).getVisibility());
		assertFalse(v.mCustomPregress.isShowing());
	}

	@Test
	public void fmcOffAndOnWithTheLineStateInTheStatusBar() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		dialer(main);
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// 88 is the notification ID the app uses for the line state.
		assertEquals(R.drawable.indicatebar_fmc_stat_connt, shadowOf(nm).getNotification(88).icon);

		lo_setup setup = openTab(main, "setup");
		clickPref(setup, "FMCENABLE");
		click(setup, R.id.lo_setup_button_save);
		assertEquals("VoIP turned off.", toast());
		assertNull(shadowOf(nm).getNotification(88));
		// Passes only if registration and the stored FMC flag are both off.
		assertFalse(VoipModule.mbRegister || storage.getUseFMC());
		// Plays the LinphoneService stop the app asked for, so the next save starts the service
		// from nothing.
		runServices();

		clickPref(setup, "FMCENABLE");
		click(setup, R.id.lo_setup_button_save);
		runServices();	// the SIP service starts again and registers
		assertTrue(VoipModule.mbRegister && storage.getUseFMC());
		assertEquals(R.drawable.indicatebar_fmc_stat_connt, shadowOf(nm).getNotification(88).icon);
	}
}
