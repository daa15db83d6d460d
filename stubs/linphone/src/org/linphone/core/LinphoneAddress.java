/*
 * Stand-in for Linphone's LinphoneAddress (org.linphone.core): the remote party of a call.
 */
package org.linphone.core;

public interface LinphoneAddress {
	/** May be null; callers then use the user name. */
	String getDisplayName();
	String getUserName();
	String getDomain();
}
