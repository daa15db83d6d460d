/*
 * Carries a request for the note list and the notes returned for it. getChildElementXML always
 * writes the same jabber:iq:notelist query with one empty item element. Notes are collected as
 * Item objects through addNoteItem, and the count and list accessors read that list while holding
 * a lock on the list itself.
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;

public class NoteListPacket extends IQ
{
	private final ArrayList<Item> noteItems = new ArrayList<Item>();

	public NoteListPacket()
	{
	}

	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notelist'>");
		buf.append("<item/>");
		buf.append("</query>");
		return buf.toString();
	}
	public void addNoteItem(Item item)
	{
		synchronized (noteItems)
		{
			noteItems.add(item);
		}
	}
	
	public int getNoteItemCount()
	{
		synchronized (noteItems)
		{
			return noteItems.size();
		}
	}
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Item> getNoteItems()
	{
		synchronized (noteItems)
		{
			return noteItems;
		}
	}
	
	
	/**
	 * A note entry whose date, title and content are set only in the constructor and exposed only
	 * through getters.
	 */
	public static class Item
	{
		String mDate;
		String mTitle;
		String mContent;

		public Item(String _date, String _title, String _content)
		{
			mDate = _date;
			mTitle = _title;
			mContent = _content;
		}

		public String GetTitle()
		{
			return mTitle;
		}

		public String GetDate()
		{
			return mDate;
		}
		
		public String GetContent()
		{
			return mContent;
		}
	}
}
