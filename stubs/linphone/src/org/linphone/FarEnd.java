/*
 * Part of the Linphone stand-in (no counterpart in the real library): lets runs and tests play the
 * remote party and the network, reporting to the app what a real engine would report, and read back
 * what the app asked of the engine. State changes reach the listeners when the main looper runs.
 */
package org.linphone;

import org.linphone.LinphoneManager.Call;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

public final class FarEnd {
	private FarEnd() {
	}

	/** Rings the app with an audio call from number: IncomingReceived. Null if a call is in progress. */
	public static LinphoneCall ring(String number) {
		return ring(number, false);
	}

	/** Rings the app with a call from number, with or without video. */
	public static LinphoneCall ring(String number, boolean video) {
		LinphoneManager.getInstance();
		synchronized (LinphoneManager.class) {
			if (LinphoneManager.sCurrent != null) return null;
			Call c = new Call(number, LinphoneManager.domain(), true, video);
			LinphoneManager.sCurrent = LinphoneManager.sShown = c;
			LinphoneManager.step(c, State.IncomingReceived, "Incoming call from " + number);
			return c;
		}
	}

	/** The callee of the outgoing call sends early media (ringback from the far end). */
	public static boolean earlyMedia() {
		synchronized (LinphoneManager.class) {
			if (!ringingOut()) return false;
			LinphoneManager.step(LinphoneManager.sCurrent, State.OutgoingEarlyMedia, "Early media");
			return true;
		}
	}

	/** The callee answers the outgoing call: Connected, StreamsRunning. */
	public static boolean answer() {
		synchronized (LinphoneManager.class) {
			if (!ringingOut()) return false;
			LinphoneManager.step(LinphoneManager.sCurrent, State.Connected, "Connected");
			LinphoneManager.step(LinphoneManager.sCurrent, State.StreamsRunning, "Streams running");
			return true;
		}
	}

	/** The callee is busy: Error "User is busy.", CallReleased. */
	public static boolean busy() {
		return fail("User is busy.");
	}

	/** The outgoing call fails with reason (e.g. "Call declined.", "Not found", "Request Timeout"). */
	public static boolean fail(String reason) {
		synchronized (LinphoneManager.class) {
			if (!ringingOut()) return false;
			LinphoneManager.end(State.Error, reason == null ? "Call failed" : reason);
			return true;
		}
	}

	/**
	 * The far end hangs up: CallEnd, CallReleased. An incoming call not yet answered becomes a
	 * missed call: <package>.action.MISS_CALL is broadcast first, which lo_incall logs as missed.
	 */
	public static boolean hangUp() {
		synchronized (LinphoneManager.class) {
			Call c = LinphoneManager.sCurrent;
			if (c == null) return false;
			if (c.mIncoming && c.mState == State.IncomingReceived) {
				LinphoneManager.endAfterBroadcast(LinphoneManager.appAction("MISS_CALL"), State.CallEnd, "Call missed");
			} else {
				LinphoneManager.end(State.CallEnd, "Call terminated");
			}
			return true;
		}
	}

	private static boolean ringingOut() {
		Call c = LinphoneManager.sCurrent;
		return c != null && !c.mIncoming && (c.mState == State.OutgoingInit || c.mState == State.OutgoingProgress
				|| c.mState == State.OutgoingRinging || c.mState == State.OutgoingEarlyMedia);
	}

	/** The current call as decided (getCurrentCall() follows what has been delivered), or null. */
	public static LinphoneCall call() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sCurrent; }
	}

	/** The current call's state (as already decided, maybe not yet delivered), or null. */
	public static LinphoneCall.State state() {
		LinphoneCall c = call();
		return c == null ? null : c.getState();
	}

	/** The number the app last dialled (newOutgoingCall / newOutgoingCallOnlyAudio), or null. */
	public static String lastDialled() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sLastDialled; }
	}

	public static boolean registered() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sRegistered; }
	}

	/** "user@domain" of the registered account, or null. */
	public static String registeredAccount() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sAccount; }
	}

	public static boolean micMuted() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sMicMuted; }
	}

	/** True while the current call is on hold (paused by the app). */
	public static boolean held() {
		return state() == State.Paused;
	}

	/** DTMF digits the app sent, in order, since the last reset. */
	public static String dtmf() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sDtmf.toString(); }
	}

	/** Where the app transferred its last call, or null. */
	public static String transferredTo() {
		synchronized (LinphoneManager.class) { return LinphoneManager.sTransferTo; }
	}

	/** Drops the manager, the call, every listener and all recorded state (for test set-up). */
	public static void reset() {
		LinphoneManager.removeAllListeners();
		synchronized (LinphoneManager.class) {
			LinphoneManager.destroy();
			LinphoneManager.sMicMuted = false;
			LinphoneManager.sTransferTo = null;
			LinphoneManager.sLastDialled = null;
			LinphoneManager.sRotation = 0;
			LinphoneManager.sDtmf.setLength(0);
		}
		LinphoneService.sInstance = null;
		VideoCallActivity.launched = false;
	}
}
