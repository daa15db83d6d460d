/*
 * Deletes every tbl_chatting_room row whose roomid matches the id. It opens or creates
 * cfx_tong.db, deletes with a bound argument, then closes the database.
 */
package com.sydedex.smartie.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class tbl_chattingroom {
	public static void Delete(Context _c, String _id) {
		SQLiteDatabase mdb = _c.openOrCreateDatabase("cfx_tong.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		mdb.delete("tbl_chatting_room", "roomid=?", new String[] { String.valueOf(_id) });
		mdb.close();
	}
	
	
}
