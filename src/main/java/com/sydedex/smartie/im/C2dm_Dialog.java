/*
 * Activity launched by the push receiver to show a push message in a dialog, even over the lock
 * screen. It reads title, msg and type from the extras and shows the inner dialog. It also
 * schedules release of the push wake lock after the screen-off timeout. Either button releases the
 * lock and finishes the activity, and the view button also opens MainActivity with withpush
 * derived from the type.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class C2dm_Dialog extends Activity {
	
	CustomizeDialog_c2dmMessage mDialog;
	String mType = "message";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기
		// These flags wake the screen, keep it on, and show the window over or past the keyguard.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
									WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
									WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
									WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		
		Bundle bun = getIntent().getExtras();
		
		String title = bun.getString("title");
		String msg = bun.getString("msg");		
		mType = bun.getString("type");
		
		Log.v("C2DM_RECV", "Dialog_type :"+mType);
		
		mDialog = new CustomizeDialog_c2dmMessage(this, R.style.Transparency_dialog);						
		mDialog.SetDialogInfo(title, msg);
		mDialog.show();
		
		// Falls back to 15000 ms when the setting is missing.
		int defTimeOut = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000 /*default*/);
		
		TimerTask task = new TimerTask(){
			@Override
			public void run() {
				PushWakeLock.releaseCpuLock();				
			}		
		};					
		Timer timer = new Timer();
		// Releases the wake lock after that delay, even if no button is pressed.
		timer.schedule(task, defTimeOut);
    }
        
	/**
	 * An inner, non-static class, so its listeners use the activity's mDialog, mType and finish().
	 */
	public class CustomizeDialog_c2dmMessage extends Dialog
	{
		public CustomizeDialog_c2dmMessage(Context context, int style)
		{
			super(context, style);
			
			setContentView(R.layout.dialog_lock_c2dm);			
			
			// 확인 버튼 
			Button bt_view = (Button)findViewById(R.id.dialog_lock_c2dm_bt_view);
			bt_view.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					PushWakeLock.releaseCpuLock();
					mDialog.dismiss();
					OnClickViewButton();
					finish();
				}			
			});
			
			// 취소 버튼 
			Button bt_cancel = (Button)findViewById(R.id.dialog_lock_c2dm_bt_cancel);
			bt_cancel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					PushWakeLock.releaseCpuLock();
					mDialog.dismiss();
					finish();
				}			
			});				
			
		}
		
		void OnClickViewButton(){
			Intent mainIntent = new Intent(C2dm_Dialog.this, MainActivity.class);
			// "fmc_incall" maps to withpush false and any other type to true, matching the
			// receiver's notification intents.
			if(mType.equals("fmc_incall"))
				mainIntent.putExtra("withpush", false);
			else
				mainIntent.putExtra("withpush", true);
			// CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
			// one.
			mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mainIntent);
		};
						
		void SetDialogInfo(String title, String msg){
			TextView tv_title = (TextView)findViewById(R.id.dialog_lock_c2dm_tv_title);			
			tv_title.setText(title);
			
			TextView tv_message = (TextView)findViewById(R.id.dialog_lock_c2dm_tv_message);			
			tv_message.setText(msg);			
		}
	}
}
