/*
 * Stand-in for Linphone's LinphoneCore (org.linphone.core): call control on the one current call.
 * No SIP, no audio; hold, transfer, DTMF and mute are recorded (read them through org.linphone.FarEnd).
 */
package org.linphone.core;

public interface LinphoneCore {
	/** The call in progress, or null. */
	LinphoneCall getCurrentCall();
	int pauseCall(LinphoneCall call);
	int resumeCall(LinphoneCall call);
	void transferCall(LinphoneCall call, String referTo);
	/** True while a call is connected (also when held). */
	boolean isIncall();
	void sendDtmf(char digit);
	void muteMic(boolean mute);
	void setDeviceRotation(int degrees);
	int updateCall(LinphoneCall call, LinphoneCallParams params);
}
