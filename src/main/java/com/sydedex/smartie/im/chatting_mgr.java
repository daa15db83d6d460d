package com.sydedex.smartie.im;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateFormat;

import com.sydedex.smartie.common.CfxDate;

import java.util.ArrayList;
import java.util.Date;

public class chatting_mgr {
	
	public SQLiteDatabase mDatabase;
	Context mContext;
	
	chatting_mgr(Context _context)
	{
		mContext = _context;
		InitDB();
	}
	


	void InitDB()
	{
		mDatabase = mContext.openOrCreateDatabase( "cfx_tong.db", SQLiteDatabase.CREATE_IF_NECESSARY, null );
		CreateTable();
	}
	//테블을 창조.
	void CreateTable()
	{  
		//테블이 창조되였는가를 검사한다.
		//만일 창조되였다면 아무러한 동작도 진행하지 않는다.
		try{
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_chatting_room ("
					+"_id integer primary key autoincrement,"
					+"roomid TEXT NOT NULL,"
					+"roomname TEXT NOT NULL,"
					+"jids TEXT NOT NULL,"
					+ "names TEXT NOT NULL,"
					+"newcount INT DEFAULT 0,"
					+"notrecvcount INT DEFAULT 0,"
					+"etc1 TEXT,"
					+"lastdate LONG,"
					+ "lastmessage TEXT);");
			
			//채팅정보표 창조
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_chatting_msg ("
					+"_id integer primary key autoincrement,"
					+"roomid TEXT NOT NULL,"
					+"fromjid TEXT NOT NULL,"
					+"fromname TEXT,"
					+"recvdate LONG UNIQUE DEFAULT 0,"
					+"readdate LONG DEFAULT 0,"
					+"realrecvdate TEXT,"
					+"realusername TEXT,"
					+"msgtype TEXT,"
					+"message TEXT,"
					+"notrecvcount INT DEFAULT 0," 
					+"senderror INT DEFAULT 0);");

		}catch(Exception e){}
	}
	//채탱방명을 얻기
		String GetChattingRoomName(String _roomid)
		{
			String sql_query = "SELECT roomid, roomname FROM tbl_chatting_room WHERE roomid = ?";
			String roomName = "";
			try {
				Cursor _cursor = mDatabase.rawQuery(sql_query, new String[] {_roomid});
				if(null != _cursor)
				{
					boolean _result = _cursor.moveToFirst();
					if(false != _result)
					{
						int _rowcount = _cursor.getCount();
						if(_rowcount>0)
						{
							roomName = _cursor.getString(_cursor.getColumnIndex("roomname"));
							
						}
						
					}
					_cursor.close();
				}
			} catch (Exception e) {
			}
			return roomName;
		}
		
