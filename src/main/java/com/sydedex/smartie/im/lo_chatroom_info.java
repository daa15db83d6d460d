/*
 * Shows a chat room's details and returns the user's choice to the calling activity. The members
 * string from the intent is parsed into bare jids, and every member after the first gets a
 * clickable row that opens that person's details. Tapping the room label opens an inner dialog
 * that renames the room on screen and through UCService. Adding members goes through
 * lo_search_member. Its result, or the exit button, is sent back with a "type" extra of 0 or 1,
 * and the activity then finishes.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class lo_chatroom_info extends Activity implements View.OnClickListener {

	/**
	 * Request code for the lo_search_member call, matched in onActivityResult.
	 */
	private final int ADD_MEMBER = 1;
	String mMembers;
	String mRoomName;
	String mRoomID;

	/**
	 * Bare jids parsed from mMembers, kept in order; the tag on each member row is an index into
	 * this list.
	 */
	ArrayList<String> mExistMembers = new ArrayList<String>();
	GlobalStorage mStorage = new GlobalStorage();
	
	CustomizeDialog_EditBox mDialogEditRoomName = null;
	TextView mTV_RoomName = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_chatroom_info);

		Bundle b = getIntent().getExtras();
		mMembers = b.getString("members");
		mRoomName = b.getString("roomname");
		mRoomID = b.getString("roomid");
		// Expects the extras members, roomname and roomid. The members string is parsed here
		// because the rows built below read mExistMembers.
		SetExistMembers(mMembers);
		mStorage.init(getApplicationContext());

		((Button) findViewById(R.id.lo_chatroom_info_bt_add_member)).setOnClickListener(this);
		((Button) findViewById(R.id.lo_chatroom_info_bt_exit)).setOnClickListener(this);
		
		mTV_RoomName = (TextView) findViewById(R.id.lo_chatroom_info_tv_roomname);
		
		mTV_RoomName.setText(mRoomName);
		mTV_RoomName.setOnClickListener(this);

		LinearLayout ll = (LinearLayout) findViewById(R.id.lo_chatroom_info_ll_members);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
		TextView tv;
		// One params object is shared by all member rows: full width with 5-pixel top and bottom
		// margins.
		params.setMargins(0, 5, 0, 5);
		// layout 설정

		int count = 0;
		for (String _member : mExistMembers) {
			// the first member is skipped; the tag holds the index into mExistMembers
			if( count != 0 ) {
				tv = new TextView(this);
				tv.setBackgroundResource(R.drawable.btn_textbox);
				tv.setTextColor(Color.BLACK);
				// The row text is the person's name, position and department, each looked up
				// through UCService by jid.
				tv.setText(UCService.GetPersonName(_member) + "  " + UCService.GetPersonPosition(_member) + "/"
						+ UCService.GetPersonDepartname(_member));

				tv.setTag(count);
				tv.setLayoutParams(params);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setPadding(10, 0, 0, 0);
				// These TextViews get no id, so their clicks fall to the default branch of
				// onClick.
				tv.setOnClickListener(this);

				ll.addView(tv);
			}
			++count;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lo_chatroom_info_tv_roomname:
			OnClickChangeRoomName();
			break;
		case R.id.lo_chatroom_info_bt_add_member:
			OnClickAddMember();
			break;
		case R.id.lo_chatroom_info_bt_exit:
			OnClickExit();
			break;
		default:
			// Only member rows should reach this branch; the tag is the Integer index set when the
			// row was built.
			int _id = (Integer) v.getTag();
			OnClickMembers(_id);
			break;
		}
	}
	
	void OnClickChangeRoomName() {
		// The dialog is built once and reused, and each opening resets its title and prefills the
		// current room name.
		if ( mDialogEditRoomName == null )
			mDialogEditRoomName = new CustomizeDialog_EditBox(this,	R.style.Transparency_dialog);	

		mDialogEditRoomName.SetCustomTitle( 1, getResources().getString(R.string.tong_chattingroom_change_info_msg1),mRoomName);
		mDialogEditRoomName.show();		
	}

	void OnClickAddMember() {
		Intent intent = new Intent(this, lo_search_member.class);
		// Passes the unparsed members string on to the search screen.
		intent.putExtra("members", mMembers);
		startActivityForResult(intent, ADD_MEMBER);		
	}

	void OnClickExit() {
		Intent intent = new Intent();
		// Type 1 marks the exit button; AR_AddMember uses type 0 for new members.
		intent.putExtra("type",1);
		setResult(RESULT_OK, intent);
		finish();
	}

	void OnClickMembers(int _index) {
		String _jid = mExistMembers.get(_index);
		
		Intent intent = new Intent(this, lo_person_detail.class);
		intent.putExtra("jid", _jid);
		intent.putExtra("install", true);
		startActivity(intent);
	}

	void SetExistMembers(String _values) {
		// Entries are split on ';' and take the form jid[/suffix]:rest. Each keeps the part before
		// ':' and cuts it at the first '/'; for example, "a@h/r:Al;b@h:Bo" yields a@h and b@h.
		// Entries of 0 or 1 characters are skipped.
		String[] tg = _values.split(";");
		for (String _t : tg) {
			if (_t.length() > 1) {
				String[] _name = _t.split(":");
				if (_name[0].indexOf("/") != -1) {
					mExistMembers.add(_name[0].substring(0, _name[0].indexOf("/")));
				} else {
					mExistMembers.add(_name[0]);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ADD_MEMBER:
				AR_AddMember(data);
				break;
			}
		}
	}
	
	void AR_AddMember( Intent _data ) {
		// Forwards the new members string with type 0 and finishes at once, leaving the caller to
		// apply it.
		String _members = _data.getExtras().getString("members");
		Intent intent = new Intent();
		intent.putExtra("type", 0);
		intent.putExtra("members", _members);
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void onPause() {
		// The flag is cleared and the receiver unregistered here, pairing with onResume.
		UCService.mbRunning = false;
		unregisterReceiver(mReceiver);
		
		super.onPause();
	}
	
	protected void onResume() {
		UCService.mbRunning = true;
		IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE");
		intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
		registerReceiver(mReceiver, intentfilter);
		
		super.onResume();
	}

	/**
	 * RECEIVER INTENT MESSAGE
	 */
	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions are handled the same way and show the "message" extra.
			if (intent.getAction().equals("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE")) {
				RecvPushToast(intent.getStringExtra("message"));
			}
			else if ( intent.getAction().equals("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE")) {
				RecvPushToast(intent.getStringExtra("message"));
			}
		}
	};

	void RecvPushToast( String _message ) {
		Toast toast = new Toast(this);
		View view = View.inflate(this, R.layout.custom_c2dm_toast, null );

		TextView tv_name = (TextView) view.findViewWithTag("name");
		TextView tv_message = (TextView) view.findViewWithTag("message");
		tv_message.setText(_message);
		tv_name.setText(getResources().getString(R.string.app_name));
		
		toast.setView(view);
		// The toast is centered and shifted 100 pixels up.
		toast.setGravity(Gravity.CENTER, 0, -100);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();			
	}
	
	/**
	 * CUSTOMIZE DIALOG CLASS
	 */
	public class CustomizeDialog_EditBox extends Dialog implements android.view.View.OnClickListener {

		/**
		 * Stays -1 until SetCustomTitle stores a type.
		 */
		int mType = -1;

		public CustomizeDialog_EditBox(Context context, int theme) {
			super(context, theme);

			// Dialog에서 사용할 레이아웃 XML 객체를 생성.
			setContentView(R.layout.dialog_editbox);

			findViewById(R.id.dialog_editbox_bt_ok).setOnClickListener(this);
			findViewById(R.id.dialog_editbox_bt_cancel).setOnClickListener(this);
		}

		/**
		 * Stores the type, sets the title, and prefills the edit field with the given room name.
		 */
		public void SetCustomTitle(int _type, String _title, String _roomname) {
			mType = _type;

			TextView tv = (TextView) this.findViewById(R.id.dialog_editbox_tv_title);
			tv.setText(_title);
			
			TextView tv_message = (TextView) this.findViewById(R.id.dialog_editbox_et_message);
			tv_message.setText(_roomname);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.dialog_editbox_bt_ok:
				// OK passes the field's text on, then clears the field and closes; cancel only
				// clears and closes.
				TextView tv = (TextView) this.findViewById(R.id.dialog_editbox_et_message);
				OnClickOKButton(tv.getText().toString());
				tv.setText("");
				// mDialogEditRoomName is this same dialog, created lazily in
				// OnClickChangeRoomName.
				mDialogEditRoomName.dismiss();
				break;
			case R.id.dialog_editbox_bt_cancel:
				((TextView) this.findViewById(R.id.dialog_editbox_et_message)).setText("");
				mDialogEditRoomName.dismiss();
				break;
			}
		}

		void OnClickOKButton( String _name ) {
			// An empty name is ignored. Otherwise the stored name and the label update, and the
			// new alias is sent with the room id.
			if( _name.length() > 0 ) {
				mRoomName = _name;				
				mTV_RoomName.setText(mRoomName);
				UCService.SendChangeRoomAlias(mRoomID, _name);
			}			
		}

	}
}
