/*
 * Pairs a URL with an optional observer and forwards progress, completion and error events to it.
 * Exceptions from the observer are logged and swallowed, so they never reach the caller. A null
 * observer makes every event a no-op.
 */
package com.telsafen.apptoola.controller;

import android.util.Log;

public class FileObjectCacheItem implements FileObjectCacheObserver {

	/**
	 * Public so the cache controller can set it to null and cancel notifications for a queued
	 * item.
	 */
	public FileObjectCacheObserver mCallback = null;
	public String mUrl = null;

	public FileObjectCacheItem(String url) {
		super();
		mUrl = url;
	}

	public FileObjectCacheItem(String url, FileObjectCacheObserver callback) {
		super();
		mCallback = callback;
		mUrl = url;
	}

	public void handleFileObjectCached(String cachedUrl) {
		if (mCallback != null)
			try {
				mCallback.handleFileObjectCached(cachedUrl);
			} catch (Exception e) {
				Log.e("FileObjectCacheItem", "handleFileObjectCached", e);
			}
	}

	public void handleFileObjectCacheError(String url, Exception e) {
		if (mCallback != null)
			try {
				mCallback.handleFileObjectCacheError(url, e);
			} catch (Exception e2) {
				Log.e("FileObjectCacheItem", "handleFileObjectCacheError", e2);
			}
	}

	public void handleDownloadProgress(String url, int amountDownloaded) {
		if (mCallback != null)
			try {
				mCallback.handleDownloadProgress(url, amountDownloaded);
			} catch (Exception e) {
				Log.e("FileObjectCacheItem", "handleDownloadProgress", e);
			}

	}

	public String getUrl() {
		return mUrl;
	}
}
