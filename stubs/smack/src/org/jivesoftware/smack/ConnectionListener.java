// Stand-in for the Smack XMPP client library: told when the stream ends.
package org.jivesoftware.smack;

public interface ConnectionListener {
	/** The server closed the stream (</stream:stream>). */
	void connectionClosed();

	/** The socket failed or the stream could not be read. */
	void connectionClosedOnError(Exception e);

	/** Never called: the stand-in does not reconnect. */
	void reconnectingIn(int seconds);

	/** Never called: the stand-in does not reconnect. */
	void reconnectionSuccessful();

	/** Never called: the stand-in does not reconnect. */
	void reconnectionFailed(Exception e);
}
