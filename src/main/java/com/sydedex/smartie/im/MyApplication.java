package com.sydedex.smartie.im;

import android.app.Application;
import android.content.Context;

/**
 * The application object (manifest android:name). Keeps the application Context in a static
 * field, so services, receivers and adapters can reach resources without an Activity.
 */
public class MyApplication extends Application {
	private static Context mContext = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getAppContext() {
		return mContext;
	}
}
