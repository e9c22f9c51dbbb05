/*
 * Stand-in for the analytics library's tracker, which no registry serves. It keeps no
 * connection: what it is told is logged and dropped.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static GoogleAnalyticsTracker mInstance;

	public static GoogleAnalyticsTracker getInstance() {
		if (mInstance == null)
			mInstance = new GoogleAnalyticsTracker();
		return mInstance;
	}

	public void startNewSession(String accountId, Context context) {
		Log.d(TAG, "startNewSession " + accountId);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.d(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
	}

	public void trackPageView(String page) {
		Log.d(TAG, "trackPageView " + page);
	}

	/**
	 * Always false here; the library's dispatch reports whether sending began.
	 */
	public boolean dispatch() {
		return false;
	}

	public void stopSession() {
		Log.d(TAG, "stopSession");
	}
}
