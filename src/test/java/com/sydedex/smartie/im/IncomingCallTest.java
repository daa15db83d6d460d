/*
 * Rings the app from FarEnd and follows the lo_incall screen through ringing, answering, hanging
 * up and the call log entry each call leaves. The second test also shows that a missed call closes
 * the screen, and that turning on auto answer in the VoIP settings makes the next ring answer
 * without a click.
 */
package com.sydedex.smartie.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;
import org.linphone.FarEnd;
import org.linphone.core.LinphoneCall;

/** A call from the far end reaches the call screen through the app's own engine listener. */
public class IncomingCallTest extends VoipTestCase {
	@Test
	public void incomingCallIsAnsweredAndHungUp() throws Exception {
		signIn("kim", "kim1234");
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		FarEnd.ring("1002");
		idle();
		lo_incall s = next(lo_incall.class);
		waitFor(() -> text(s, R.id.CallNameView).startsWith("Brian Lee"));
		// The ringer mode set to vibrate before the ring is what makes the screen's vibrator run
		// here.
		assertTrue(shadowOf(s.mVibrator).isVibrating());
		assertEquals(View.VISIBLE, s.findViewById(R.id.callEnable).getVisibility());

		// Answering brings the media streams up, sets the connected flag and stops the vibration.
		click(s, R.id.callEnable);
		assertEquals(LinphoneCall.State.StreamsRunning, FarEnd.state());
		assertTrue(VoipModule.mbConnected);
		assertFalse(shadowOf(s.mVibrator).isVibrating());
		later(4);
		click(s, R.id.callDisable);
		assertNull(FarEnd.call());
		assertEquals("Call ended", text(s, R.id.CallNameView));
		// Log entries read as number, type and name, and type 1 marks an incoming call.
		assertEquals("1002 1 Brian Lee", callLog().get(0));
	}

	@Test
	public void missedCallAndAutoAnswer() throws Exception {
		MainActivity main = signIn("kim", "kim1234");
		FarEnd.ring("1003");
		idle();
		lo_incall s = next(lo_incall.class);
		FarEnd.hangUp();
		idle();
		assertEquals("Call ended", text(s, R.id.CallNameView));
		// A call hung up by the far end before any answer is logged with type 3, missed.
		assertEquals("1003 3 Chris Park", callLog().get(0));
		// a late push-request answer while the screen closes (it has no search timer)
		app.sendBroadcast(new Intent(UCService.ACTION_IN_PUSHREQ_MESSAGE).putExtra("result2", "0"));
		later(2);
		assertTrue(s.isDestroyed());

		lo_setup setup = openTab(main, "setup");
		clickPref(setup, "FMCSETTING");
		lo_setup_voip voip = next(lo_setup_voip.class);
		// Auto answer is a preference under FMCSETTING; clicking it stores true, so the next ring
		// reaches StreamsRunning without a click.
		clickPref(voip, "voip_check_autoanswer");
		assertTrue(storage.getAutoAnswer());
		FarEnd.ring("1002");
		idle();
		next(lo_incall.class);
		idle();
		assertEquals(LinphoneCall.State.StreamsRunning, FarEnd.state());
	}
}
