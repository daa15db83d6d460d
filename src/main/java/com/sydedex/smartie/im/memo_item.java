/*
 * A plain holder for one tbl_memo row, filled by memo_mgr and drawn by memo_item_adapter. An mName
 * of "me" marks a sent memo, an mRead of 1 marks it as read, and mDate is in epoch milliseconds.
 */
package com.sydedex.smartie.im;

public class memo_item
{
	String	mSubject;
	String	mJid;
	String	mName;
	String	mName2;
	String	mReceiver;
	String	mNotice;
	String	mAttribute;
	String 	mContent;
	long 	mDate;
	int		mRead;
	memo_item(String _subject,String _jid,String _name,String _name2,String _receiver,String _notice,String _attribute,String _content,int _read,long _date)
	{
		mSubject = _subject;
		mJid = _jid;
		mName = _name;
		mName2 = _name2;
		mReceiver = _receiver;
		mNotice = _notice;
		mAttribute = _attribute;
		mContent = _content;
		mDate = _date;
		mRead = _read;
	}
}
