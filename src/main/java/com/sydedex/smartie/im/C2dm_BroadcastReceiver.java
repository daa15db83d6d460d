/*
 * Handles C2DM registration results and incoming push messages. Registration saves the id in
 * GlobalStorage and reports it, with account and phone number, through UCService.SendPushInfo. A
 * message containing the incoming-call phrase posts a notification with a bundled ring sound and
 * opens C2dm_Dialog as "fmc_incall". Any other message does one of two things. With the screen
 * locked, it posts a default-sound notification and opens the dialog as "message". Otherwise, only
 * when getActivityStatus() is false, it shows a custom toast plus the notification. Every message
 * path first takes the CPU wake lock.
 */
package com.sydedex.smartie.im;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class C2dm_BroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so the last registration id is shared by all receiver instances.
	 */
	static String registration_id = null;	
	/**
	 * The text of the last received message, also static.
	 */
	static String c2dm_msg= "";
	
	GlobalStorage mStorage = new GlobalStorage();
	/**
	 * Created lazily on first use, once per receiver instance.
	 */
	NotificationManager mNotifier = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Actions other than these two are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")){
			handleRegistration(context, intent);
		}else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
			handleRecvMessage(context, intent);	
		}
		
		return;
	} 

	private void handleRecvMessage(Context context, Intent intent){
		Log.v("C2DM_RECV", ">>>>>"+intent.getExtras().getString("msg")+"<<<<<");
		
		// Storage is initialised before getActivityStatus is read below.
		mStorage.init(context);		
		Toast toast = new Toast(context);
		
		c2dm_msg =  intent.getExtras().getString("msg");
		
		// The phrase is matched as a substring anywhere in the message text.
		if(c2dm_msg.indexOf("전화가 왔습니다") != -1){
			Log.v("C2DM_RECV", ">>>>> 전화가 왔다. <<<<<");
			// Keeps the CPU awake so the dialog can appear; C2dm_Dialog releases the lock.
			PushWakeLock.acquireCpuWakeLock(context);
			
			if(mNotifier == null)
				mNotifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification notification = new Notification(R.drawable.icon, MyApplication.getAppContext().getResources().getString(R.string.app_name), System.currentTimeMillis()); // 상태바 아이콘, 메시지, 발생시간 
			notification.flags |= Notification.FLAG_AUTO_CANCEL;		// 누르면 자동으로 지워지게       
			// The call path plays the app's bundled ring sound instead of the default notification
			// sound.
			notification.sound = Uri.parse("android.resource://com.sydedex.smartie.im/" + R.raw.ringsound);
			            
            Intent mainIntent = new Intent(context, MainActivity.class); 
            // withpush is false for calls and true for ordinary messages, and it reaches
            // MainActivity when the notification is tapped.
            mainIntent.putExtra("withpush", false);
            PendingIntent pintent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
               
            notification.setLatestEventInfo(context, MyApplication.getAppContext().getResources().getString(R.string.app_name), c2dm_msg, pintent);
            
            // Every path uses notification id 0, so each new push replaces the previous
            // notification.
            mNotifier.cancel(0);
            mNotifier.notify(0, notification); // 상태바 아이콘 설정작업
			
            Intent i = new Intent(context, C2dm_Dialog.class);
            Bundle b = new Bundle();			
			b.putString("title", MyApplication.getAppContext().getResources().getString(R.string.app_name));
			b.putString("msg", c2dm_msg);
			b.putString("type", "fmc_incall");
			i.putExtras(b);
            // Needed because the activity is started from a receiver context rather than an
            // activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
		}else{
			Log.v("C2DM_RECV", ">>>>> 전화가 아님 <<<<<");			
			
			PushWakeLock.acquireCpuWakeLock(context);
			
			KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
			// With the keyguard up, a dialog over the lock screen is used instead of a toast.
			if(km.inKeyguardRestrictedInputMode()){	// 키가드가 동작중인가?
				if(mNotifier == null)
					mNotifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				Notification notification = new Notification(R.drawable.icon, MyApplication.getAppContext().getResources().getString(R.string.app_name), System.currentTimeMillis()); // 상태바 아이콘, 메시지, 발생시간 
				notification.defaults |= Notification.DEFAULT_SOUND;
				
				notification.flags |= Notification.FLAG_AUTO_CANCEL;		// 누르면 자동으로 지워지게       
	            
	            Intent mainIntent = new Intent(context, MainActivity.class);
	            mainIntent.putExtra("withpush", true);
	            PendingIntent pintent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	               
	            notification.setLatestEventInfo(context, MyApplication.getAppContext().getResources().getString(R.string.app_name),	c2dm_msg, pintent);
	            
	            mNotifier.cancel(0);
	            mNotifier.notify(0, notification); // 상태바 아이콘 설정작업
	            
	            Intent i = new Intent(context, C2dm_Dialog.class);
	            Bundle b = new Bundle();			
				b.putString("title", MyApplication.getAppContext().getResources().getString(R.string.app_name));
				b.putString("msg", c2dm_msg);
				b.putString("type", "message");
				i.putExtras(b);
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);	            
			}else{
				// When getActivityStatus() returns true, a plain message shows nothing beyond the
				// wake lock taken above.
				if(mStorage.getActivityStatus() == false){
					if(mNotifier == null)
						mNotifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					View view = View.inflate(context, R.layout.custom_c2dm_toast, null);
					TextView tv_name = (TextView) view.findViewWithTag("name");
		    		TextView tv_message = (TextView) view.findViewWithTag("message");
		    		
		    		tv_message.setText(c2dm_msg);
		    		tv_name.setText(MyApplication.getAppContext().getResources().getString(R.string.app_name));
		    		
		    		toast.setView(view);
					// Centered and raised 100 pixels above the center.
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.show();
					
					Notification notification = new Notification(R.drawable.icon, MyApplication.getAppContext().getResources().getString(R.string.app_name), System.currentTimeMillis()); // 상태바 아이콘, 메시지, 발생시간
					notification.defaults |= Notification.DEFAULT_SOUND;				
					notification.flags |= Notification.FLAG_AUTO_CANCEL;		// 누르면 자동으로 지워지게    
					 
		            Intent mainIntent = new Intent(context, MainActivity.class);
		            mainIntent.putExtra("withpush", true);
		            PendingIntent pintent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		               
		            notification.setLatestEventInfo(context, MyApplication.getAppContext().getResources().getString(R.string.app_name),	c2dm_msg, pintent);
		            
		            mNotifier.cancel(0);
		            mNotifier.notify(0, notification); // 상태바 아이콘 설정작업	            
				}
			}
		}
	}

	private void handleRegistration(Context context, Intent intent){
		
		mStorage.init(context);
		
		registration_id = intent.getStringExtra("registration_id");
		System.out.println("registration_id====>"+registration_id);
		
		// error and unregistered are checked first, so an id is stored only on a clean
		// registration.
		if (intent.getStringExtra("error") != null) 
			Log.v("C2DM_REGISTRATION", ">>>>>Registration failed, should try again later.<<<<<");
		else if (intent.getStringExtra("unregistered") != null)
			Log.v("C2DM_REGISTRATION", ">>>>>unregistration done, new messages from the authorized sender will be rejected<<<<<");	
		else if (registration_id != null){
			// The id is saved locally, then sent together with the account and phone number read
			// back from storage.
			mStorage.setC2dmAuth(registration_id);
			UCService.SendPushInfo(mStorage.getAccount(), mStorage.getPhoneNumber(), mStorage.getC2dmAuth());
			System.out.println("registration_id complete!!");
		}
			
	}
}
