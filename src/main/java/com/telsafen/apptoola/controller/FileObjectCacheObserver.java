/*
 * Receives the outcome of one URL download: a running byte count, completion, or failure with its
 * exception.
 */
package com.telsafen.apptoola.controller;

public interface FileObjectCacheObserver {

	public void handleDownloadProgress(String cachedUrl, int amount);
	public void handleFileObjectCached(String cachedUrl);
	public void handleFileObjectCacheError(String cachedUrl, Exception e);
}
