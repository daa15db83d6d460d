/*
 * Builds a settings screen from a preference XML plus an exit and save button bar, reading
 * starting values from GlobalStorage and writing changes back to it. Auto restart, auto recall and
 * the recall delay are stored as soon as they change, while the FMC checkbox only takes effect
 * when save is pressed, which then starts or stops IMS through VoipModule and reports the choice
 * through UCService. Preference clicks open other screens, a delay picker, or one reused
 * four-digit local code dialog held in an inner class. Exit, and a "close" reply from the version
 * screen, broadcast a stop to MainActivity, stop LinphoneService and finish. onResume reloads the
 * FMC and recall state from storage, so an FMC toggle that was never saved is undone when the
 * screen comes back.
 */
package com.sydedex.smartie.im;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.linphone.LinphoneService;

public class lo_setup extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Every handler here reads and writes settings through this one instance; it is initialised in
	 * onCreate before any read.
	 */
	GlobalStorage			mStorage								= new GlobalStorage();
	Preference				mPF_AutoReCallDelay;
	CheckBoxPreference 		mCB_AutoRestart;
	CheckBoxPreference 		mCB_UseFMC;
	CheckBoxPreference 		mCB_AutoReCall;	
	CustomDialog_SetLocalPassword mDialog_SetLocalPassword;
	long 					mBackKeyCheck = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.lo_setup);
		setContentView(R.layout.lo_setup_button);        

        // Runs before every mStorage read below (version, profile, checkboxes, delay summary).
        mStorage.init(this);
        
		// One dialog instance is created here and reused. Each opening starts its entry over
		// (onPreferenceClick "setpassword").
		mDialog_SetLocalPassword	= new CustomDialog_SetLocalPassword(this, R.style.Transparency_dialog);

        getListView().setBackgroundColor(Color.WHITE);
        getListView().setCacheColorHint(Color.WHITE);
        this.setTheme(R.style.DarkText);
    	
	    	IconPreference version = (IconPreference) findPreference("version");
    		version.setSummary(UCService.mVersion);
    		// The update icon shows only when the running version string differs from the one
    		// stored from the server.
    		if(UCService.mVersion.equals(mStorage.getAppVersionFromServer())){
    			version.setShowIcon(false);
    		} else {
    			version.setShowIcon(true);
    		}
    		version.setOnPreferenceClickListener(this);

    		Preference profile = findPreference("profile");
    		// The summary reads name, then a slash, then department.
    		profile.setSummary(mStorage.getMyName()+"/"+mStorage.getMyDepartName());
    		profile.setOnPreferenceClickListener(this);

    		Preference fmcsetting = findPreference("FMCSETTING");
    		fmcsetting.setOnPreferenceClickListener(this);

    		Preference setpassword = findPreference("setpassword");
    		setpassword.setOnPreferenceClickListener(this);

    		mCB_AutoRestart = (CheckBoxPreference) findPreference("autorestart");
    		mCB_AutoRestart.setChecked(mStorage.getAutoRestart());
    		mCB_AutoRestart.setOnPreferenceChangeListener(this);

    		// No change listener is attached here, so this box is read only by the save button and
    		// is set from storage in onResume.
    		mCB_UseFMC = (CheckBoxPreference) findPreference("FMCENABLE");
    		mCB_AutoReCall = (CheckBoxPreference) findPreference("autorecall");
    		mCB_AutoReCall.setOnPreferenceChangeListener(this);
    		
    		mPF_AutoReCallDelay = findPreference("autorestart_delay_time");
    		mPF_AutoReCallDelay.setOnPreferenceClickListener(this);
    		// The summary is the stored delay in seconds with the 초 suffix, e.g. 30 gives "30초".
    		mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");

    	Button bt_exit = (Button)findViewById(R.id.lo_setup_button_exit);
    	bt_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				OnExitProcess();
			}
		});

    	Button bt = (Button)findViewById(R.id.lo_setup_button_save);
    	bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// While VoipModule is not initialised, save only shows a toast and changes
				// nothing.
				if(VoipModule.mbInit==false){
					Toast.makeText(lo_setup.this, getResources().getString(R.string.tong_msg50), Toast.LENGTH_SHORT).show();
				}else{
					// Acts only when the box differs from the stored flag. Pressing save with no
					// change does nothing, and stored true with the box unchecked takes the off
					// branch.
					if(mStorage.getUseFMC()!=mCB_UseFMC.isChecked()){
						mStorage.SetUseFMC(mCB_UseFMC.isChecked());
						if(mStorage.getUseFMC())
			    		{ 
			    			VoipModule.mbUseFMC=true;
							mStorage.SetUseFMC(true);
							UCService.SendFmcInit(mStorage.getLoginToken(), "Y");
							// A return of 0 shows tong_voip_msg3 and draws the disconnected
							// call-state icon; any other value leaves the icon as it is.
							if (VoipModule.StartIMS()==0) {
								Toast.makeText(lo_setup.this, getResources().getString(R.string.tong_voip_msg3), Toast.LENGTH_SHORT).show();
								VoipModule.drawCallStateIcon(VoipModule.INDICATER_TYPE_DISCONNECTED,getResources().getString(R.string.tong_voip_msg3));
							}
			    		}else{
			    			// Off path, in order: tell the server "N", send the FMC number with
			    			// "OFF", stop IMS, show the disconnected icon, then release the
			    			// notification.
			    			VoipModule.mbUseFMC=false;
			    			mStorage.SetUseFMC(false);
							UCService.SendFmcInit(mStorage.getLoginToken(), "N");
							UCService.SendFmcRegi(mStorage.getFMCNumber(), "OFF");
							VoipModule.StopIMS();
							Toast.makeText(lo_setup.this, getResources().getString(R.string.tong_voip_msg4), Toast.LENGTH_SHORT).show();
							VoipModule.drawCallStateIcon(VoipModule.INDICATER_TYPE_DISCONNECTED,getResources().getString(R.string.tong_voip_msg4));
			    			VoipModule.ReleaseNotification();
			    		}
					}
				}
			}
		});
		
    }
    
    /**
     * Shutdown sequence shared in shape with onActivityResult: broadcast a stop to MainActivity,
     * stop LinphoneService, wait, then close this screen.
     */
    void OnExitProcess()
    {
		Intent intent = new Intent();
		intent.setAction(MainActivity.ACTION_MSG_STOP);
		sendBroadcast(intent);
		
		stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		try {
			// Blocks the calling UI thread for one second; an interruption is swallowed and finish
			// still runs.
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean rv = false;
    	if(keyCode==KeyEvent.KEYCODE_BACK ) {
    		// Back goes to the home screen instead of closing the activity
    		Intent i = new Intent();
    		i.setAction(Intent.ACTION_MAIN); 
    		i.addCategory(Intent.CATEGORY_HOME);
    		startActivity(i); 

    		// Returning true consumes Back, so this activity stays alive behind the home screen.
    		rv = true;
    	}else{
    		rv = super.onKeyDown(keyCode, event);
    	}
        return rv;
    }

    @Override
	protected void onPause() {
		// UCService.mbRunning is a shared static flag, false while this screen is paused and true
		// while it is resumed.
		UCService.mbRunning = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		UCService.mbRunning = true;
    	// The checkbox states are re-read from storage on every resume, not kept from before the
    	// pause.
    	mCB_UseFMC.setChecked(mStorage.getUseFMC());
    	mCB_AutoReCall.setChecked(mStorage.getAutoRecall());
    	// The delay preference is enabled only while auto recall is on; onPreferenceChange applies
    	// the same rule when the box is toggled.
    	if(mStorage.getAutoRecall()){
    		mPF_AutoReCallDelay.setEnabled(true);
    	}else{
    		mPF_AutoReCallDelay.setEnabled(false);
    	}
		super.onResume();
	}

    
	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatch is by key string, so each key must match the one in R.xml.lo_setup.
		if(preference.getKey().equals("version")) {
			Intent intent = new Intent(this, lo_versioninfo.class);
			// onActivityResult checks for request code 0 to recognise the reply from the version
			// screen.
			startActivityForResult(intent, 0);
    	}else if(preference.getKey().equals("profile")) {
			Intent intent = new Intent(this, lo_person_detail.class);
			// Removes "/" plus the resource from the JID. For example, with mResource "res",
			// "a@b/res" becomes "a@b".
			intent.putExtra("jid", mStorage.getJID().replace("/"+UCService.mResource, ""));
			intent.putExtra("install", true);
			startActivity(intent);
    	}else if(preference.getKey().equals("setpassword")) {
        	// Starts over: the current code is asked for only when one is stored, else a new one.
        	mDialog_SetLocalPassword.mNow = 0;
        	mDialog_SetLocalPassword.mbFirst = true;
        	// A non-empty stored code makes the dialog start with a verify round; an empty one
        	// starts straight at new-code entry.
        	mDialog_SetLocalPassword.mbCheckExist = mStorage.getLocalPassword().length() > 0;
        	mDialog_SetLocalPassword.SetBoxImage(0);
        	mDialog_SetLocalPassword.SetDialogMessage(getResources().getString(R.string.tong_msg9), getResources().getString(mDialog_SetLocalPassword.mbCheckExist ? R.string.tong_msg13 : R.string.tong_msg14));
        	mDialog_SetLocalPassword.show();
    	}else if(preference.getKey().equals("FMCSETTING")) {
    		Intent intent = new Intent(this, lo_setup_voip.class);
			startActivity(intent);
    	}else if(preference.getKey().equals("autorestart_delay_time")) {
    		// Seven choices from 15 to 45 seconds in steps of 5; list index i stands for 15 + 5·i.
    		CharSequence[] strItems = {"15초", "20초", "25초", "30초", "35초", "40초", "45초"};
    		int _select =0;
    		int delay=mStorage.getAutoRecallDelay();
    		// Preselects the stored delay, e.g. 30 gives index 3. A value not in the list keeps
    		// index 0, so "15초" is shown as selected.
    		switch(delay){
    		case 15:
    			_select=0;
    			break;
    		case 20:
    			_select=1;
    			break;
    		case 25:
    			_select=2;
    			break;
    		case 30:
    			_select=3;
    			break;
    		case 35:
    			_select=4;
    			break;
    		case 40:
    			_select=5;
    			break;
    		case 45:
    			_select=6;
    			break;
    		}
 
    		new AlertDialog.Builder(this).setTitle("시간 설정").setSingleChoiceItems(
    				strItems,
    				_select,
    				new DialogInterface.OnClickListener()
    	               {
    	                   public void onClick(DialogInterface dialog, int which)
    	                     {
    	                         // A choice is saved at once with no confirm step. For example,
    	                         // which 4 stores 35 and sets the summary to "35초".
    	                         switch (which)
    	                              {
    	                                   case 0:
    	                                	   mStorage.SetAutoRecallDelay(15);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 1:
    	                                	   mStorage.SetAutoRecallDelay(20);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 2:
    	                                	   mStorage.SetAutoRecallDelay(25);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 3:
    	                                	   mStorage.SetAutoRecallDelay(30);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 4:
    	                                	   mStorage.SetAutoRecallDelay(35);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 5:
    	                                	   mStorage.SetAutoRecallDelay(40);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                                   case 6:
    	                                	   mStorage.SetAutoRecallDelay(45);
    	                                	   mPF_AutoReCallDelay.setSummary(Integer.toString(mStorage.getAutoRecallDelay()) + "초");
    	                                   break;
    	                              }

    	                         // Dismisses after any tap, so one tap both picks and closes.
    	                         dialog.dismiss();
    	                     }
    	               }
    	    ).show();
    	}
		// Returning false reports the click as not handled.
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false below tells the framework not to apply newValue itself, so each branch
		// sets its checkbox by hand.
		if(preference.getKey().equals("FMCENABLE")) {
			mCB_UseFMC.setChecked((Boolean)newValue);
		}else if(preference.getKey().equals("autorestart")) {
			mCB_AutoRestart.setChecked((Boolean)newValue);
			mStorage.setAutoRestart((Boolean)newValue);
			// Toggling auto restart broadcasts START or STOP to MainActivity right away, in
			// addition to storing the flag.
			if((Boolean)newValue){
				Intent intent = new Intent();
				intent.setAction(MainActivity.ACTION_MSG_START);
				sendBroadcast(intent);
			}else{
				Intent intent = new Intent();
				intent.setAction(MainActivity.ACTION_MSG_STOP);
				sendBroadcast(intent);
			}
		}else if(preference.getKey().equals("autorecall")) {
			mCB_AutoReCall.setChecked((Boolean)newValue);
			mStorage.SetAutoRecall((Boolean)newValue);
			// Keeps the delay preference usable only while auto recall is on.
			mPF_AutoReCallDelay.setEnabled((Boolean)newValue);
		}
		return false;
	}

	@Override
	protected void onDestroy() 
	{
		// The reused dialog is dismissed before the activity is destroyed.
		mDialog_SetLocalPassword.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) 
	{
		// Shutdown runs only for request 0 (the version screen) with RESULT_OK and a true "close"
		// extra.
		if(resultCode == RESULT_OK) {
			if(requestCode==0) {
				Bundle extras = intentData.getExtras();
				boolean bClose = extras.getBoolean("close");
				if (bClose) {
					// Open the app download page, then shut down the services
					Intent i=new Intent("android.intent.action.VIEW");
					// Opens the app URL stored in mStorage with a VIEW intent before shutting
					// down.
					i.setData(Uri.parse(mStorage.getAppUrl()));
					startActivity(i);
					
					// The same stop broadcast, service stop, one-second wait and finish as
					// OnExitProcess.
					Intent intent = new Intent();
					intent.setAction(MainActivity.ACTION_MSG_STOP);
					sendBroadcast(intent);
					
					stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					finish();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, intentData);
	}
	
	/**
	 * Four-digit local code dialog. While mbCheckExist is true (a code is stored), entry verifies
	 * the stored code. Then mFirst takes the new code, and mSecond must repeat it.
	 */
	public class CustomDialog_SetLocalPassword extends Dialog implements android.view.View.OnClickListener  {
		/**
		 * Count of digits typed in the current round, 0 to 4, and also the index the next digit is
		 * written to.
		 */
		int 	mNow	 	= 0;
		/**
		 * True while the stored code still has to be verified before a new one can be entered.
		 */
		boolean mbCheckExist= true;
		/**
		 * True while digits go into mFirst (verify or new code); false while they go into mSecond
		 * (confirmation).
		 */
		boolean mbFirst 	= true;
		/**
		 * mFirst holds the verify attempt and is then overwritten by the new code; mSecond holds
		 * the repeat.
		 */
		int[] 	mFirst 		= new int[4];
		int[] 	mSecond 	= new int[4];
		
		String 	 aaa = "";
		
		public CustomDialog_SetLocalPassword(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_set_password);		

			((ImageButton)findViewById(R.id.dialog_set_password_bt0)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt1)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt2)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt3)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt4)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt5)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt6)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt7)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt8)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_bt9)).setOnClickListener(this);
			((ImageButton)findViewById(R.id.dialog_set_password_btx)).setOnClickListener(this);
			((Button)findViewById(R.id.dialog_set_password_bt_cancel)).setOnClickListener(this);
		}

		void SetDialogMessage(String _title, String _message)
		{
			((TextView)findViewById(R.id.dialog_setpassword_tv_title  )).setText(_title);
			((TextView)findViewById(R.id.dialog_setpassword_tv_message)).setText(_message);			
		}
		
		// _data 0-9 is a digit, 10 is backspace. Flow: verify current code, enter new code, confirm it.
		void InputData(int _data)
		{
			// Backspace at zero digits is ignored, so mNow never goes below 0.
			if(_data==10)
			{
				if(mNow!=0) 
				{
					mNow--;
					SetBoxImage(mNow);
				}
			}else{
				if(mbFirst==true)
				{
					mFirst[mNow] = _data;
				}else{
					mSecond[mNow]  = _data;
				}

				mNow++;
				// The fourth digit ends a round, and every ending resets mNow to 0 and clears the
				// boxes.
				if(mNow==4)
				{
					if(mbFirst==true)
					{
						// Verify round: a match moves on to new-code entry. A mismatch just clears
						// the boxes and asks again, with the message unchanged. For example, with
						// stored "1234", typing 1-2-3-4 passes.
						if(mbCheckExist==true){
							String code = Integer.toString(mFirst[0])+Integer.toString(mFirst[1])+Integer.toString(mFirst[2])+Integer.toString(mFirst[3]);
							if(mStorage.getLocalPassword().equals(code))
							{
								SetDialogMessage(getResources().getString(R.string.tong_msg9), getResources().getString(R.string.tong_msg14));
								mbCheckExist = false;
							}
						}else{
							// New-code round: mFirst is kept, and the next four digits fill
							// mSecond for confirmation.
							SetDialogMessage(getResources().getString(R.string.tong_ok),getResources().getString(R.string.tong_msg18));
							mbFirst = false;
						}
						mNow = 0;
						SetBoxImage(0);
					}else{
						mNow = 0;
						SetBoxImage(0);
						// Confirm round: every digit must match. For example, new 5-6-7-8 followed
						// by 5-6-7-8 stores "5678" and hides the dialog.
						if(mFirst[0]==mSecond[0] && mFirst[1]==mSecond[1] &&
						   mFirst[2]==mSecond[2] && mFirst[3]==mSecond[3])
						{
							String code = Integer.toString(mFirst[0])+Integer.toString(mFirst[1])+Integer.toString(mFirst[2])+Integer.toString(mFirst[3]);
							mStorage.setLocalPassword(code);
							
							// hide() leaves mNow, mbFirst and mbCheckExist as they are; the next
							// opening resets them.
							mDialog_SetLocalPassword.hide();   
						}else{
							// A mismatch returns to new-code entry. mbCheckExist stays false, so
							// the stored code is not asked for again.
							mbFirst = true;
							SetDialogMessage(getResources().getString(R.string.tong_msg1), getResources().getString(R.string.tong_msg19)+"\r\n"+getResources().getString(R.string.tong_msg2));
						}
					}
				}else{
					SetBoxImage(mNow);
				}
			}
		}
		
		/**
		 * Fills the first _data boxes (0 to 4) with the check image and the rest with the empty
		 * one; any other value changes nothing.
		 */
		void SetBoxImage(int _data)
		{
			switch(_data)
			{
			case 0:
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_01)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_02)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_03)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_04)).setImageResource(R.drawable.login_codebox);
				break;
			case 1:
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_01)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_02)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_03)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_04)).setImageResource(R.drawable.login_codebox);
				break;
			case 2:
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_01)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_02)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_03)).setImageResource(R.drawable.login_codebox);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_04)).setImageResource(R.drawable.login_codebox);
				break;
			case 3:
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_01)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_02)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_03)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_04)).setImageResource(R.drawable.login_codebox);
				break;
			case 4:
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_01)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_02)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_03)).setImageResource(R.drawable.login_codebox_check);
				((ImageView)findViewById(R.id.dialog_setpassword_codebox_04)).setImageResource(R.drawable.login_codebox_check);
				break;
			}
		}
		
		@Override
		public void onClick(View view) 
		{
			// Digit buttons pass 0–9 and the x button passes 10, which InputData treats as
			// backspace.
			switch (view.getId()) 
			{
				case R.id.dialog_set_password_bt1: InputData(1); break;
				case R.id.dialog_set_password_bt2: InputData(2); break;
				case R.id.dialog_set_password_bt3: InputData(3); break;
				case R.id.dialog_set_password_bt4: InputData(4); break;
				case R.id.dialog_set_password_bt5: InputData(5); break;
				case R.id.dialog_set_password_bt6: InputData(6); break;
				case R.id.dialog_set_password_bt7: InputData(7); break;
				case R.id.dialog_set_password_bt8: InputData(8); break;
				case R.id.dialog_set_password_bt9: InputData(9); break;
				case R.id.dialog_set_password_bt0: InputData(0); break;
				case R.id.dialog_set_password_btx: InputData(10); break;
				// Cancel hides the dialog; the next opening clears the digits already entered.
				case R.id.dialog_set_password_bt_cancel: mDialog_SetLocalPassword.hide(); break;
			}
		}
	}
}
