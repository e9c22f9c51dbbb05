/*
 * Keeps one lazily created instance that starts a shared GoogleAnalyticsTracker session on first
 * use and sends events and page views through it. Each track call dispatches queued hits on a new
 * thread. After stopTrackerSession nulls the tracker, track calls do nothing.
 */
package com.telsafen.apptoola.utils;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class UsageTracker {

	public static final String ANALYTICS_ID = "UA-XXXXXXXX-X";
	private static GoogleAnalyticsTracker tracker;
	private static UsageTracker mInstance;
	
	private UsageTracker(){
		
	}
	
	private UsageTracker(Context context) {
		startTrackerSession(context);
	}

	public static UsageTracker getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UsageTracker(context);
		}

		return mInstance;
	}

	private static void startTrackerSession(Context context) {
		// The null check means a session is started only when no tracker is currently held.
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(ANALYTICS_ID, context);
		}
	}

	public void trackEvent(String category, String action, String label,
			int value) {
		if (tracker != null) {
			tracker.trackEvent(category, action, label, value);
			dispatchEvents();
		}
	}

	public void trackPageView(String page) {
		if (tracker != null) {
			tracker.trackPageView(page);
			dispatchEvents();
		}
	}

	public void stopTrackerSession() {
		if (tracker != null) {
			tracker.stopSession();
			tracker = null;
		}
	}

	public void dispatchEvents() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reading the field once into a local keeps a concurrent stopTrackerSession from
				// nulling it between the check and the dispatch.
				GoogleAnalyticsTracker current = tracker;
				if (current != null) {
					current.dispatch();
				}
			}
		});
		t.start();
	}
}
