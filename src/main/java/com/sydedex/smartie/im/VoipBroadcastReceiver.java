/*
 * Reacts to two system broadcasts for the VoIP side of the app. On a connectivity change, and only
 * when UCService.mModuleType is TONGYANG, it recomputes UCService.mNetworkStatus from the Wi-Fi
 * and mobile NetworkInfo. On a "3G" to "WIFI" transition it then shows a toast through the
 * handler, cancels notification 0, stops LinphoneService and UCService, and exits the process. On
 * a phone-state change while VoipModule.mCallType is not CALL_TYPE_NONE, a ringing cellular call
 * is ended through killCall.
 */
package com.sydedex.smartie.im;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Method;

import org.linphone.LinphoneService;

public class VoipBroadcastReceiver extends BroadcastReceiver  {
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction() != null)
		{
			if(intent.getAction().equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
			{
				if(UCService.mModuleType == UCService.ModuleType.TONGYANG)
				{
					ConnectivityManager connectivitymanager;
					NetworkInfo niWifi;
					NetworkInfo niMobile;
					connectivitymanager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					
					niWifi = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					niMobile = connectivitymanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
					// The previous value is kept so the transition can be detected below. Wi-Fi is
					// checked after mobile, so it wins when both report CONNECTED. If neither is
					// connected, the status stays as it was.
					String _prevStatus = UCService.mNetworkStatus;
					if(niMobile != null && niMobile.getState() == NetworkInfo.State.CONNECTED)
						UCService.mNetworkStatus = "3G";
			
					if(niWifi != null && niWifi.getState() == NetworkInfo.State.CONNECTED)
						UCService.mNetworkStatus = "WIFI";
			
					// Switching from mobile data to Wi-Fi: notify the user and shut the app down
					if(_prevStatus.equals("3G") && UCService.mNetworkStatus.equals("WIFI"))
					{
						// The worker thread only enqueues message 0, and the handler field shows
						// the toast.
						Thread thread = new Thread(new Runnable()
						{
							public void run()
							{
								handler.sendEmptyMessage(0);
							}
						});
						
						thread.start();				
						
						NotificationManager mNotifier = (NotificationManager)MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
						mNotifier.cancel(0);
						
						// Both services are asked to stop before the exit so that the call engine
						// and the messaging service receive their stop requests first.
						MyApplication.getAppContext().stopService(new Intent(Intent.ACTION_MAIN).setClass(MyApplication.getAppContext(), LinphoneService.class));
									
						context.stopService(new Intent(MyApplication.getAppContext(), UCService.class));

						// Ends the whole process right after the stop requests, so nothing after
						// this point in onReceive runs.
						System.exit(0);
					}
				}
			}
			else if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
			{
				// Cellular calls are rejected only while a VoIP call is being made or answered.
				// With CALL_TYPE_NONE, phone-state broadcasts are ignored.
				if(VoipModule.mCallType != VoipModule.CALL_TYPE_NONE)
				{
					String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			        // Only the RINGING state triggers killCall. OFFHOOK and IDLE pass through
			        // untouched.
			        if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
			        	killCall(MyApplication.getAppContext());
				}
			}
		}		
	}
	
	/**
	 * Returns true only when both reflective invocations finish. Any exception from class lookup,
	 * method lookup, access or invocation is caught and yields false, and onReceive ignores the
	 * result.
	 */
	public boolean killCall(Context context) 
	{
	    try 
	    {
	        // Get the boring old TelephonyManager
	        TelephonyManager telephonyManager =
	                     (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	        // Get the getITelephony() method
	        Class classTelephony = Class.forName(telephonyManager.getClass().getName());
	        Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

	        // Ignore that the method is supposed to be private
	        methodGetITelephony.setAccessible(true);

	        // Invoke getITelephony() to get the ITelephony interface
	        Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

	        // Get the endCall method from ITelephony
	        Class telephonyInterfaceClass =
	                      Class.forName(telephonyInterface.getClass().getName());
	        Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

	        // Invoke endCall()
	        methodEndCall.invoke(telephonyInterface);

	    } 
	    catch (Exception ex) 
	    { // Many things can go wrong with reflection calls
	        return false;
	    }
	    
	    return true;
	}
	
 	/**
 	 * Treats every message the same way and ignores msg.what. It shows a long toast with a fixed
 	 * text on the application context.
 	 */
 	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg)
		{
			Context context = MyApplication.getAppContext(); 
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(context, "재시작", duration);
			toast.show();
		}
	};
}
