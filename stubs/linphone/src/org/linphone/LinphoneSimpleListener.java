/*
 * Stand-in for Linphone's LinphoneSimpleListener: the listener types the app registers with
 * LinphoneManager.addListener.
 */
package org.linphone;

import org.linphone.core.LinphoneCall;

public interface LinphoneSimpleListener {
	/** Gets every call state change on the main thread; message is never null. */
	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}
}
