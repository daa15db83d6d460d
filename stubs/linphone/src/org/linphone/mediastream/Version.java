/*
 * Stand-in for Linphone's mediastream Version helper: whether the device can do video calls.
 */
package org.linphone.mediastream;

public class Version {
	public static boolean isVideoCapable() {
		return true;
	}
}
