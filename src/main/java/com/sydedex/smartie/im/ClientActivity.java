/*
 * Base activity that starts and binds UCService and talks to it through Messengers. On connect it
 * sends MSG_REGISTER_CLIENT carrying its own Messenger, and replies arrive on IncomingHandler,
 * which passes them to the subclass's messageHandler. doBindService must succeed before messages
 * can go out; until onServiceConnected runs, SendMessageToService only logs an error.
 * doUnbindService sends MSG_UNREGISTER_CLIENT before unbinding.
 */
package com.sydedex.smartie.im;

import android.app.Activity;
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

public abstract class ClientActivity extends Activity {
	private final String LOG_TAG = this.getClass().getName();
	/**
	 * Static, so every ClientActivity subclass instance shares one service Messenger, and the
	 * latest connect or disconnect sets it.
	 */
	static Messenger mService = null; /* Needed to send messages to the service */
	/**
	 * Holds the result of bindService, and guards doUnbindService so unbinding follows only a
	 * successful bind.
	 */
	boolean mIsBound;
	// Multi Activity , request message 참조용
	IncomingHandler mClientActivityHandler = new IncomingHandler();
	/**
	 * Wraps the handler and is passed as replyTo, so replies from the service reach this
	 * activity's messageHandler.
	 */
	final Messenger mMessenger = new Messenger(mClientActivityHandler);
	
	/**********************************************************************************
	* 기능 : doBindService
	* 설명 : 
	**********************************************************************************/
	void doBindService(){

		Intent svc = new Intent(this, UCService.class);
		// The service is started as well as bound, and the bind uses flags 0 (no
		// BIND_AUTO_CREATE), so the connection relies on the start here.
		startService(svc);
		try{	
			mIsBound = bindService(svc, mConnection, 0); /* Establish a connection with the service */	
		}catch (Exception e) {
			
		}	
			
		Log.i(LOG_TAG, "doBindService: binding - OK");
	}
	
	class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            messageHandler(msg);
        }
    }	
	/**
	 * Subclasses receive every message the service sends back, on the handler of the thread that
	 * created the activity.
	 */
	abstract void messageHandler(Message msg);
	/**********************************************************************************
	* 기능 : mConnection
	* 설명 : 
	**********************************************************************************/
	private ServiceConnection mConnection = new ServiceConnection() {
		/**********************************************************************************
		* 기능 : onServiceConnected
		* 설명 : 
		**********************************************************************************/
        public void onServiceConnected(ComponentName className, IBinder service) {
        	mService = new Messenger(service); /* Connection established */
        	Log.i(LOG_TAG, "onServiceConnected: Attached");
        	// 서비스에 이 액티비티의 Messenger를 전달
            try {
            	// Registers this activity's Messenger so the service can reply.
            	Message msg = Message.obtain(null, UCService.MSG_REGISTER_CLIENT);
                // replyTo carries this activity's Messenger for the service to use.
                msg.replyTo = mMessenger;	// Messenger with Handler to receive messages from the service
                mService.send(msg);
            } catch (RemoteException e) {
            	Log.e(LOG_TAG, "MSG_REGISTER_CLIENT message failed");
            }
            Log.i(LOG_TAG, "onServiceConnected: Finished");            	
        }
        
        /**********************************************************************************
		* 기능 : onServiceDisconnected
		* 설명 : 
		**********************************************************************************/
        public void onServiceDisconnected(ComponentName className) {
            // Later SendMessageToService calls only log an error until the service reconnects.
            mService = null; /* Connection closed */
        	Log.i(LOG_TAG, "onServiceDisconnected: Disconnected");
        }
	};
	
	/**********************************************************************************
	* 기능 : doUnbindService
	* 설명 : 
	**********************************************************************************/
	void doUnbindService() {
		if (mIsBound) {
			// The unregister message is skipped when the connection has already dropped, but
			// unbinding still happens.
			if (mService != null) {
				try {
					Message msg = Message.obtain(null, UCService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// there is nothing special we need to do if the service has crashed.
				}
			}
			unbindService(mConnection); /* Close connection */
			// Reset so a second call does not unbind twice.
			mIsBound = false;
			Log.i(LOG_TAG, "doUnbindService: unbinding - OK");
		}
	}

	public void SendMessageToService(int message_id,int arg1,int arg2,Bundle bundle){
		Log.d(LOG_TAG, "Enter SendMessageToService");
		// With no connection the message is dropped after logging; nothing is queued.
		if (mService == null)
			Log.e(LOG_TAG, "SendMessageToService - no service");
		else {
			try {
				// arg1, arg2 and the bundle (as obj) go to the service, and replyTo lets it answer
				// this activity.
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
	
	
}
