/*
 * Owns the private database cfx_tong.db and its single table tbl_memo, which holds both memos
 * (notice 'N') and announcements (notice 'Y'). The constructor opens the database, creates the
 * table and runs a one-time name2 migration. Inserted rows always start unread. The count queries
 * feed the unread badges, and the two list loaders fill a caller's list with rows sorted newest
 * first. A row is addressed by its jid and date pair for marking as read or deleting.
 */
package com.sydedex.smartie.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class memo_mgr
{
	Context		mContext;
	SQLiteDatabase 	mDatabase;
	
	memo_mgr(Context _context)
	{
		mContext = _context;
		InitDB();
	}
	void InitDB()
	{		
		// The write-ahead logging flag lets reads proceed while a write is in progress.
		mDatabase = mContext.openOrCreateDatabase("cfx_tong.db", Context.MODE_PRIVATE | Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
		CreateTable();
		
		// The migration adds name2 to older tables and copies name into it. On a table that
		// already has name2, the alter throws; the catch leaves the version at 0, so the attempt
		// repeats each time this class is constructed.
		if(UCService.mStorage.getMemoDBVersion() == 0)
		{
			try
			{
				String _query = "alter table tbl_memo add column name2 TEXT default ''";
				mDatabase.execSQL(_query);
				_query = "update tbl_memo set name2=name";
				mDatabase.execSQL(_query);
				UCService.mStorage.setMemoDBVersion(1);
			}
			catch(Exception _e)
			{
			}
		}
	}
	void CreateTable()
	{
		try
		{
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_memo (id integer primary key autoincrement,"
					+"subject TEXT,jid TEXT,name TEXT,name2 TEXT,receiver TEXT,notice TEXT,attribute TEXT,content TEXT,read INT,date LONG);");
		}
		catch (Exception e)
		{
		}
	}
	int	GetNewMemoCount()
	{
		// Counts unread received memos. Rows sent by "me" and all announcements are excluded.
		String _query = "SELECT COUNT(*) FROM tbl_memo WHERE read=0 AND name!='me' AND notice='N'";
		SQLiteStatement	statement = mDatabase.compileStatement(_query);
		int		_count = (int)statement.simpleQueryForLong();
		statement.close();
		return _count;
	}
	int	GetNewAnnouncementsCount()
	{
		// Unlike the memo count, the sender is not filtered here, so an unread announcement from
		// "me" is counted too.
		String _query = "SELECT COUNT(*) FROM tbl_memo WHERE read=0 AND notice='Y'";
		SQLiteStatement	statement = mDatabase.compileStatement(_query);
		int		_count = (int)statement.simpleQueryForLong();
		statement.close();
		return _count;
	}
	void	InsertMemo(String _subject,String _jid,String _name,String _name2,String _receiver,String _notice,String _attribute,String _content,long  _date)
	{
		String	_members;
		// Example: a name2 of "A,B,C,D" splits into four names and is stored as "A,B", then the
		// tong_msg113 text, then 2 (that is, 4-2) followed by the tong_msg114 text. A list of one
		// or two names, or an empty string (which splits into one element), is stored unchanged.
		String _member[] =	_name2.split(",");
		if(_member.length > 2)
		{
			_members = String.format("%s,%s %s %d%s", _member[0],_member[1],MyApplication.getAppContext().getResources().getString(R.string.tong_msg113),_member.length-2,MyApplication.getAppContext().getResources().getString(R.string.tong_msg114));
		}
		else
		{
			_members = _name2;
		}
		ContentValues values = new ContentValues(); 
		values.put("subject",_subject);			
		values.put("jid",_jid);									
		values.put("name",_name);	
		values.put("name2",_members);	
		values.put("receiver",_receiver);	
		values.put("notice",_notice);	
		values.put("attribute",_attribute);	
		values.put("content",_content);				
		values.put("read",0);
		values.put("date",_date);	
		mDatabase.insert("tbl_memo", null, values);
	}
	void	GetAnnouncementsData(ArrayList<memo_item> _list)
	{
	     _list.clear();
	     // The list is cleared first, so a caller can reuse the same list across reloads.
	     Cursor _cursor = mDatabase.query("tbl_memo", new String[] {"subject","jid","name","name2","receiver","notice","attribute","content","read","date"}, "notice=?",new String[] { "Y" }, null, null, "date DESC", null);
	     if(_cursor != null && _cursor.moveToFirst())
	     {
	    	 do
	    	 {
	    		 _list.add(new memo_item(_cursor.getString(_cursor.getColumnIndex("subject")),
	    				 				_cursor.getString(_cursor.getColumnIndex("jid")),
	    				 				_cursor.getString(_cursor.getColumnIndex("name")),
	    				 				_cursor.getString(_cursor.getColumnIndex("name2")),
	    				 				_cursor.getString(_cursor.getColumnIndex("receiver")),
	    				 				_cursor.getString(_cursor.getColumnIndex("notice")),
	    				 				_cursor.getString(_cursor.getColumnIndex("attribute")),
	    				 				_cursor.getString(_cursor.getColumnIndex("content")),
	    				 				_cursor.getInt(_cursor.getColumnIndex("read")),
	    				 				_cursor.getLong(_cursor.getColumnIndex("date"))));
	    	 } while (_cursor.moveToNext());
	     }
	     if(_cursor != null) _cursor.close();
	}
	void	GetMemoData(ArrayList<memo_item> _list)
	{
	     _list.clear();
	     Cursor _cursor = mDatabase.query("tbl_memo", new String[] {"subject","jid","name","name2","receiver","notice","attribute","content","read","date"}, "notice=?",new String[] { "N" }, null, null, "date DESC", null);
	     if(_cursor != null && _cursor.moveToFirst())
	     {
	    	 do
	    	 {
	    		 _list.add(new memo_item(_cursor.getString(_cursor.getColumnIndex("subject")),
	    				 				_cursor.getString(_cursor.getColumnIndex("jid")),
	    				 				_cursor.getString(_cursor.getColumnIndex("name")),
	    				 				_cursor.getString(_cursor.getColumnIndex("name2")),
    				 					_cursor.getString(_cursor.getColumnIndex("receiver")),
	    				 				_cursor.getString(_cursor.getColumnIndex("notice")),
	    				 				_cursor.getString(_cursor.getColumnIndex("attribute")),
	    				 				_cursor.getString(_cursor.getColumnIndex("content")),
	    				 				_cursor.getInt(_cursor.getColumnIndex("read")),
	    				 				_cursor.getLong(_cursor.getColumnIndex("date"))));
	    	 } while (_cursor.moveToNext());
	     }
	     if(_cursor != null) _cursor.close();
	}
	/**
	 * All rows that share this jid and date are deleted together.
	 */
	void	DeleteMemoData(String _jid,String _date)
	{
		mDatabase.delete("tbl_memo","jid=? AND date=?", new String[] { String.valueOf(_jid), String.valueOf(_date) });
	}
	/**
	 * Like the delete, this marks every row with the same jid and date as read.
	 */
	void	UpdateReadData(String _jid,String _date)
	{
			ContentValues values = new ContentValues(); 
			values.put("read",1);
			mDatabase.update("tbl_memo",values,"jid=? AND date=?",new String[] { String.valueOf(_jid), String.valueOf(_date) });
	}
}
