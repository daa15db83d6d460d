/*
 * Plain data holder for one chat message: its type, sender JID and name, receive and read
 * timestamps, message type and text, unread-recipient count, and a send-state code. The
 * constructor copies its arguments and starts with playback off and no drawable attached.
 */
package com.sydedex.smartie.im;

import android.graphics.drawable.Drawable;

public class chatting_item
{
	int mType; 
	String mFromJID;
	String mFromName;
	long mRecvDate; 
	long mReadDate;
	String mMsgType;
	String mMessage;
	int mNotRecvCount;
	int mSendError; // 0: READY 1: SENDING 2: SUCCESS 3: FAILED
	boolean mbPlaying;
	Drawable mDraw;
	
	chatting_item(int _type, String _fromjid, String _fromname, long _recvdate, long _readdate, String _msgtype, String _message, int _notrecvcount, int _senderror)
	{
		mType = _type;
		mFromJID = _fromjid;
		mFromName = _fromname;
		mRecvDate = _recvdate; 
		mReadDate = _readdate;
		mMsgType = _msgtype;
		mMessage = _message;
		mNotRecvCount = _notrecvcount;
		mSendError = _senderror;

		mbPlaying = false;
		mDraw = null;
	}
}
