/*
 * Stand-in for the ad network's listener interface, which no registry serves.
 */
package com.inneractive.api.ads;

public interface InneractiveAdListener {

	void onIaAdClicked();

	void onIaAdExpand();

	void onIaAdExpandClosed();

	void onIaAdFailed();

	void onIaAdResize();

	void onIaAdResizeClosed();

	void onIaDefaultAdReceived();

	void onIaAdReceived();
}
