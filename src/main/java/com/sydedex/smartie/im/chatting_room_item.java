/*
 * Plain holder of seven strings, each set once from the constructor's arguments in the same order;
 * nothing here parses or checks them.
 */
package com.sydedex.smartie.im;

public class chatting_room_item {
	String mID;
	String mGroup;
	String mBatchCount;
	String mNotRecvCount;
	String mLastDate;
	String mLastChat;
	String mAlias;

	public chatting_room_item(String _id, String _group, String _batchcount, String _notrecvcount, String _lastdate,
			String _lastchat, String _alias) {
		mID = _id;
		mGroup = _group;
		mBatchCount = _batchcount;
		mNotRecvCount = _notrecvcount;
		mLastDate = _lastdate;
		mLastChat = _lastchat;
		mAlias = _alias;
	}
}
