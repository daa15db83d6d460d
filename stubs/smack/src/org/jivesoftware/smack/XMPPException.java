// Stand-in for the Smack XMPP client library: the exception thrown by connect, login and roster changes.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.XMPPError;

public class XMPPException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error reply: the message is the condition and the code. */
	public XMPPException(XMPPError error) {
		super(error.toString());
	}
}