	//채팅방을 추가하거나 이미 있으면 갱신
		void InsertChattingRoom(String _roomid, String _group, String _batchcount, String _notrecvcount, String _lastchat, long _lastdate,String _alias)
		{
			String _jids = "";
			String _names = "";
			String sql_query = "SELECT roomid FROM tbl_chatting_room WHERE roomid = ?";
			Cursor _cursor = mDatabase.rawQuery(sql_query, new String[] {_roomid});
			if(_cursor == null)				//락체없다.
				{
					boolean _first = true;
					String[] tg = _group.split(";");
					for (String s : tg)
					{
						///0이 아이디 1이 별명.
						String[] _name = s.split(":");
						if(_first != true)
							{
								_jids += ",";
								_names += ",";
							}							
						else
							_first = false;

						if(_name[0].indexOf("/")!=-1)
							_jids += _name[0].substring(0,_name[0].indexOf("/"));
						else
							_jids += _name[0];
						_names += _name[1];
						
					}
					ContentValues values = new ContentValues();
					values.put( "roomid", _roomid);
					values.put( "jids", _jids);
					values.put( "names", _names);
					values.put( "newcount", _batchcount);
					values.put( "notrecvcount", _notrecvcount);
					values.put( "lastdate", _lastdate);
					values.put( "lastmessage", _lastchat);
					values.put( "roomname", _alias);
					mDatabase.insert("tbl_chatting_room",null, values);
				}
			else	//락체 있다
			{
				if(_cursor.moveToFirst())			//첫 행으로 이동
					{
						int _rowcount = _cursor.getCount();
						if(_rowcount>0)							//행 개수
						{
							boolean _first = true;
							String[] tg = _group.split(";");
							for (String s : tg)
							{
								///0이 아이디 1이 별명.
								String[] _name = s.split(":");
								if(_first != true)
									{
										_jids += ",";
										_names += ",";
									}							
								else
									_first = false;

								if(_name[0].indexOf("/")!=-1)
									_jids += _name[0].substring(0,_name[0].indexOf("/"));
								else
									_jids += _name[0];
								_names += _name[1];
								
							}
							ContentValues values = new ContentValues();
							values.put( "jids", _jids);
							values.put( "names", _names);
							values.put( "newcount", _batchcount);
							values.put( "notrecvcount", _notrecvcount);
							values.put( "lastdate", _lastdate);
							values.put( "lastmessage", _lastchat);
							values.put( "roomname", _alias);
							mDatabase.update("tbl_chatting_room",values,"roomid=?",new String[] {_roomid});
							
						}
						else
						{
							boolean _first = true;
							String[] tg = _group.split(";");
							for (String s : tg)
							{
								///0이 아이디 1이 별명.
								String[] _name = s.split(":");
								if(_first != true)
									{
										_jids += ",";
										_names += ",";
									}							
								else
									_first = false;

								if(_name[0].indexOf("/")!=-1)
									_jids += _name[0].substring(0,_name[0].indexOf("/"));
								else
									_jids += _name[0];
								_names += _name[1];
								
							}
							ContentValues values = new ContentValues();
							values.put( "roomid", _roomid);
							values.put( "jids", _jids);
							values.put( "names", _names);
							values.put( "newcount", _batchcount);
							values.put( "notrecvcount", _notrecvcount);
							values.put( "lastdate", _lastdate);
							values.put( "lastmessage", _lastchat);
							values.put( "roomname", _alias);
							mDatabase.insert("tbl_chatting_room",null, values);	
						}
						
					}
				else
				{
					boolean _first = true;
					String[] tg = _group.split(";");
					for (String s : tg)
					{
						///0이 아이디 1이 별명.
						String[] _name = s.split(":");
						if(_first != true)
							{
								_jids += ",";
								_names += ",";
							}							
						else
							_first = false;

						if(_name[0].indexOf("/")!=-1)
							_jids += _name[0].substring(0,_name[0].indexOf("/"));
						else
							_jids += _name[0];
						_names += _name[1];
						
					}
					ContentValues values = new ContentValues();
					values.put( "roomid", _roomid);
					values.put( "jids", _jids);
					values.put( "names", _names);
					values.put( "newcount", _batchcount);
					values.put( "notrecvcount", _notrecvcount);
					values.put( "lastdate", _lastdate);
					values.put( "lastmessage", _lastchat);
					values.put( "roomname", _alias);
					mDatabase.insert("tbl_chatting_room",null, values);
				}
			}								
			if(_cursor != null)
				_cursor.close();
    	}
	//그룹채팅룸 추가
		void InsertChattingRoom(String _roomid, String _group)
		{
			String _jids = "";
			String _names = "";
			String sql_query = "SELECT roomid FROM tbl_chatting_room WHERE roomid = ?";
			Cursor _cursor = mDatabase.rawQuery(sql_query, new String[] {_roomid});
			if(_cursor == null)				//락체없다.
				{
					boolean _first = true;
					String[] tg = _group.split(";");
					for (String s : tg)
					{
						///0이 아이디 1이 별명.
						String[] _name = s.split(":");
						if(_first != true)
							{
								_jids += ",";
								_names += ",";
							}							
						else
							_first = false;

						if(_name[0].indexOf("/")!=-1)
							_jids += _name[0].substring(0,_name[0].indexOf("/"));
						else
							_jids += _name[0];
						_names += _name[1];
						
					}
					ContentValues values = new ContentValues();
					values.put( "roomid", _roomid);
					values.put( "roomname", _names);
					values.put( "jids", _jids);
					values.put( "names", _names);
					mDatabase.insert("tbl_chatting_room",null, values);
				}
			else	//락체 있다
			{
				if(_cursor.moveToFirst())			//첫 행으로 이동
					{
						int _rowcount = _cursor.getCount();
						if(_rowcount>0)							//행 개수
						{
							boolean _first = true;
							String[] tg = _group.split(";");
							for (String s : tg)
							{
								///0이 아이디 1이 별명.
								String[] _name = s.split(":");
								if(_first != true)
									{
										_jids += ",";
										_names += ",";
									}							
								else
									_first = false;

								if(_name[0].indexOf("/")!=-1)
									_jids += _name[0].substring(0,_name[0].indexOf("/"));
								else
									_jids += _name[0];
								_names += _name[1];
								
							}
							ContentValues values = new ContentValues();
							values.put( "jids", _jids);
							values.put( "names", _names);
							mDatabase.update("tbl_chatting_room",values,"roomid=?",new String[] {_roomid});
							
						}
						else
						{
							boolean _first = true;
							String[] tg = _group.split(";");
							for (String s : tg)
							{
								///0이 아이디 1이 별명.
								String[] _name = s.split(":");
								if(_first != true)
									{
										_jids += ",";
										_names += ",";
									}							
								else
									_first = false;

								if(_name[0].indexOf("/")!=-1)
									_jids += _name[0].substring(0,_name[0].indexOf("/"));
								else
									_jids += _name[0];
								_names += _name[1];
								
							}
							ContentValues values = new ContentValues();
							values.put( "roomid", _roomid);
							values.put( "jids", _jids);
							values.put( "names", _names);
							values.put( "roomname", _names);
							mDatabase.insert("tbl_chatting_room",null, values);	
						}
						
					}
				else
				{
					boolean _first = true;
					String[] tg = _group.split(";");
					for (String s : tg)
					{
						///0이 아이디 1이 별명.
						String[] _name = s.split(":");
						if(_first != true)
							{
								_jids += ",";
								_names += ",";
							}							
						else
							_first = false;

						if(_name[0].indexOf("/")!=-1)
							_jids += _name[0].substring(0,_name[0].indexOf("/"));
						else
							_jids += _name[0];
						_names += _name[1];
						
					}
					ContentValues values = new ContentValues();
					values.put( "roomid", _roomid);
					values.put( "roomname", _names);
					values.put( "jids", _jids);
					values.put( "names", _names);
					mDatabase.insert("tbl_chatting_room",null, values);
				}
			}								
			if(_cursor != null)
				_cursor.close();
    	}
	// 채팅 메시지를 추가
		void InsertChattingData(String roomid, String fromjid, String fromname, long recvdate,
				long readdate, String realrecvdate, String realusername, String msgtype,
				String message)
		{
				try{
					Date n = new Date(recvdate);
					String df = (String) DateFormat.format("yyyy년 M월 d일", n);
					boolean _exist = ExistDate(roomid,df);
					if(_exist == false)
					{
						Date d = new Date(recvdate / 1000 * 1000);
						d.setYear(n.getYear());
						d.setMonth(n.getMonth());
						d.setDate(n.getDate());
						d.setHours(0);
						d.setMinutes(0);
						d.setSeconds(0);
						long ld = d.getTime();
						
						ContentValues values = new ContentValues();
						values.put( "roomid", roomid);
						values.put( "fromjid", "DATE");
						values.put( "fromname", fromname);
						values.put( "recvdate", ld );
						values.put( "msgtype", "date");
						values.put( "message", df);
						mDatabase.insert("tbl_chatting_msg",null, values);
					}
					
				}catch(Exception e){}
				ContentValues values = new ContentValues();
				values.put( "roomid", roomid);
				values.put( "fromjid", fromjid);
				values.put( "fromname", fromname);
				values.put( "recvdate", recvdate);
				values.put( "readdate", readdate);
				values.put( "realrecvdate", realrecvdate);
				values.put( "realusername", realusername);
				values.put( "msgtype", msgtype);
				values.put( "message", message);
				mDatabase.insert("tbl_chatting_msg",null, values);

				if(msgtype.equals("image")){
					ChangeChattingRoomInfo(roomid, MyApplication.getAppContext().getResources().getString(R.string.tong_msg89), recvdate);
				}
				else if(msgtype.equals("video")){
					ChangeChattingRoomInfo(roomid, MyApplication.getAppContext().getResources().getString(R.string.tong_msg98), recvdate);
				}
				else if(msgtype.equals("Record")){
					ChangeChattingRoomInfo(roomid, MyApplication.getAppContext().getResources().getString(R.string.tong_msg87), recvdate);
				}
				else
					ChangeChattingRoomInfo(roomid, message,recvdate);
		}			
	//방ID얻기
	String GetRoomID(String _jids)
		{
			String roomid = "";			
			try {
				String sql_query = "SELECT roomid,jids FROM tbl_chatting_room WHERE jids = ?";
				Cursor _cursor = mDatabase.rawQuery(sql_query, new String[] {_jids});
				if(_cursor == null)				//락체가 없으면
					return "";
				else
					{
						_cursor.moveToFirst();
						int _rowcount = _cursor.getCount();
						if(_rowcount<=0)
						{
							_cursor.close();
							return "";
						}
						roomid  =_cursor.getString(_cursor.getColumnIndex("roomid"));
						_cursor.close();
	
					}
			} catch (Exception e) {
				
			}
			return roomid;
		}



