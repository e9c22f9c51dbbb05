/*
 * Declares the callbacks an activity gets for a row's download and notification start, finish and
 * error, for row clicks, for header presses and for a search starting.
 */
package com.telsafen.apptoola.observer;

public interface ActivityCallback {
	
	public void onDownloadFinished(int position);
	public void onDownloadError(int position, Exception e);
	public void onDownloadStarted(int position); 
	public void onRowItemClicked(int position);
	public void onNotificationStarted(int position);
	public void onNotificationFinished(int position);
	public void onHeaderPressed();
	public void onSearchStarted();
	
}
