/*
 * Callbacks for premium-status changes and package changes starting or done.
 */
package com.telsafen.apptoola.observer;

public interface IAppStateChangeCallback {

	public void onPremiumStatusChanged();
	
	public void onPackageChanged(String packageName);
	
	public void onPackageChangeStarted(String packageName);
}
