/*
 * Builds a jabber:iq:notechat1 query from an index and a count stored as strings, plus the
 * resource read from UCService.mResource at build time. An index or count left unset becomes an
 * empty idx or cnt element.
 */
package org.jivesoftware.smack.packet;

import com.sydedex.smartie.im.UCService;

public class NoteChat1Packet extends IQ
{
	String		mIndex = "";
	String		mCount = "";

	public NoteChat1Packet()
	{		
	}
	
	public String getChildElementXML()
	{
		String lIndex = "<idx>"+mIndex+"</idx>";
		String lCount = "<cnt>"+mCount+"</cnt>";
		String lResource = "<resource>"+UCService.mResource+"</resource>";
		
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notechat1'>");
		buf.append(lIndex);
		buf.append(lCount);
		buf.append(lResource);
		buf.append("</query>");
		return buf.toString();
	}
	
	public void SetIndex(final String _index)
	{
		mIndex = _index;
	}
	
	public String GetIndex()
	{
		return mIndex;
	}
	
	public void SetCount(final String _count) {
		mCount = _count;
	}
	
	public String GetCount() {
		return mCount;
	}
}