	// 채팅방의 마지막메세지가 수신된 시간과 최종 메세지를 고친다.
	void ChangeChattingRoomInfo(String roomid, String message, long lastrecvdate)
			{
			try{			
				String query = "UPDATE tbl_chatting_room SET lastmessage = ?, lastdate="+lastrecvdate+", newcount=newcount+1 WHERE roomid=?";
		
				mDatabase.execSQL(query, new Object[] {message, roomid});
			}catch(Exception e){}
			}

	// 채탱방명 변경
		void ChangChattingRoomName(String roomid, String roomname)
		{
			String query = "UPDATE tbl_chatting_room SET roomname=? WHERE roomid=?";
			mDatabase.execSQL(query, new Object[] {roomname, roomid});
		}


	//채탱방 대화상태 변경
		void ChangeChattingRead(String roomid, String realrecvdate)//대화상태변경
		{
			String query = "UPDATE tbl_chatting_msg SET readdate = 1 WHERE roomid=? AND realrecvdate=?";
			mDatabase.execSQL(query, new Object[] {roomid, realrecvdate});
		}


	//날자가 있는가를 확인
		boolean ExistDate(String _roomid, String _date)
		{
			String sql_query = "SELECT roomid,message,msgtype FROM tbl_chatting_msg WHERE roomid = ? AND msgtype='date' AND message=?";
			//존재여부를 확인한다. date change
			Cursor _cursor = mDatabase.rawQuery(sql_query, new String[] {_roomid, _date});
			if(_cursor != null)
			{
				_cursor.moveToFirst();
				int rowcount = _cursor.getCount();
				_cursor.close();
				if(rowcount>0)
					return true;
			}
			
			return false;
		}




