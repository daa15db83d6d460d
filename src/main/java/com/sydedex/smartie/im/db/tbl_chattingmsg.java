/*
 * Deletes every row of tbl_chatting_msg whose roomid equals the given id. It opens cfx_tong.db,
 * creating it if it is absent, and closes it afterwards.
 */
package com.sydedex.smartie.im.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class tbl_chattingmsg {
	public static void Delete(Context _c, String _id) {
		SQLiteDatabase mdb = _c.openOrCreateDatabase("cfx_tong.db", SQLiteDatabase.CREATE_IF_NECESSARY, null);
		mdb.delete("tbl_chatting_msg", "roomid=?", new String[] { String.valueOf(_id) });
		mdb.close();
	}
}
