/*
 * Binds a tab activity to UCService and exchanges Messenger messages with it. doBindService starts
 * and binds the service. Once connected, the activity registers its own Messenger, so replies
 * arrive in IncomingHandler and are passed to the subclass's messageHandler. SendMessageToService
 * needs a live connection, and doUnbindService unregisters before unbinding.
 */
package com.sydedex.smartie.im;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class ClientTabActivity extends TabActivity {

	private final String LOG_TAG = this.getClass().getName();
	
	boolean mIsBound;
	/**
	 * Static, so every instance of any subclass shares one service link; it is null until
	 * onServiceConnected runs and again after a disconnect.
	 */
	static Messenger mService = null;
	/**
	 * Created with the no-argument Handler constructor on the thread that builds the activity, so
	 * replies are handled on that thread's looper.
	 */
	IncomingHandler mClientActivityHandler = new IncomingHandler();
	final Messenger mMessenger = new Messenger(mClientActivityHandler);
	
	class IncomingHandler extends Handler { 
        @Override 
        public void handleMessage(Message msg) { 
            messageHandler(msg);
        } 
	}
	
	abstract void messageHandler(Message msg);

	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			Log.i(LOG_TAG, "onServiceConnected: Attached");
			try {
				// register this client with the service
				Message msg = Message.obtain(null, UCService.MSG_REGISTER_CLIENT);
				// replyTo carries this activity's Messenger, the address the service can answer
				// to.
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				Log.e(LOG_TAG, "MSG_REGISTER_CLIENT message failed");
			}
			Log.i(LOG_TAG, "onServiceConnected: Finished");
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			Log.i(LOG_TAG, "onServiceDisconnected: Disconnected");
		}
	};

	void doBindService() {
		Intent svc = new Intent(ClientTabActivity.this, UCService.class);
		// The service is started before binding because the bind uses flags 0, which does not
		// create the service; the started service also keeps running after unbind.
		startService(svc);
		mIsBound = bindService(svc, mConnection, 0);
		Log.i(LOG_TAG, "doBindService: binding - OK");
	}

	void doUnbindService() {
		if (mIsBound) {
			if (mService != null) {
				try {
					// unregister this client from the service
					Message msg = Message.obtain(null, UCService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {}
			}
			unbindService(mConnection);
			mIsBound = false;
			Log.i(LOG_TAG, "doUnbindService: unbinding - OK");
		}
	}
	public void SendMessageToService(int message_id, int arg1, int arg2, Bundle bundle) {
		Log.d(LOG_TAG, "Enter SendMessageToService");	
		if (mService == null) {
			Log.e(LOG_TAG, "SendMessageToService - no service");
			return;
		}	
		
		try {
			Message msg = Message.obtain(null, message_id, arg1, arg2, bundle);
			msg.replyTo = mMessenger;
			mService.send(msg);			
		} catch (RemoteException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "send msg to service", e);
		}
		
		Log.d(LOG_TAG, "Leave SendMessageToService");	
	}

}
