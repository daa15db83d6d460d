/*
 * Serializes a note form as a jabber:iq:noteform query. Subject, jid, notice, attribute, content
 * and date are set through setters, escaped with escapeXml and written in a fixed order, from
 * subject to date. The value given to SetJidName can still be read back through GetJidName, but
 * the XML carries an empty name element in that position.
 */
package org.jivesoftware.smack.packet;

public class NoteFormPacket extends IQ
{
    /**
     * All fields start as empty strings, so a field that is never set yields an empty element
     * instead of the text null.
     */
    String mSubject = "";
    String mJid = "";
    String mJidName = "";
    String mNotice = "";
    String mAttribute = "";
    String mContent = "";
    String mDate = "";

    public NoteFormPacket()
    {
    }

    public void SetSubject(String _subject)
    {
        mSubject = _subject;
    }

    public String GetSubject()
    {
        return mSubject;
    }

    public void SetJid(String _jid)
    {
        mJid = _jid;
    }

    public String GetJid()
    {
        return mJid;
    }


    public void SetJidName(String _name)
    {
        mJidName = _name;
    }


    public String GetJidName()
    {
        return mJidName;
    }


    public void SetNotice(String _notice)
    {
        mNotice = _notice;
    }

    public String GetNotice()
    {
        return mNotice;
    }

    public void SetAttribute(String _attribute)
    {
        mAttribute = _attribute;
    }

    public String GetAttribute()
    {
        return mAttribute;
    }

    public void SetContent(String _content)
    {
        mContent = _content;
    }

    public String getContent()
    {
        return mContent;
    }


    /**
     * Stores the value in mDate, which getChildElementXML writes into the date element.
     */
    public void SetMemoDate(String _date)
    {
        mDate = _date;
    }

    public String getMemoDate()
    {
        return mDate;
    }


    public String getChildElementXML()
    {
        String strSubject;
        String strJid;
        String strJidName;
        String strNotice;
        String strAttribute;
        String strContent;
        String strDate;

        strSubject = "<subject>" + escapeXml(mSubject) + "</subject>";
        strJid = "<jid>" + escapeXml(mJid) + "</jid>";
        // The name element is always sent empty
        strJidName = "<name></name>";
        // XML element names are case-sensitive, so renaming Notice to notice would produce a
        // different element.
        strNotice = "<Notice>" + escapeXml(mNotice) + "</Notice>";
        strAttribute = "<attribute>" + escapeXml(mAttribute) + "</attribute>";
        strContent = "<content>" + escapeXml(mContent) + "</content>";
        strDate = "<date>" + escapeXml(mDate) + "</date>";

        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns='jabber:iq:noteform'>");
        buf.append(strSubject);
        buf.append(strJid);
        buf.append(strJidName);
        buf.append(strNotice);
        buf.append(strAttribute);
        buf.append(strContent);
        buf.append(strDate);
        buf.append("</query>");
        return buf.toString();
    }

    /**
     * Maps &, <, >, " and ' to their entities and copies every other character; for example, Tom &
     * "Jo" becomes Tom &amp; &quot;Jo&quot;. The builder starts at the input length and grows when
     * entities make the output longer. A null input returns null.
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