	//수신되지 않은 수를 갱신한다.
		void ChangeChattingNotRecvCount(String _roomid, String _data)
		{
				String[] dates = _data.split(",");
			  if(dates.length>=1){
			        for (int i=0 ; i<dates.length; i++){
			              try{
			                           // 수신순간을 찾는다.
			                String[] v = dates[i].split(":");
			                
			                
			                String query = "UPDATE tbl_chatting_msg SET notrecvcount=? WHERE roomid=? AND recvdate=?";
			                mDatabase.execSQL(query, new Object[] {v[1], _roomid, v[0]});
			              }catch(Exception e){
			                // 실패한 항목만 건너뛴다.
			              }
			        }
			  }
			}
		//모든 방에서 읽지 않는 메세지수 검출
		int GetNewMessageCount()
			{
			  String mquery = "SELECT SUM(newcount) FROM tbl_chatting_room";
			  SQLiteStatement ss = mDatabase.compileStatement(mquery);
			  int _count = (int)ss.simpleQueryForLong();
			  ss.close();
			  return _count;
			}
				
		//방안에서 읽지 않는 메세지수 검출
		int GetNotrecvCount(String _roomid)
			{
			  String _query = "SELECT notrecvcount FROM tbl_chatting_room WHERE roomid=?";
			  SQLiteStatement ss = mDatabase.compileStatement(_query);
			  ss.bindString(1, _roomid);
			  int _count = (int)ss.simpleQueryForLong();
			  ss.close();
			  return _count;
			}
		              
					//이 방의 읽지 않는 메세지수를 0으로 만든다.
		void SetDefaultRoomCount(String roomid)
				{
			        try{
			              String query = "UPDATE tbl_chatting_room SET newcount=0 WHERE roomid=?";
			              mDatabase.execSQL(query, new Object[] {roomid});
			        }catch(Exception e){}
				}
						
					//읽지 않는 메세지 갯수 갱신
		void ReleaseRoomNewCount()
		{
			try{
								String query = "UPDATE tbl_chatting_room SET newcount=0";
												mDatabase.execSQL(query);
			}catch(Exception e){}
		}
		

	//그룹채팅명 변경
	    void ChangeChattingRoomName( String _roomid, String _roomname)
		{
			ContentValues values = new ContentValues();
			values.put( "roomname", _roomname);
			mDatabase.update("tbl_chatting_room",values,"roomid=?",new String[] {_roomid});
		}
	//그루핑채팅에 사용자 추가
		void ChangeChattingRoomMember(String _roomid, String _jids, String _name)
		{
			ContentValues values = new ContentValues();
			values.put( "jids", _jids);
			values.put( "names", _name);
			mDatabase.update("tbl_chatting_room",values,"roomid=?",new String[] {_roomid});
		}

	//채팅방 정보를 가져온다.
	    Cursor GetChattingRoomCursor()
		{
			return mDatabase.query("tbl_chatting_room",
					new String[] {"_id","roomid","roomname","jids",
						"names","newcount","etc1","lastdate",
							"lastmessage"}, null, null, null, null, "lastdate DESC");
		}
	//채탱방 대화자료를 얻는다. 읽지 않은 자료만 얻는다.

