// Stand-in for the Smack XMPP client library: host and port of a connection. The stand-in speaks
// plain TCP only; the security mode and the reconnection flag are kept but have no effect.
package org.jivesoftware.smack;

public class ConnectionConfiguration {
	public enum SecurityMode { enabled, disabled, required }

	private final String host;
	private final int port;
	private SecurityMode securityMode = SecurityMode.enabled;
	private boolean reconnectionAllowed = true;

	public ConnectionConfiguration(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public void setSecurityMode(SecurityMode mode) {
		securityMode = mode;
	}

	public void setReconnectionAllowed(boolean allowed) {
		reconnectionAllowed = allowed;
	}
}
