/*
 * Stand-in for Linphone's LinphoneService: the background service that owns the engine. Starting it
 * creates the LinphoneManager stand-in and registers the SetVoipInfo account; stopping it drops both.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LinphoneService extends Service {
	static volatile LinphoneService sInstance;

	public static boolean isReady() {
		return sInstance != null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		LinphoneManager.createAndStart(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		LinphoneManager.destroy();
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
