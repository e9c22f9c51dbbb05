package com.telsafen.apptoola.observer;

/**
 * Receives progress either as a count against a maximum or as a text description.
 */
public interface IAppProgressCallback {

	/**
	 * Update progress 
	 * @param progress
	 * @param max
	 */
	public void onProgress(int progress, int max);
	
	/**
	 * Updates the progress description
	 * 
	 * @param title
	 */
	public void onProgress(String title);

}
