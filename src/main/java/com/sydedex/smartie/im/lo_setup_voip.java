/*
 * A settings screen for the VoIP account. It fills the number and display-name summaries from
 * GlobalStorage once VoipModule is initialized. Until then it shows a refresh button, which opens
 * a progress dialog and asks UCService for the FMC info. A receiver that is registered in onCreate
 * and unregistered in onDestroy handles the reply broadcasts: on success it fills the summaries
 * and hides the button, and on error it only closes the progress dialog. A password dialog checks
 * its input before sending a change request through UCService. The auto-answer checkbox is saved
 * to storage as soon as it changes.
 */
package com.sydedex.smartie.im;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class lo_setup_voip extends PreferenceActivity implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener {
	
	/**
	 * Becomes usable only after init(this) in onCreate. It supplies the summaries, the auto-answer
	 * state and the stored password that the change dialog compares against.
	 */
	GlobalStorage	mStorage = new GlobalStorage();
	CheckBoxPreference mCheck_AA;	
	CustomDialog_ChangeFMCPassword	mDialog_ChangePassword;
	/**
	 * Created only when VoipModule is not initialized, so it can stay null; that is why the
	 * receiver checks it for null before calling cancel.
	 */
	CustomDialog_VoipProgress		mCustomPregress = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.lo_setup_voip);
		// The layout supplies the refresh button looked up below. For a PreferenceActivity it must
		// also contain the list that getListView returns.
		setContentView(R.layout.lo_setup_voip_button);
		
		// Must run before any getter on mStorage, including the summary reads just below.
		mStorage.init(this);

		mDialog_ChangePassword = new CustomDialog_ChangeFMCPassword(this, R.style.Transparency_dialog);
		getListView().setBackgroundColor(Color.WHITE);
		getListView().setCacheColorHint(Color.WHITE);
		setTheme(R.style.DarkText);
		
		IntentFilter filter = new IntentFilter("com.sydedex.smartie.im.action.IN_FMCINFO_MESSAGE");
		filter.addAction("com.sydedex.smartie.im.action.IN_FMCINFO_ERROR");
		// Stays registered until onDestroy, so a reply to a refresh request still reaches this
		// screen while it is paused.
		registerReceiver(mReceiver, filter);
		
		Preference pv_number = findPreference("voip_number");
		Preference pv_password = findPreference("voip_password");
		Preference pv_displayname = findPreference("voip_display_name");
		
		// When the module is not initialized, the summaries stay empty until the receiver gets
		// IN_FMCINFO_MESSAGE.
		if(VoipModule.mbInit == true)
		{
			pv_number.setSummary(mStorage.getFMCNumber());		
			pv_displayname.setSummary(mStorage.getFMCDisplayName());
		}
		
		pv_number.setOnPreferenceClickListener(this);
		pv_password.setOnPreferenceClickListener(this);
		pv_displayname.setOnPreferenceClickListener(this);
		mCheck_AA = (CheckBoxPreference)findPreference("voip_check_autoanswer");
		mCheck_AA.setChecked(mStorage.getAutoAnswer());
		mCheck_AA.setOnPreferenceChangeListener(this);
		Button bt	 = (Button)findViewById(R.id.lo_setup_voip_refresh_fmc);
		// Once the module is initialized there is nothing to refresh, so the button is removed.
		// Otherwise the progress dialog cannot be cancelled by the user and closes only when one
		// of the two broadcasts arrives.
		if(VoipModule.mbInit == true)
		{
			bt.setVisibility(View.GONE);
		}
		else
		{
			mCustomPregress = new CustomDialog_VoipProgress(this, R.style.Transparency_dialog);
			mCustomPregress.setCancelable(false);
			bt.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					mCustomPregress.show();
					UCService.SendGetFMCInfo();
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		// UCService.mbRunning is true only while this screen is between onResume and onPause.
		UCService.mbRunning = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		UCService.mbRunning = true;
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().equals("voip_password"))
		{
			// A password change needs an initialized module; without one the user gets the
			// tong_msg50 toast instead of the dialog.
			if(VoipModule.mbInit == true)
			{
				mDialog_ChangePassword.show();
			}
			else
			{
				Toast.makeText(this, getResources().getString(R.string.tong_msg50), Toast.LENGTH_SHORT).show();
			}
			
		}
		return false;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals("voip_check_autoanswer"))
		{
			mStorage.setAutoAnswer((Boolean)newValue);
			return true;
		}
		
		return false;
	}
	public class CustomDialog_ChangeFMCPassword extends Dialog	
	{
		public CustomDialog_ChangeFMCPassword(Context context, int theme) {
			super(context, theme);
			setContentView(R.layout.dialog_voip_change_password);
			
			Button bt_save	 = (Button)findViewById(R.id.dialog_voip_changpassword_bt_save);
			
			bt_save.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					OnClickChangePassword();
				}
			});
		}
		/**
		 * The checks run in a fixed order and the first one that fails shows its own toast and
		 * keeps the dialog open. Example: the original password matches the stored one, the first
		 * entry is "abc" and the second is "abd", so the tong_msg17 toast appears. When every
		 * check passes, the new password is sent and the dialog is cancelled. The stored password
		 * is not changed in this method.
		 */
		void OnClickChangePassword()
		{
			EditText et_original	 = (EditText)findViewById(R.id.dialog_voip_changepassword_et_original);
			EditText et_first	 = (EditText)findViewById(R.id.dialog_voip_changepassword_et_change_first);
			EditText et_second	 = (EditText)findViewById(R.id.dialog_voip_changepassword_et_change_second);
			
			String _original = et_original.getText().toString();
			String _first = et_first.getText().toString();
			String _second = et_second.getText().toString();
			
			if (_original.length() <= 0)
			{
				Toast.makeText(lo_setup_voip.this, getResources().getString(R.string.tong_msg13), Toast.LENGTH_SHORT).show();
			}
			else if (_first.length() <= 0)
			{
				Toast.makeText(lo_setup_voip.this, getResources().getString(R.string.tong_msg14), Toast.LENGTH_SHORT).show();
			}
			else if (_second.length() <= 0)
			{
				Toast.makeText(lo_setup_voip.this, getResources().getString(R.string.tong_msg15), Toast.LENGTH_SHORT).show();
			}
			else if (_original.equals(mStorage.getFMCPassword()) == false)
			{
				Toast.makeText(lo_setup_voip.this, getResources().getString(R.string.tong_msg16), Toast.LENGTH_SHORT).show();
			}
			else if (_first.equals(_second) == false)
			{
				Toast.makeText(lo_setup_voip.this, getResources().getString(R.string.tong_msg17), Toast.LENGTH_SHORT).show();
			}
			else
			{
				UCService.SendChangeVoipPassword(_first);
				mDialog_ChangePassword.cancel();
			}
		}
	}
	public class CustomDialog_VoipProgress extends Dialog	
	{
		public CustomDialog_VoipProgress(Context context, int theme) 
		{
			super(context, theme);
				setContentView(R.layout.dialog_lo_setup_voip_progress);
		}
	}
	/**
	 * Registered without a handler, so onReceive runs on the main thread and can update views
	 * directly.
	 */
	final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent.getAction().equals("com.sydedex.smartie.im.action.IN_FMCINFO_MESSAGE"))
			{
				Preference pv_number = findPreference("voip_number");	
				pv_number.setSummary(mStorage.getFMCNumber());
				
				Preference pv_displayname = findPreference("voip_display_name");	
				pv_displayname.setSummary(mStorage.getFMCDisplayName());
				
				// Hides the refresh button once the info has arrived, the same state onCreate sets
				// up when the module is already initialized.
				Button bt	 = (Button)findViewById(R.id.lo_setup_voip_refresh_fmc);
				bt.setVisibility(View.GONE);
				if (mCustomPregress != null) mCustomPregress.cancel();
			}
			else if(intent.getAction().equals("com.sydedex.smartie.im.action.IN_FMCINFO_ERROR"))
			{
				// On error the button stays visible, so the user can try the request again.
				if (mCustomPregress != null) mCustomPregress.cancel();
			}
		}
	};
}
