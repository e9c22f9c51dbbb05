/*
 * Subclasses inherit a lifecycle in which onStart takes the shared lock and onDestroy drops it. A
 * receiver can call acquireStaticLock earlier, so the device stays awake before the service
 * starts. All access to the lock goes through methods synchronized on the class.
 */
package com.telsafen.apptoola.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.telsafen.apptoola.utils.Logcat;

/**
 * Base of the background services: one static partial wake lock keeps the device awake from the
 * broadcast that starts a service until that service is destroyed.
 */
public class WakeLockManagerService extends Service {

	private static final String TAG = "WakeLockManagerService";
	/**
	 * A single lock for the whole process. Once it is no longer held, acquireStaticLock replaces
	 * it with a new one.
	 */
	private static PowerManager.WakeLock mStaticLock = null;

	/**
	 * Takes the lock unless it is already held, so it is held once however often it is asked for.
	 */
	public static synchronized void acquireStaticLock(Context context) {
		// A lock that exists but was released is discarded, and a fresh one is created and
		// acquired.
		if (mStaticLock == null || !mStaticLock.isHeld()) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mStaticLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mStaticLock.acquire();
		}
	}

	private static synchronized void releaseStaticLock() {
		// Releasing a reference-counted wake lock that is not held throws, so the held check keeps
		// repeated onDestroy calls harmless.
		if (mStaticLock != null && mStaticLock.isHeld()) {
			mStaticLock.release();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStart is the older platform callback, which the default onStartCommand still calls.
		super.onStart(intent, startId);
		// A service started without the receiver, such as the sync, takes the lock itself.
		acquireStaticLock(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logcat.Log(TAG, "onDestroy: wake lock released");
		releaseStaticLock();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The services are only started, never bound.
		return null;
	}
}
