/*
 * Builds a request for the list of note chats and also holds the chat entries that come back for
 * it. getChildElementXML writes a query in the jabber:iq:notechatlist namespace, carrying the
 * current resource read from UCService.mResource and one empty item element. Entries are added as
 * Item objects through addNoteItem. The count and list accessors read that same list while holding
 * a lock on the list object.
 */
package org.jivesoftware.smack.packet;

import com.sydedex.smartie.im.UCService;

import java.util.ArrayList;

public class NoteChatListPacket extends IQ
{
	/**
	 * Shared by addNoteItem, getNoteItemCount and getNoteItems; each one synchronizes on this list
	 * object itself.
	 */
	private final ArrayList<Item> notechatItems = new ArrayList<Item>();

	public NoteChatListPacket()
	{
	}

	public String getChildElementXML()
	{
		String strResource;
		
		// The static field is read each time the XML is built, so the packet carries whatever
		// resource UCService.mResource holds when it is serialized.
		strResource = "<resource>" + UCService.mResource + "</resource>";

		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns='jabber:iq:notechatlist'>");
		buf.append(strResource);
		buf.append("<item/>");
		buf.append("</query>");
		return buf.toString();
	}
	public void addNoteItem(Item item)
	{
		synchronized (notechatItems)
		{
			notechatItems.add(item);
		}
	}
	
	public int getNoteItemCount()
	{
		synchronized (notechatItems)
		{
			return notechatItems.size();
		}
	}
	/**
	 * Returns the live list itself, not a copy, so items added later also show up in the returned
	 * reference.
	 */
	public ArrayList<Item> getNoteItems()
	{
		synchronized (notechatItems)
		{
			return notechatItems;
		}
	}
	
	
	/**
	 * One chat entry: ID, group, batch and not-received counts, last chat text, last date, alias
	 * and chat type. Every field is a string, the counts and the date included, and each has a
	 * plain getter and setter.
	 */
	public static class Item
	{
		String mID;
		String mGroup;
		String mBatchCount;
		String mNotRecvCount;
		String mLastChat;
		String mLastDate;
		String mAlias;
		String mChatType;

		/**
		 * The _roomalias argument is stored in mAlias, which GetAlias and SetAlias use.
		 */
		public Item(String _id, String _group, String _batchcount, String _notrecvcount, String _lastchat, String _lastdate, String _roomalias, String _chattype)
		{
			mID = _id;
			mGroup = _group;
			mBatchCount = _batchcount;
			mNotRecvCount = _notrecvcount;
			mLastChat = _lastchat;
			mLastDate = _lastdate;
			mAlias = _roomalias;
			mChatType = _chattype;
		}

		public String GetID()
		{
			return mID;
		}

		public void SetID(String _v)
		{
			mID = _v;
		}
		
		public String GetGroup()
		{
			return mGroup;
		}
		
		public void SetGroup(String _v)
		{
			mGroup = _v;
		}
		
		public String GetBatchCount()
		{
			return mBatchCount;
		}
		
		public void SetBatchCount(String _v)
		{
			mBatchCount = _v;
		}

		public String GetNotRecvCount()
		{
			return mNotRecvCount;
		}
		
		public void SetNotRecvCount(String _v)
		{
			mNotRecvCount = _v;
		}
		
		
		public String GetLastChat()
		{
			return mLastChat;
		}

		public void SetLastChat(String _v)
		{
			mLastChat = _v;
		}
		
		public String GetLastDate()
		{
			return mLastDate;
		}

		public void SetLastDate(String _v)
		{
			mLastDate = _v;
		}

		public String GetAlias()
		{
			return mAlias;
		}
		
		public void SetAlias(String _v)
		{
			mAlias = _v;
		}

		public String GetChatType()
		{
			return mChatType;
		}
		
		public void SetChatType(String _v)
		{
			mChatType = _v;
		}
		
	}
}
