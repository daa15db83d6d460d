/*
 * Lets the user pick a phone number from the device call log and returns it to the caller. Rows
 * come from a managed query on CallLog.Calls, and radio buttons filter them into all calls,
 * non-outgoing calls or outgoing calls. Each filter change swaps a fresh cursor into
 * AdapterCallLog. Tapping a row sends its number back as the "number" extra. While the screen is
 * resumed, chat and memo broadcasts are shown as a custom toast.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class lo_calllog extends Activity {

	ListView mLVMain;
	AdapterCallLog mAdapterCallLog = null;
	Cursor mCursor = null;
	/**
	 * Index of the radio button checked at start; 0 selects the first.
	 */
	int mSearchType = 0;
	RadioGroup mRadioGroup;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_calllog);

		mLVMain = (ListView) findViewById(R.id.lo_calllog_mainlistview);
		mRadioGroup = (RadioGroup) findViewById(R.id.lo_calllog_rg_searchtype);
		
		((RadioButton)mRadioGroup.getChildAt(mSearchType)).setChecked(true);

		// Data loads before the adapter is built so the adapter starts with a cursor. The radio
		// button is checked before the change listener is set, so that check does not trigger a
		// second load.
		LoadCallLogData(0);

		// adapter
		mAdapterCallLog = new AdapterCallLog(this, mCursor);
		mLVMain.setAdapter(mAdapterCallLog);
		mLVMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// The number is read from the row's view tagged "number", not from the cursor.
				String number = ((TextView)v.findViewWithTag("number")).getText().toString();
				CloseWithReturn(number);
			}
		});
		
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(group == mRadioGroup) {
					switch(checkedId) {
					case R.id.lo_calllog_rb_all:
						LoadCallLogData(0);
						// Hands the adapter the cursor that LoadCallLogData has just stored in
						// mCursor.
						mAdapterCallLog.changeCursor(mCursor);
						break;
					case R.id.lo_calllog_rb_recv:
						LoadCallLogData(1);
						mAdapterCallLog.changeCursor(mCursor);
						break;
					case R.id.lo_calllog_rb_send:
						LoadCallLogData(2);
						mAdapterCallLog.changeCursor(mCursor);
						break;
					default:
						break;
					}
				}
			}
		});
		
	}

	/**
	 * Releases the previous cursor, then queries newest first. Type 0 returns all calls, 1 returns
	 * every type except 2 (CallLog.Calls.OUTGOING_TYPE), and 2 returns outgoing calls only. Any
	 * other value leaves mCursor null.
	 */
	void LoadCallLogData(int _type) {

		if (mCursor != null) {
			// stopManagingCursor runs first so the activity stops tracking a cursor that is about
			// to be closed.
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = null;

		switch (_type) {
		case 0:
			mCursor = managedQuery(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
			break;
		case 1:
			mCursor = managedQuery(CallLog.Calls.CONTENT_URI, null, "type<>2", null, "date DESC");
			break;
		case 2:
			mCursor = managedQuery(CallLog.Calls.CONTENT_URI, null, "type=2", null, "date DESC");
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends RESULT_OK with the picked number and closes the screen.
	 */
	void CloseWithReturn(String _number) {
		Intent i = new Intent();
		i.putExtra("number", _number);
		setResult(RESULT_OK, i);
		finish();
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

	
	
	protected void onPause() {
		// The flag is cleared and the receiver unregistered on leaving the foreground, matching
		// the registration in onResume.
		UCService.mbRunning = false;
		unregisterReceiver(mReceiver);
		
		super.onPause();
	}
	
	protected void onResume() {
		UCService.mbRunning = true;
		// Registering here pairs with the unregister in onPause, so toasts appear only while this
		// screen is resumed.
		IntentFilter intentfilter = new IntentFilter("com.sydedex.smartie.im.action.IN_CHAT_MESSAGE");
		intentfilter.addAction("com.sydedex.smartie.im.action.IN_MEMO_MESSAGE");
		registerReceiver(mReceiver, intentfilter);
		
		super.onResume();
	}

}
