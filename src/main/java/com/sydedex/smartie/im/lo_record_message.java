/*
 * Lists chat rooms from a Cursor supplied by UCService.mChattingMgr through chatting_room_adapter.
 * The cursor is opened once in onCreate, refreshed with requery in onResume, on REFRESH_DATA and
 * after leaving a room, and closed in onDestroy. A tap or the popup's enter button reads the room
 * id, name and comma-separated participant jids and names from tagged row views and opens
 * lo_chatting with a "key" string built from them. The popup's exit button deletes the room
 * locally and sends an exit message over XMPP. The activity registers itself in
 * UCService.mlo_record_message and sets UCService.mbRunning while it is in the foreground.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydedex.smartie.im.db.tbl_chattingmsg;
import com.sydedex.smartie.im.db.tbl_chattingroom;

public class lo_record_message extends Activity{
	
	public static final int REFRESH_DATA = 0;

	long mBackKeyCheck = 0;
	/**
	 * Initialised in onCreate with the application context; it supplies the user's jid and display
	 * name for the exit message.
	 */
	GlobalStorage mStorage = new GlobalStorage();
	
	Cursor mCursor = null;
	ListView mlv_Main;
	
	chatting_room_adapter mChattingRoomAdapter = null;
	CustomizeDialog_ChattingRoom_Popup mChattingRoomPopup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_record_message);
		UCService.mlo_record_message = this;
		
		mStorage.init(this.getApplicationContext());
		
		mlv_Main = (ListView)findViewById(R.id.lo_record_message_listview);
		
		mCursor = UCService.mChattingMgr.GetChattingRoomCursor();
		// The adapter is built with the chatting manager's context, not this activity.
		mChattingRoomAdapter = new chatting_room_adapter(UCService.mChattingMgr.mContext, mCursor);
		mlv_Main.setAdapter(mChattingRoomAdapter);
		
		mChattingRoomPopup =  new CustomizeDialog_ChattingRoom_Popup(getParent(), R.style.Transparency_dialog);
		mChattingRoomPopup.getWindow().setGravity(Gravity.BOTTOM);
		
		mlv_Main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				Intent intent = new Intent(lo_record_message.this, lo_chatting.class);
				
				// Row data is read from views carrying these tags, so the adapter's row layout
				// must provide all four; a missing one throws here.
				TextView tv_roomid = (TextView)v.findViewWithTag("roomid");
				TextView tv_name = (TextView)v.findViewWithTag("name");
				TextView tv_orgjids = (TextView)v.findViewWithTag("org_jids");
				TextView tv_orgnames = (TextView)v.findViewWithTag("org_names");
				
				intent.putExtra("roomid", tv_roomid.getText().toString());
				intent.putExtra("roomname", tv_name.getText().toString());
				
				// Jids and names are parallel comma-separated lists, so names must have at least
				// as many entries as jids. For example, "a,b" with "A,B" gives key "a:A;b:B;",
				// with each pair ending in ';'. A single jid gives jid + ":" + room name.
				String[] jids = tv_orgjids.getText().toString().split(",");
				String[] names = tv_orgnames.getText().toString().split(",");
				
				if(jids.length > 1){
					String keyvalues = "";
					for(int x = 0; x < jids.length; x++){
						UCService.GetPersonName(jids[x]);
						keyvalues += jids[x] + ":" + names[x];
						keyvalues += ";";
					}
					intent.putExtra("key", keyvalues);
				}else{
					intent.putExtra("key", tv_orgjids.getText().toString() + ":" + tv_name.getText().toString());
				}
				
				startActivity(intent);
				
			}
		});
		
		mlv_Main.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
				// Any failure while reading the row, such as a missing tagged view, skips the
				// popup; true is still returned so no tap follows.
				try{
					TextView tv_roomid = (TextView)view.findViewWithTag("roomid");
					TextView tv_name = (TextView)view.findViewWithTag("name");
					TextView tv_orgjids = (TextView)view.findViewWithTag("org_jids");
					TextView tv_orgnames = (TextView)view.findViewWithTag("org_names");
					
					ShowChattingRoomPopup(tv_roomid.getText().toString(), tv_name.getText().toString(), tv_orgjids.getText().toString(), tv_orgnames.getText().toString());
				}catch(Exception e){}
				return true;
			}
		});
		
	}
	
	/**
	 * Updates only the room id; the popup's other fields keep whatever the last four-argument call
	 * stored.
	 */
	void ShowChattingRoomPopup(String _roomid){
		mChattingRoomPopup.SetChattingRoom(_roomid);
		mChattingRoomPopup.show();
	}
	
	void ShowChattingRoomPopup(String _roomid, String _roomname, String _jids, String _names){
		mChattingRoomPopup.SetChattingRoom(_roomid, _roomname, _jids, _names);
		mChattingRoomPopup.show();
	}
	
	@Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Intent intent = new Intent();
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Inner class so its buttons call the outer activity's handlers; SetChattingRoom must run
	 * before show().
	 */
	public class CustomizeDialog_ChattingRoom_Popup extends Dialog implements View.OnClickListener {
		
		String mRoomid;
		String mRoomname;
		String mJids;
		String mNames;
		
		public CustomizeDialog_ChattingRoom_Popup(Context context, int theme) {
	    	super(context, theme);
	        this.setContentView(R.layout.dialog_record_message_popup);
	          
	        findViewById(R.id.record_message_popup_exit).setOnClickListener(this); 
	        findViewById(R.id.record_message_popup_inchatting).setOnClickListener(this);
	    }
		
		@Override
	    public void onClick(View v) {
	    	switch(v.getId()){
	        	case R.id.record_message_popup_inchatting:
	        		OnClickMessageInRoom(mRoomid, mRoomname, mJids, mNames);
	        		// hide() keeps the dialog for reuse on the next long press.
	        		mChattingRoomPopup.hide();
	        		break;
	        	case R.id.record_message_popup_exit:
	        		OnClickMessageExit(mRoomid);
	        		mChattingRoomPopup.hide();
	        		break;
	    	}
		}
		
		void SetChattingRoom(String _roomid){
			mRoomid = _roomid;
		}
		
		void SetChattingRoom(String _roomid, String _roomname, String _jids, String _names){
			mRoomid = _roomid;
			mRoomname = _roomname;
			mJids = _jids;
			mNames = _names;
		}
	}
	
	void OnClickMessageInRoom(String _roomid, String _roomname, String _jids, String _names){
		
		Intent intent = new Intent(this, lo_chatting.class);
		intent.putExtra("roomid", _roomid);
		intent.putExtra("roomname", _roomname);
		
		// Builds the same key format as a tap on the row, but with one jid it pairs the jid with
		// _names rather than the room name.
		String[] jids = _jids.split(",");
		String[] names = _names.split(",");
		
		if(jids.length > 1){
			String keyvalues = "";
			for(int x = 0; x < jids.length; x++){
				UCService.GetPersonName(jids[x]);
				keyvalues += jids[x] + ":" + names[x];
				keyvalues += ";";
			}
			intent.putExtra("key", keyvalues);
		}else{
			intent.putExtra("key", _jids + ":" + _names);
		}
		
		startActivity(intent);
	}
	
	void OnClickMessageExit(String _roomid){
		// The room and its messages are removed locally first, and the cursor is requeried so the
		// room drops out of the list before the server is told.
		tbl_chattingroom.Delete(this, _roomid);
		tbl_chattingmsg.Delete(this, _roomid);
		
		mCursor.requery();
		mChattingRoomAdapter.notifyDataSetChanged();
		long time = System.currentTimeMillis();
		// Identity sent with the exit message, in the form jid + "/" + resource + ":" + display
		// name; the time is epoch milliseconds as a decimal string.
		String _use = mStorage.getJID()+"/"+UCService.mResource+":"+mStorage.getMyName();
		UCService.XMPP_SendExitChatMessage(_roomid, _use, Long.toString(time));
		
		UCService.SetNewMessageCount();
	}
	
	void UpdateMessageData(){
		handler.sendMessage(Message.obtain(handler, REFRESH_DATA));
	}
	
    /**
     * Bound to the main thread's Looper at construction, so the requery and the adapter
     * notification run on the UI thread.
     */
    Handler handler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		switch(msg.what){
    			case REFRESH_DATA:
    				mCursor.requery();
    				mChattingRoomAdapter.notifyDataSetChanged();
    				break;
    		}
    	}
    };
    
    @Override
	protected void onResume() {
		UCService.mbRunning = true;
		UCService.mlo_record_message = this;
		// The cursor is requeried each time the screen returns, so the list reflects rooms changed
		// while it was hidden.
		mCursor.requery();
		mChattingRoomAdapter.notifyDataSetChanged();
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		UCService.mbRunning = false;
		UCService.mlo_record_message = null;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mChattingRoomPopup.dismiss();
		// The cursor is closed only here, matching its single open in onCreate.
		mCursor.close();
		super.onDestroy();
	}
}
