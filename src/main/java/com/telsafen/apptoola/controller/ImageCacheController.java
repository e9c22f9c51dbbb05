/*
 * Downloads URLs on one background daemon thread into private app files and serves them back as
 * streams or decoded bitmaps. Callers queue URLs, optionally at the head, with an observer. The
 * worker takes items one at a time, downloads those not already fresh in the cache, and reports
 * completion, progress or error. Files are indexed in a map from the MD5-based key to the file
 * name. initialise rebuilds that index from disk and must run before any lookup. resetCache stops
 * the worker and empties the queue.
 */
package com.telsafen.apptoola.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ImageCacheController {

	private static final int STREAM_BUFFER_SIZE = 16384;

	/**
	 * 1,209,600 seconds; isUrlCached multiplies by 1000L so the comparison is in milliseconds
	 * without int overflow.
	 */
	private static final int MAX_CACHE_TIMEOUT = 14 * 24 * 60 * 60; // 14 days

	private static final int MAXIMUM_REDIRECTIONS = 3;

	private static final int URL_READ_TIMEOUT = 20000;
	private static final int URL_CONNECT_TIMEOUT = 20000;

	private static ImageCacheController mInstance = null;
	private final static String CACHE_FILE_EXTENTION = ".cache";

	private final static String TAG = "ImageCacheController";

	/**
	 * The thread's identity serves as the run flag. The worker loops only while this field still
	 * refers to it, and volatile makes a reset visible to it.
	 */
	private volatile Thread mFileCacherThread = null;
	private Context mContext = null;
	/**
	 * Pending items in order; index 0 is the next one the worker takes.
	 */
	private List<FileObjectCacheItem> mCacheQueue = null;
	/**
	 * Maps a cache key, which is the file name before its first dot, to the full file name.
	 */
	private Map<String, String> mCacheFiles = null;
	/**
	 * The item the worker is processing. It is read and set to null by other threads through
	 * removeUrlFromQueue and resetCache.
	 */
	private FileObjectCacheItem mCurrentItem = null;
	private String mUserAgent = null;
	private Properties mProperties = null;

	private final static int WAIT_FOR_WORK_TIME = 100;

	private ImageCacheController() {
		super();
		mCacheQueue = Collections.synchronizedList(new ArrayList<FileObjectCacheItem>());
	}

	private void startThread() {
		// Only starts a worker when none is recorded, so repeated initialise calls keep a single
		// thread.
		if (mFileCacherThread == null) {
			mFileCacherThread = new Thread(new Runnable() {
				public void run() {
					cacheListedFiles();
				}
			});
			mFileCacherThread.setName(TAG);
			// As a daemon, the worker does not keep the process alive.
			mFileCacherThread.setDaemon(true);
			mFileCacherThread.start();
		}
	}

	/**
	 * Created lazily; later calls return the same instance until the process ends.
	 */
	public static ImageCacheController getCache() {
		if (mInstance == null) {
			mInstance = new ImageCacheController();
		}
		return mInstance;
	}

	public boolean isInitialised() {
		// True only after initialise, and false again once resetCache clears the thread.
		return mContext != null && mCacheFiles != null && mFileCacherThread != null;
	}
	public void initialise(Context context) {
		mContext = context;
		startThread();

		// Lists the app's private files so downloads from earlier runs stay indexed.
		String[] files = mContext.fileList();
		mCacheFiles = Collections.synchronizedMap(new HashMap<String, String>(files.length));
		for (String filename : files) {
			if (filename.endsWith(CACHE_FILE_EXTENTION)) {
				addFileToCache(filename);
			}
		}
	}

	private void addFileToCache(String filename) {
		// Splitting at the first dot gives the key, for example "ab12.cache" gives "ab12". Names
		// with no dot are ignored.
		int pos = filename.indexOf('.');
		if (pos > -1) {
			mCacheFiles.put(filename.substring(0, pos), filename);
		}
	}

	private void removeFileFromCache(String filename) {
		int pos = filename.indexOf('.');
		if (pos > -1) {
			mCacheFiles.remove(filename.substring(0, pos));
		}
		// Deletes the file even when the name has no dot and so was never indexed.
		mContext.deleteFile(filename);
	}

	private void cacheListedFiles() {
		Thread thisThread = Thread.currentThread();
		// The outer loop polls every WAIT_FOR_WORK_TIME ms for new work. The inner loop drains the
		// queue. Both end once resetCache replaces the thread reference.
		while (mFileCacherThread == thisThread) {
			while (mCacheQueue.size() > 0 && mFileCacherThread == thisThread) {
				// The size is checked again, and get and remove happen, under one lock, so no other
				// thread can empty the queue or change the head between them.
				synchronized (mCacheQueue) {
					if (mCacheQueue.isEmpty())
						continue;
					mCurrentItem = mCacheQueue.get(0);
					mCacheQueue.remove(0);
				}
				try {
					// A URL that is already fresh in the cache is not downloaded again, but its
					// observer is still told it is cached.
					if (mCurrentItem != null && !isUrlCached(mCurrentItem.mUrl)) {
						downloadFile(mCurrentItem);
					}
					if (mCurrentItem != null && mCurrentItem.mCallback != null) {
						mCurrentItem.mCallback.handleFileObjectCached(mCurrentItem.mUrl);
					}
				} catch (Exception e) {
					Log.e(TAG, "cacheListedFiles: error downloading file ", e);
					// When the download or an observer throws, the URL is passed to
					// deleteUrlFromCache, which drops a partial file, and the error callback is
					// called. Errors from that callback are ignored so the loop keeps running.
					if (mCurrentItem != null) {
						deleteUrlFromCache(mCurrentItem.mUrl);
						try {
							if (mCurrentItem.mCallback != null) {
								mCurrentItem.mCallback.handleFileObjectCacheError(mCurrentItem.mUrl, e);
							}
						} catch (Exception e2) {
						}
					}
				}
			}

			// Clears the current item once the queue is drained, before the worker sleeps.
			mCurrentItem = null;
			try {
				Thread.sleep(WAIT_FOR_WORK_TIME);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Fetches the item's URL into the app's file "<key>.cache", following at most
	 * MAXIMUM_REDIRECTIONS redirects, and indexes the file once it is whole.
	 */
	private void downloadFile(FileObjectCacheItem item) throws IOException {
		URL url = new URL(item.mUrl);
		HttpURLConnection connection;
		// Redirects are followed by hand. With a limit of 3, requests are made at counts 0 through
		// 3, and a redirect answer at count 3 throws. Only status 200 is accepted, so a 204 also
		// throws because it is below 300.
		for (int redirects = 0;; redirects++) {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(URL_CONNECT_TIMEOUT);
			connection.setReadTimeout(URL_READ_TIMEOUT);
			connection.setInstanceFollowRedirects(false);
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
				break;
			connection.disconnect();
			if (status < 300 || status >= 400 || redirects == MAXIMUM_REDIRECTIONS)
				throw new IOException("HTTP " + status + " for " + url);
			// The Location header is resolved against the current URL, so relative redirects work.
			url = new URL(url, connection.getHeaderField("Location"));
		}

		String filename = getCacheKey(item.mUrl) + CACHE_FILE_EXTENTION;
		InputStream in = new BufferedInputStream(connection.getInputStream(), STREAM_BUFFER_SIZE);
		OutputStream out = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			byte[] buffer = new byte[STREAM_BUFFER_SIZE];
			int total = 0;
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
				total += read;
				// Reports the running total after each chunk of up to STREAM_BUFFER_SIZE bytes.
				// For a 40000-byte body that is likely 16384, 32768 and then 40000.
				item.handleDownloadProgress(item.mUrl, total);
			}
		} finally {
			in.close();
			out.close();
			connection.disconnect();
		}
		// Not reached when copying throws, so a partial file is never indexed and the worker's
		// error path deletes it.
		addFileToCache(filename);
	}

	/**
	 * The hex MD5 of the URL, so a key holds no dot.
	 */
	private static String getCacheKey(String url) {
		try {
			// The positive BigInteger drops leading zero digits, so a key can be shorter than 32
			// hex characters.
			return new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			// Unreachable: every platform has MD5 and UTF-8.
			return Integer.toHexString(url.hashCode());
		}
	}

	public boolean isQueueEmpty() {
		return mCacheQueue.size() > 0 ? false : true;
	}

	public boolean isUrlQueued(String url) {
		// Iterating a synchronized list needs its lock held by hand, or a concurrent add could
		// break the loop.
		synchronized (mCacheQueue) {
			for (FileObjectCacheItem item : mCacheQueue) {
				if (item.getUrl() != null && item.getUrl().equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	public void addUrlToQueue(String url, FileObjectCacheObserver callback, boolean prioritised) {
		// Null or empty URLs are ignored. Duplicates are queued again, and a later copy only
		// notifies, because by then the URL is cached.
		if (url != null && url.length() > 0) {
			synchronized (mCacheQueue) {
				if (prioritised) {
					mCacheQueue.add(0, new FileObjectCacheItem(url, callback));
				} else {
					mCacheQueue.add(new FileObjectCacheItem(url, callback));
				}
			}
		}
	}

	public void addUrlToQueue(Collection<String> urls, FileObjectCacheObserver callback, boolean prioritised) {
		for (String url : urls) {
			addUrlToQueue(url, callback, prioritised);
		}
	}
	
	public void removeUrlFromQueue(String url, FileObjectCacheObserver callback) {
		if (url != null) {
			// Removes only the first queued item with this URL.
			synchronized (mCacheQueue) {
				int count = mCacheQueue.size();
				for (int i = 0; i < count; i++) {
					FileObjectCacheItem item = mCacheQueue.get(i);
					if (item.mUrl.equals(url)) {
						mCacheQueue.remove(i);
						break;
					}
				}
			}

			// Clearing the current item makes the worker's null checks skip any step for this item
			// it has not yet reached.
			if (mCurrentItem != null && mCurrentItem.mUrl.equals(url)) {
				mCurrentItem = null;
			}
		}
	}
	
	public void removeUrlFromQueue(Collection<String> urls, FileObjectCacheObserver callback) {
		if (urls != null) {
			for (String url : urls) {
				removeUrlFromQueue(url, callback);
			}
		}
	}

	public void deleteUrlFromCache(String url) {
		removeFileFromCache(getCacheKey(url) + CACHE_FILE_EXTENTION);
	}
	
	public void cancelCallback(FileObjectCacheObserver callback) {
		if (callback != null) {
			// Only queued items are affected; the item already being processed keeps its observer.
			// Cancelled items are still downloaded, just without notification.
			synchronized (mCacheQueue) {
				for (FileObjectCacheItem item : mCacheQueue) {
					if (item.mCallback == callback) {
						item.mCallback = null;
					}
				}
			}
		}
	}

	public void resetCache() {
		synchronized (mCacheQueue) {
			// The queue is emptied under its lock so the worker cannot take an item halfway
			// through.
			mCacheQueue.clear();
		}
		FileObjectCacheItem current = mCurrentItem;
		if (current != null) {
			synchronized (current) {
				mCurrentItem = null;
			}
		}
		// The worker sees it is no longer the recorded thread and exits its loops. A later
		// initialise starts a new one.
		mFileCacherThread = null;
	}

	/**
	 * True for an indexed file younger than MAX_CACHE_TIMEOUT, which counts seconds.
	 */
	public boolean isUrlCached(String url) {
		String cachedFileName = mCacheFiles.get(getCacheKey(url));
		return cachedFileName != null
				&& System.currentTimeMillis() - mContext.getFileStreamPath(cachedFileName).lastModified() < MAX_CACHE_TIMEOUT * 1000L;
	}

	/**
	 * Throws FileNotFoundException when the URL is not indexed. Age is not checked, so a file
	 * older than MAX_CACHE_TIMEOUT is still returned.
	 */
	public FileInputStream getFile(String url) throws FileNotFoundException {
		FileInputStream result = null;
		String cachedFileName = mCacheFiles.get(getCacheKey(url));
		if (cachedFileName == null) {
			throw new FileNotFoundException();
		}
		result = mContext.openFileInput(cachedFileName);
		return result;
	}
	/**
	 * Like getFile, but returns null for a URL that is not indexed.
	 */
	public FileInputStream getFileOrNull(String url) throws FileNotFoundException {
		FileInputStream result = null;
		String cachedFileName = mCacheFiles.get(getCacheKey(url));
		if (cachedFileName != null) {
			result = mContext.openFileInput(cachedFileName);
		}
		return result;
	}

	/**
	 * Returns null for an empty URL, a URL that is not indexed, or any read or decode failure.
	 */
	public Bitmap getCachedBitmapOrNull(String url) {
		Bitmap result = null;
		if (url != null && url.length() > 0) {
			String cachedFileName = mCacheFiles.get(getCacheKey(url));
			if (cachedFileName != null) {
				try {
					FileInputStream fis = mContext.openFileInput(cachedFileName);
					BufferedInputStream bis = new BufferedInputStream(fis, 1024);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[STREAM_BUFFER_SIZE];
					result = BitmapFactory.decodeStream(bis, null, options);
					fis.close();
					bis.close();
				} catch (Exception e) {
					result = null;
				}
			}
		}
		return result;
	}

	public Bitmap getCachedBitmapOrNull(String url, int sampleSize) {
		Bitmap result = null;
		if (url != null && url.length() > 0) {
			String cachedFileName = mCacheFiles.get(getCacheKey(url));
			if (cachedFileName != null) {
				try {
					FileInputStream fis = mContext.openFileInput(cachedFileName);
					BufferedInputStream bis = new BufferedInputStream(fis, 1024);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inTempStorage = new byte[STREAM_BUFFER_SIZE];
					// A sampleSize of 4 decodes the image at a quarter of its width and height,
					// which lowers memory use.
					options.inSampleSize = sampleSize;
					result = BitmapFactory.decodeStream(bis, null, options);
					fis.close();
					bis.close();
				} catch (Exception e) {
					result = null;
				}
			}
		}
		return result;
	}

}
