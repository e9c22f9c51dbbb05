/*
 * Keeps in-memory flags for which screens have been shown, plus the last available-memory figure,
 * shared through one lazily created instance. Nothing here is serialized, so the values reset when
 * the process restarts.
 */
package com.telsafen.apptoola.model;

public class SessionModel {

	private boolean hasDisplayedManageStorage;
	private boolean hasDisplayedUninstaller;
	private boolean hasDisplayedTaskManager;
	private static SessionModel mInstance;
	/**
	 * getAvailableMemoryFormatted treats this value as bytes.
	 */
	private long availableMemory;

	private SessionModel() {

	}

	public static SessionModel getInstance() {
		if (mInstance == null) {
			mInstance = new SessionModel();
		}
		return mInstance;
	}

	public boolean hasDisplayedManageStorage() {
		return hasDisplayedManageStorage;
	}

	public void setHasDisplayedManageStorage(boolean hasDisplayedManageStorage) {
		this.hasDisplayedManageStorage = hasDisplayedManageStorage;
	}

	public boolean hasDisplayedUninstaller() {
		return hasDisplayedUninstaller;
	}

	public void setHasDisplayedUninstaller(boolean hasDisplayedUninstaller) {
		this.hasDisplayedUninstaller = hasDisplayedUninstaller;
	}

	public boolean hasDisplayedTaskManager() {
		return hasDisplayedTaskManager;
	}

	public void setHasDisplayedTaskManager(boolean hasDisplayedTaskManager) {
		this.hasDisplayedTaskManager = hasDisplayedTaskManager;
	}

	public long getAvailableMemory() {
		return availableMemory;
	}

	public void setAvailableMemory(long availableMemory) {
		this.availableMemory = availableMemory;
	}

	/**
	 * Returns an empty string unless memory is positive. Bytes become kilobytes by integer
	 * division, and anything over 1024 KB becomes megabytes rounded to two decimals: 2,097,152
	 * bytes gives 2048 KB, then 2.0, and finally "2.0MB".
	 */
	public String getAvailableMemoryFormatted() {

		String value = "";

		if (availableMemory > 0) {

			long memKb = availableMemory / 1024;
			if (memKb > 1024) {
				// convert to Megas
				double mbSize = (double)memKb / 1024;
				mbSize = (double)((int)(mbSize * 100.0d + 0.5d)) / 100.0d;
				value = String.valueOf(mbSize) + "MB";
			} else {
				value = String.valueOf(memKb) + "KB";
			}

		}

		return value;
	}

}
