/*
 * Stand-in for Linphone's LinphoneCall (org.linphone.core): one SIP call as the app sees it, with the
 * call states a real call goes through. Implemented by the engine stand-in in org.linphone.LinphoneManager.
 */
package org.linphone.core;

public interface LinphoneCall {
	/** Call states, in the names the engine reports them under. */
	enum State {
		Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, OutgoingEarlyMedia,
		Connected, StreamsRunning, Pausing, Paused, Resuming, Refered, Error, CallEnd, PausedByRemote,
		CallUpdatedByRemote, CallIncomingEarlyMedia, CallUpdating, CallReleased
	}

	LinphoneAddress getRemoteAddress();
	boolean isInConference();
	boolean cameraEnabled();
	LinphoneCallParams getCurrentParamsCopy();
	State getState();
}
