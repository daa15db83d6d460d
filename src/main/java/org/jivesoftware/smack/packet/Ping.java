/*
 * Serializes an XMPP ping: an empty ping element in the urn:xmpp:ping namespace, with no fields to
 * set.
 */
package org.jivesoftware.smack.packet;

/**
 * A ping packet.
 */
public class Ping extends IQ
{

    public Ping()
    {

    }

    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<ping xmlns=\"urn:xmpp:ping\">");
        buf.append("</ping>");
        return buf.toString();
    }

}
