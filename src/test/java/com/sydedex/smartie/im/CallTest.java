/*
 * Robolectric tests for the call screen lo_incall, each reached by signing kim in and dialling
 * from the dialer. FarEnd records what the app dialled, muted, held or transferred, and lets a
 * test answer or hang up the call. The server and a second account, lee, supply registration and
 * FMC packets that decide how each call proceeds. Assertions cover the UI state, the ringback
 * tone, VoipModule's flags and the newest call-log entries.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.FmcInitPacket;
import org.jivesoftware.smack.packet.FmcRegiPacket;
import org.junit.Test;
import org.linphone.FarEnd;
import org.robolectric.shadows.ShadowToneGenerator;

/** The call screen (lo_incall) for calls dialled on the dialer's Wi-Fi button. */
public class CallTest extends VoipTestCase {
	static FmcRegiPacket regi(String number, String state) {
		FmcRegiPacket p = new FmcRegiPacket();
		p.SetFmcNumber(number);
		p.SetRegi(state);
		return p;
	}

	/**
	 * Builds the FMC init packet whose use flag is set to "N" or "Y"; the tests send it from lee's
	 * connection to switch lee's VoIP calls off or on.
	 */
	static FmcInitPacket fmcUse(String use) {
		FmcInitPacket p = new FmcInitPacket();
		p.SetFmcUse(use);
		return p;
	}

	/** Sends the broadcast from another app installed on the device. */
	void fromOtherApp(Intent i) throws Exception {
		// Installing a second package lets createPackageContext return a context for it, so the
		// broadcast goes out under that package rather than under the app's own.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(i);
		// Idling delivers the broadcast before the caller asserts on its effect.
		idle();
	}

	@Test
	public void outgoingCallToARegisteredLine() throws Exception {
		// lee registers the line before kim signs in, so the call goes straight to FarEnd without
		// a waiting phase.
		send(other("lee"), regi("1002", "ON"));
		lo_phonebook p = dialer(signIn("kim", "kim1234"));
		lo_incall s = call(p, "1002");
		// Waits for two separate results: the dial reaching FarEnd and the name lookup filling
		// mCallLogName.
		waitFor(() -> "1002".equals(FarEnd.lastDialled()) && s.mCallLogName.equals("Brian Lee"));
		assertEquals(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, ShadowToneGenerator.getPlayedTones().get(0).type());	// ringback
		// Mute stays disabled until the call is answered.
		assertFalse(s.mTB_Mute.isEnabled());

		FarEnd.answer();
		later(3);
		assertTrue(VoipModule.mbConnected && s.mTB_Mute.isEnabled());
		fromOtherApp(new Intent(VoipModule.ACTION_END_CALL));	// only the app's own broadcasts reach the call screen
		assertFalse(s.mbEndCall);
		assertTrue(text(s, R.id.CallTimer).startsWith("Call time"));
		// The three buttons are clicked in order: mute, speaker and hold.
		click(s, R.id.soundDisable, R.id.speakerPhone, R.id.callHold);
		assertTrue(FarEnd.micMuted() && FarEnd.held() && ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		// Clicking callHold a second time releases the hold; the dial pad then sends 5 and # as
		// DTMF before it is hidden.
		click(s, R.id.callHold, R.id.dialPad, R.id.dialPad05, R.id.dialPadPound, R.id.dialHide);
		assertEquals("5#", FarEnd.dtmf());
		assertFalse(FarEnd.held());

		// Starting a transfer puts the current call on hold before any target is entered.
		click(s, R.id.transferCall);
		assertTrue(FarEnd.held());
		// The digits 1, 0, 0, 3 form the target 1003, which dialTransfer hands to FarEnd.
		click(s, R.id.dialPad01, R.id.dialPad00, R.id.dialPad00, R.id.dialPad03, R.id.dialTransfer);
		assertEquals("1003", FarEnd.transferredTo());
		assertEquals("Call ended", text(s, R.id.CallNameView));
		assertEquals("1002 2 Brian Lee", callLog().get(0));
		later(2);
		// Two further steps of later() let the screen finish itself and let VoipModule return to
		// no call.
		assertTrue(s.isDestroyed());
		assertFalse(VoipModule.mbConnected);
		assertEquals(VoipModule.CALL_TYPE_NONE, VoipModule.mCallType);
	}

	@Test
	public void pushRequestAnswers() throws Exception {
		XMPPConnection lee = other("lee");
		lo_phonebook p = dialer(signIn("kim", "kim1234"));
		// Each call in this test ends in a different reply from the server; the existing comments
		// give the code each one expects.
		lo_incall s = call(p, "5555");	// 0: no such line
		waitFor(() -> text(s, R.id.CallNameView).equals("Call ended"));
		later(2);
		send(lee, fmcUse("N"));
		lo_incall busy = call(p, "1002");	// 3: lee refuses VoIP calls
		waitFor(() -> text(busy, R.id.CallNameView).equals("Call ended"));
		assertTrue(busy.mCallBusyMP.isPlaying());
		// A refused call never reaches FarEnd, so nothing is dialled.
		assertNull(FarEnd.lastDialled());
		later(2);

		send(lee, fmcUse("Y"));
		// With a regId on lee's server state and no registered line, the next call waits for lee's
		// phone to come up.
		server.state("lee").regId = "lee-phone";
		lo_incall wait = call(p, "1002");	// 2: lee's phone is woken, kim waits
		waitFor(() -> wait.mRingToneMP != null && wait.mRingToneMP.isPlaying());
		assertTrue(text(wait, R.id.CallNameView).startsWith("Brian Lee Assistant Manager\r\nDomestic Sales\r\n1002"));
		send(lee, regi("1002", "ON"));	// 1: lee's line is up, the server calls kim back
		waitFor(() -> "1002".equals(FarEnd.lastDialled()));
		// The waiting ringtone stops once the server's callback makes the app dial.
		assertFalse(wait.mRingToneMP.isPlaying());
		click(wait, R.id.callDisable);
		assertNull(FarEnd.call());
		// The log lists the newest call first: two calls to 1002 after the earlier call to 5555,
		// which has no name.
		assertEquals("[1002 2 Brian Lee, 1002 2 Brian Lee, 5555 2 ]", callLog().toString());
	}

	@Test
	public void autoRecallCallsTheSecondNumber() throws Exception {
		// Auto recall is switched on with a delay of 5 before kim signs in.
		storage.SetAutoRecall(true);
		storage.SetAutoRecallDelay(5);
		// lee has a regId but sends no registration, so the call enters the waiting state that
		// auto recall acts on.
		server.state("lee").regId = "lee-phone";
		lo_phonebook p = dialer(signIn("kim", "kim1234"));
		lo_incall s = call(p, "1002");
		waitFor(() -> s.mbRecvCallWait && s.mSecondNumber.length() > 0);
		waitFor(() -> "901011110002".equals(FarEnd.lastDialled()));	// lee's mobile, with the access code
		assertFalse(s.mRingToneMP.isPlaying());
		FarEnd.answer();
		idle();
		assertEquals(View.VISIBLE, s.mCallTimer.getVisibility());
		FarEnd.hangUp();
		idle();
		// The log keeps the number without the access code: the dialled 901011110002 is logged as
		// 01011110002.
		assertEquals("01011110002 2 Brian Lee", callLog().get(0));
	}
}
