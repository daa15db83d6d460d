/*
 * Shows the call-record screen, which only preselects the first option of its search-type radio
 * group and, like the other record screens, opens the home screen on Back instead of finishing.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class lo_record_call extends Activity{

	RadioGroup mRadioGroup;

	long mBackKeyCheck = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lo_record_call);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.record_call_rg_searchtype);
		// The first child of the group is cast to RadioButton, so the layout must keep a
		// RadioButton at index 0.
		RadioButton rb = (RadioButton) mRadioGroup.getChildAt(0);
		rb.setChecked(true);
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
}
