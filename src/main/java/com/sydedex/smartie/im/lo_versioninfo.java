/*
 * A screen that shows the running version, taken from UCService.mVersion, next to the server
 * version kept in GlobalStorage. An empty server version counts as equal to the running one. The
 * update button appears only when the two strings differ. Pressing it returns RESULT_OK with a
 * "close" extra and finishes, leaving the caller to act.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class lo_versioninfo extends Activity {
	
	GlobalStorage	mStorage = new GlobalStorage();	
	TextView	mTV_Nowversion;
	TextView	mTV_Newversion;
	Button		mBT_Update;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_versioninfo);
		mStorage.init(this);
		
		mTV_Nowversion = (TextView)findViewById(R.id.lo_versioninfo_tv_nowversion);
		mTV_Newversion = (TextView)findViewById(R.id.lo_versioninfo_tv_newversion);
		
		String NowVersion = UCService.mVersion;
		String NewVersion = mStorage.getAppVersionFromServer();
		mTV_Nowversion.setText(getResources().getString(R.string.tong_msg32) + NowVersion);
		// Example: running "1.2" and server "" shows 1.2 on both lines and hides the button. A
		// server value of "1.3" shows the button. The comparison is plain string equality, so
		// "1.2" and "1.2.0" count as different versions.
		if(mStorage.getAppVersionFromServer().length() <= 0)
		{
			mTV_Newversion.setText(getResources().getString(R.string.tong_msg33) + NowVersion);
			NewVersion = NowVersion;
		}
		else
		{
			mTV_Newversion.setText(getResources().getString(R.string.tong_msg33) + NewVersion);	
		}
		mBT_Update	= (Button)findViewById(R.id.lo_versioninfo_bt_update);
		
		if(NowVersion.equals(NewVersion))
		{
			mBT_Update.setVisibility(View.GONE);
		}
		else
		{
			mBT_Update.setVisibility(View.VISIBLE);
			mBT_Update.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					CloseWithReturn();
				}
			});
		}
	}

	void CloseWithReturn()
	{
		Intent	i = new Intent();		
		i.putExtra("close", true);
		setResult(RESULT_OK, i);
		finish();
	}
}
