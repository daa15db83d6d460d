/*
 * Stand-in for Linphone's IncomingCallActivity: shows the caller of the ringing current call with
 * Answer and Decline buttons (views built in code). Answer accepts the call and returns RESULT_OK,
 * Decline hangs up and returns RESULT_CANCELED; the screen also closes when the caller gives up.
 */
package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;

public class IncomingCallActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private LinphoneCall mCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCall = LinphoneManager.getLc().getCurrentCall();
		if (mCall == null || mCall.getState() != LinphoneCall.State.IncomingReceived) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		TextView name = new TextView(this);
		name.setText(mCall.getRemoteAddress().getUserName());
		root.addView(name);
		root.addView(button("Answer", true));
		root.addView(button("Decline", false));
		setContentView(root);
		LinphoneManager.addListener(this);
	}

	private Button button(String text, final boolean answer) {
		Button b = new Button(this);
		b.setText(text);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (answer && LinphoneManager.getInstance().acceptCall(mCall)) {
					setResult(RESULT_OK);
				} else {
					LinphoneManager.getInstance().terminateCall();
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
		return b;
	}

	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		if (call == mCall && (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.Error)) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}
}