		Cursor GetChattingNotRead(String _roomid)		
		{
			try{
			return mDatabase.query("tbl_chatting_msg",
					new String[] {"roomid","recvdate","readdate",
					"realrecvdate","realusername"}, "roomid=? AND readdate = 0",new String[] {_roomid}, null, null, null);
			}catch(Exception e){}
			return null;
		}

	//채탱방 대화 포함으로 자료를 얻는다.
		Cursor GetChattingItemCursor(String _roomid)				
		{
			try{
			return mDatabase.query("tbl_chatting_msg",
					new String[] {"_id","roomid","fromjid",
						"fromname","recvdate","readdate",
							"msgtype","message","notrecvcount",
							"senderror"}, "roomid=?",
								new String[] {_roomid},null, null, "recvdate ASC");
			}catch(Exception e){}
			return null;
		}

	//수신되지 않은 수를 얻는다.
		String GetChattingNotRecvCount(String _roomid)
		{
			try{
				//recvdate를 원소로 하는 목록을 작성한다.
				String query = "";
				Cursor _cursor =mDatabase.query("tbl_chatting_msg",
						new String[] {"roomid","recvdate",
							"msgtype","notrecvcount"}, "roomid=? AND notrecvcount <> 0",
								new String[] {_roomid},null, null, null, null);
				if(_cursor == null)					return null;
				query = "";
				if(_cursor.moveToFirst())
				{
					do{
                        String recvdate = _cursor.getString(_cursor.getColumnIndex("recvdate"));
                        query +=recvdate;
                        query +=",";
                }
                while(_cursor.moveToNext());
        }
				else
				{
					_cursor.close();
					return null;
				}
			_cursor.close();
			return query;
		} catch(Exception e)
		{
		}
		return null;
		}

		long GetChattingList(String _roomid, ArrayList<com.sydedex.smartie.im.chatting_item> chatlist)
		{			
			long lastdate = 0;
			try{
			//채탱전체자료를 얻는다.
				Cursor _cursor = mDatabase.query("tbl_chatting_msg",
						new String[] {"roomid","fromjid","fromname","recvdate",
							"readdate","msgtype","message","notrecvcount",
							"senderror"}, "roomid=?",new String[] {_roomid},null, null, null,null);

				if(_cursor != null){
					if(_cursor.moveToFirst()){
						boolean _newday;
						do{
							_newday = CfxDate.GetDateGapToDay(lastdate, _cursor.getLong(_cursor.getColumnIndex("recvdate")));
							if(_newday==true)
							{
								chatlist.add(new chatting_item(1, _cursor.getString(_cursor.getColumnIndex("fromjid")),
								                _cursor.getString(_cursor.getColumnIndex("fromname")),
								                _cursor.getLong(_cursor.getColumnIndex("recvdate")),
								                _cursor.getLong(_cursor.getColumnIndex("readdate")),
								                _cursor.getString(_cursor.getColumnIndex("msgtype")),
								                _cursor.getString(_cursor.getColumnIndex("message")),
								                _cursor.getInt(_cursor.getColumnIndex("notrecvcount")),
								                _cursor.getInt(_cursor.getColumnIndex("senderror"))));
								
								lastdate = _cursor.getLong(_cursor.getColumnIndex("recvdate"));
							}

							chatlist.add(new chatting_item(0, _cursor.getString(_cursor.getColumnIndex("fromjid")),
							                _cursor.getString(_cursor.getColumnIndex("fromname")),
							                _cursor.getLong(_cursor.getColumnIndex("recvdate")),
							                _cursor.getLong(_cursor.getColumnIndex("readdate")),
							                _cursor.getString(_cursor.getColumnIndex("msgtype")),
							                _cursor.getString(_cursor.getColumnIndex("message")),
							                _cursor.getInt(_cursor.getColumnIndex("notrecvcount")),
							                _cursor.getInt(_cursor.getColumnIndex("senderror"))));
						}while(_cursor.moveToNext());
					}
					_cursor.close();
				}
			}catch(Exception e){ }
			return lastdate;

	}



	//그룹채팅방을 삭제한다.
		void DeleteChattingRoom(String _roomid)
			{
				try{
				//채팅방에 속한 채팅자료를 모두 삭제
				mDatabase.delete("tbl_chatting_msg", "roomid=?", new String[] {_roomid});
				//방삭제
				mDatabase.delete("tbl_chatting_room", "roomid=?", new String[] {_roomid});
			}catch(Exception e){}
		}

}
