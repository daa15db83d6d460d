/*
 * Fills call-log rows from a cursor: newView inflates row_calllog, and bindView fills it from the
 * cursor's current position. Each row gets a send or receive icon by call type, the cached contact
 * name or else the formatted number, the number with the configured access-code prefix removed,
 * and the call date.
 */
package com.sydedex.smartie.im;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public class AdapterCallLog  extends CursorAdapter {


	public AdapterCallLog(Context context, Cursor c) {
		super(context, c);
	}
	
//row_calllog.xml
    /**********************************************************************************
	* 기능 : CursorAdapter bindView
	* Input :
	* Return :
	**********************************************************************************/
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Children are found by tag, so the row layout must tag its views "name", "number", "type"
		// and "date".
		TextView tv_name = (TextView) view.findViewWithTag("name");
		TextView tv_number = (TextView) view.findViewWithTag("number");
		ImageView iv_type = (ImageView) view.findViewWithTag("type");		
		
		String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
    	// The type is read as a string and compared with the OUTGOING_TYPE code, so any other
    	// type, missed calls included, gets the receive icon.
    	if(type.equals(String.valueOf(CallLog.Calls.OUTGOING_TYPE)) == true){ // 발신이면 발신 아이콘, 아니면 수신 아이콘
    		iv_type.setImageResource(R.drawable.recordmenu_call_send);    		
    	}else{
    		iv_type.setImageResource(R.drawable.recordmenu_call_receive);    		
    	}
    	
    	String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
    	String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
    	
    	if(number != null){
    		// FMS 접속번호 제거
    		if(VoipModule.mAccessCodeFMS.length() > 0 && number.startsWith(VoipModule.mAccessCodeFMS)){
    			number = number.substring(VoipModule.mAccessCodeFMS.length(), number.length());
        	}
    	}else{
    		number = "";
    	}
     	
    	// A null or empty cached name falls back to the formatted number.
    	if(name == null){
    		tv_name.setText(PhoneNumberUtils.formatNumber(number));
    	}else{
    		if(name.length() > 0){
    			tv_name.setText(name);
    		}else{
    			tv_name.setText(PhoneNumberUtils.formatNumber(number));
    		}
    	}
    	
    	tv_number.setText(PhoneNumberUtils.formatNumber(number));
    	
    	// DATE holds epoch milliseconds; the row shows only year, month and day.
    	Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
		TextView tv_date = (TextView) view.findViewWithTag("date");
		tv_date.setText(DateFormat.format("yyyy년 M월 d일 ", date));

    	
	}

    /**********************************************************************************
	* 기능 : CursorAdapter newView
	* Input :
	* Return : View
	**********************************************************************************/
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.row_calllog, parent, false);
	}
}
