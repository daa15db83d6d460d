/*
 * Stand-in for Linphone's LinphoneCallParams (org.linphone.core): only whether the call carries video.
 */
package org.linphone.core;

public interface LinphoneCallParams {
	boolean getVideoEnabled();
}
