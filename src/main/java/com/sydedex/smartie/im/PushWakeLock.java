package com.sydedex.smartie.im;

import android.content.Context;
import android.os.PowerManager;

/**
 * One process-wide wake lock for push messages and incoming calls: it turns the screen on and
 * keeps the CPU awake until C2dm_Dialog releases it. Acquiring again while held does nothing, and
 * releasing is safe at any time, also twice (the dialog's button and its timer both release). The
 * lock also lapses by itself after LOCK_TIMEOUT, since some pushes are shown without the dialog.
 */
public class PushWakeLock {
	static final long LOCK_TIMEOUT = 60 * 1000;
	private static PowerManager.WakeLock mCpuWakeLock = null;

	@SuppressWarnings("deprecation")
	static synchronized void acquireCpuWakeLock(Context _context) {
		if (mCpuWakeLock != null && mCpuWakeLock.isHeld()) {
			return;
		}
		PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
		mCpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "smartie:push");
		mCpuWakeLock.setReferenceCounted(false);
		mCpuWakeLock.acquire(LOCK_TIMEOUT);
	}

	static synchronized void releaseCpuLock() {
		if (mCpuWakeLock != null) {
			if (mCpuWakeLock.isHeld()) {
				mCpuWakeLock.release();
			}
			mCpuWakeLock = null;
		}
	}
}
