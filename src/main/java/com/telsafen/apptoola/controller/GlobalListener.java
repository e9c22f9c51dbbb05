/*
 * Keeps one process-wide list of app-state callbacks and broadcasts package-change-started,
 * package-changed and premium-changed events to each callback in the order they were added.
 */
package com.telsafen.apptoola.controller;

import com.telsafen.apptoola.observer.IAppStateChangeCallback;

import java.util.ArrayList;
import java.util.List;

public class GlobalListener {

	private static GlobalListener mInstance;
	private List<IAppStateChangeCallback> callbacks = new ArrayList<IAppStateChangeCallback>();

	private GlobalListener() {
	}

	public static GlobalListener getInstance() {
		if (mInstance == null)
			mInstance = new GlobalListener();
		return mInstance;
	}

	/**
	 * Returns the live list, so changes made through it affect who gets notified.
	 */
	public List<IAppStateChangeCallback> getCallbacks() {
		return callbacks;
	}

	public void addCallback(IAppStateChangeCallback callback) {
		// Duplicates are not filtered, so a callback added twice is notified twice per event.
		callbacks.add(callback);
	}

	public boolean hasCallbacks() {
		return callbacks != null && callbacks.size() > 0;
	}

	public void notifyCallbacksDone(String packageName) {
		if (hasCallbacks()) {
			for (IAppStateChangeCallback callback : callbacks) {
				callback.onPackageChanged(packageName);
			}
		}
	}

	public void notifyCallbacksStarted(String packageName) {
		if (hasCallbacks()) {
			for (IAppStateChangeCallback callback : callbacks) {
				callback.onPackageChangeStarted(packageName);
			}
		}
	}

	public void notifyCallbacksPremium() {
		if (hasCallbacks()) {
			for (IAppStateChangeCallback callback : callbacks) {
				callback.onPremiumStatusChanged();
			}
		}
	}

	/**
	 * The next getInstance builds a new listener with an empty list, which drops every callback
	 * registered before.
	 */
	public static void reset() {
		mInstance = null;
	}

}
