/*
 * Serializes a room alias change as a jabber:iq:roomalias query: the room ID goes into idx and the
 * alias into Alias, both escaped with escapeXml. The fields have no initial value. If a setter is
 * never called, the field stays null, escapeXml returns null, and the concatenation writes the
 * text null into the element.
 */
package org.jivesoftware.smack.packet;

public class RoomAliasPacket extends IQ {

    String mID;
    String mAlias;

    public RoomAliasPacket()
    {

    }
    public void SetRoomID(String _v)
    {
        mID = _v;
    }

    public String GetRoomID()
    {
        return mID;
    }

    public void SetAlias(String _v)
    {
        mAlias = _v;
    }

    public String GetAlias()
    {
        return mAlias;
    }

    public String getChildElementXML() {
        String xmlID = "<idx>" + escapeXml(mID) + "</idx>";
        String xmlAlias = "<Alias>" + escapeXml(mAlias) + "</Alias>";

        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns='jabber:iq:roomalias'>");
        buf.append(xmlID);
        buf.append(xmlAlias);
        buf.append("</query>");

        return buf.toString();
    }

    /**
     * Replaces &, <, >, " and ' with entities; for example, R&D becomes R&amp;D. A null input
     * passes through as null.
     */
    private static String escapeXml(String s)
    {
        if (s == null)
            return null;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

}
