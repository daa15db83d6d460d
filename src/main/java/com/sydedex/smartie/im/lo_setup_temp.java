/*
 * Shows the lo_setup_temp layout and nothing else. Key presses go straight to the default Activity
 * handling, so Back closes it as usual.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class lo_setup_temp extends Activity {
	long mBackKeyCheck = 0;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.lo_setup_temp);        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }
}
