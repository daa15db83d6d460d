/*
 * Stand-in for Linphone's VideoCallActivity: the full-screen video view of the current call. There
 * is no video here; it shows the remote party and a hang-up button (views built in code), and closes
 * when the call ends. launched is set by the caller and cleared when this screen goes away.
 */
package org.linphone;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;

public class VideoCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	public static boolean launched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinphoneCall call = LinphoneManager.getLc().getCurrentCall();
		if (call == null) {
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(Color.BLACK);
		TextView name = new TextView(this);
		name.setTextColor(Color.WHITE);
		name.setText(call.getRemoteAddress().getUserName());
		root.addView(name);
		Button hangUp = new Button(this);
		hangUp.setText("Hang up");
		hangUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinphoneManager.getInstance().terminateCall();
			}
		});
		root.addView(hangUp);
		setContentView(root);
		LinphoneManager.addListener(this);
	}

	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		launched = false;
		super.onDestroy();
	}
}
