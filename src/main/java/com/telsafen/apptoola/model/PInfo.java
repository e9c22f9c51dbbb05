/*
 * Describes one installed app as a serializable record and orders such records for sorting.
 * Collections.sort uses a comparison that depends on this record's sortMethod field, which
 * ApplicationModel sets on every record before sorting; the other record's sortMethod is never
 * read. Size is stored in bytes but read back in kilobytes. The SD card orderings query
 * PackageManagerController through BaseActivity.mContext on every comparison.
 */
package com.telsafen.apptoola.model;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.utils.Logcat;

public class PInfo extends SerializedObject implements Comparable<PInfo> {

	/**
	 * Install-location codes held in installLocation; AUTO and EXTERNAL count as movable to the SD
	 * card.
	 */
	public static final int INSTALL_AUTO = 0;
	public static final int INSTALL_INTERNAL = 1;
	public static final int INSTALL_EXTERNAL = 2;
	private static final long serialVersionUID = -850219006535446261L;
	private String appName;
	private String packageName;
	private String versionName;
	private int versionCode;
	private long timestamp;
	private long lastUpdated;
	private long appSize;
	private boolean isSystemApp;
	/**
	 * Stays -1 until set. compareTo returns 0 for any value that no case matches, which leaves the
	 * order unchanged.
	 */
	private int sortMethod;
	private int installLocation;

	public PInfo() {
		super();
		appName = "";
		packageName = "";
		versionName = "";
		versionCode = 0;
		sortMethod = -1;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appname) {
		this.appName = appname;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String pname) {
		this.packageName = pname;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long datestamp) {
		this.timestamp = datestamp;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public int getSortMethod() {
		return sortMethod;
	}

	public void setSortMethod(int sortMethod) {
		this.sortMethod = sortMethod;
	}

	/**
	 * Integer division drops the remainder, so 1,500 bytes gives 1 KB; zero and negative values
	 * pass through unchanged.
	 */
	public long getAppSize() {
		// convert from bytes to Kilos
		return (appSize > 0 ? appSize / 1024 : appSize);
	}

	public void setAppSize(long appSize) {
		this.appSize = appSize;
	}

	public String getAppSizeFormatted() {

		long appSize = getAppSize();
		String value = "";

		// Compares the kilobyte value, so exactly 1024 KB still prints as "1024KB".
		if (appSize > 1024) {
			// convert to Megas
			double mbSize = (double)appSize / 1024;
			// Rounds to two decimals by scaling, adding 0.5 and truncating: 3,000,000 bytes gives
			// 2929 KB, then 2.8603, then 286.53, then 286, and finally "2.86MB".
			mbSize = (double)((int)(mbSize * 100.0d + 0.5d)) / 100.0d;
			value = String.valueOf(mbSize) + "MB";
		} else {
			value = String.valueOf(appSize) + "KB";
		}

		return value;
	}

	/**
	 * Tests the raw byte count, so a size under 1024 bytes counts as present even though
	 * getAppSize reports 0 for it.
	 */
	public boolean hasAppSize() {
		return appSize > 0;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

	public int getInstallLocation() {
		return installLocation;
	}

	public void setInstallLocation(int installLocation) {
		this.installLocation = installLocation;
	}

	public boolean canBeMoved2SDCard() {
		return (installLocation == INSTALL_AUTO || installLocation == INSTALL_EXTERNAL);
	}

	public void prettyPrint() {
		Logcat.Log("PInfo", appName + " "
				+ packageName + " " + versionName + " " + versionCode
				+ " timestamp: " + timestamp +
				" size: " + appSize);
	}

	@Override
	public int compareTo(PInfo another) {

		int response = 0;

		// Each case returns a negative number when this record should come first. Size and date
		// orderings compare the raw byte counts and timestamps, not the kilobyte values from
		// getAppSize.
		switch (sortMethod) {
		// 0 means no sort
		case 0:
			break;

			// A-Z Sort
		case BaseActivity.SORT_NAME_ASC:
			// Lower-casing both names first makes the order ignore case, so "apple" comes before
			// "Banana".
			response = appName.toLowerCase().compareTo(
					another.appName.toLowerCase());
			break;

			// Z-A Sort
		case BaseActivity.SORT_NAME_DESC:
			response = another.appName.toLowerCase().compareTo(
					appName.toLowerCase());
			break;

			// Small Size first
		case BaseActivity.SORT_SIZE_LOW_TO_HIGH:
			if (appSize > another.appSize) {
				response = 1;
			} else if (appSize < another.appSize) {
				response = -1;
			} else {
				response = 0;
			}
			break;

			// Big Size first
		case BaseActivity.SORT_SIZE_HIGH_TO_LOW:
			if (appSize > another.appSize) {
				response = -1;
			} else if (appSize < another.appSize) {
				response = 1;
			} else {
				response = 0;
			}
			break;

			// Newer first
		case BaseActivity.SORT_NEWER_APPS:
			// A larger timestamp counts as newer and sorts first.
			if (timestamp < another.timestamp) {
				response = 1;
			} else if (timestamp > another.timestamp) {
				response = -1;
			} else {
				response = 0;
			}
			break;

			// Older first
		case BaseActivity.SORT_OLDER_APPS:
			if (another.timestamp < timestamp) {
				response = 1;
			} else if (another.timestamp > timestamp) {
				response = -1;
			} else {
				response = 0;
			}
			break;

			// SD Card first
		case BaseActivity.SORT_INSTALLED_SD_ASC:

			// Records already on the SD card come first. Among the rest, records whose install
			// location allows moving come before records that do not, and two unmovable records
			// tie.
			boolean isOnSdCardthis1 = PackageManagerController.isOnSDCard(
					BaseActivity.mContext, packageName);
			boolean isOnSdCardthis2 = PackageManagerController.isOnSDCard(
					BaseActivity.mContext, another.packageName);

			// Two records on the SD card tie, as do two records that are neither on the card nor
			// movable.
			if ((isOnSdCardthis1 && isOnSdCardthis2)
					|| (!isOnSdCardthis1
					&& !isOnSdCardthis2
					&& !canBeMoved2SDCard() && !another
					.canBeMoved2SDCard())) {
				response = 0;
			} else if (isOnSdCardthis1 && !isOnSdCardthis2) {
				response = -1;
			} else if (isOnSdCardthis2 && !isOnSdCardthis1) {
				response = 1;
			} else if (canBeMoved2SDCard() && another.canBeMoved2SDCard()) {
				response = 0;
			} else if (canBeMoved2SDCard() && !another.canBeMoved2SDCard()) {
				response = -1;
			} else {
				response = 1;
			}

			break;

			// SD Card last
		case BaseActivity.SORT_INSTALLED_SD_DESC:

			// Mirror of the previous case with every non-zero sign flipped, so SD card records go
			// last and unmovable records go first.
			boolean isOnSdCardThis1 = PackageManagerController.isOnSDCard(
					BaseActivity.mContext, packageName);
			boolean isOnSdCardThis2 = PackageManagerController.isOnSDCard(
					BaseActivity.mContext, another.packageName);

			if ((isOnSdCardThis1 && isOnSdCardThis2)
					|| (!isOnSdCardThis1
					&& !isOnSdCardThis2
					&& !canBeMoved2SDCard() && !another
					.canBeMoved2SDCard())) {
				response = 0;
			} else if (isOnSdCardThis1 && !isOnSdCardThis2) {
				response = 1;
			} else if (isOnSdCardThis2 && !isOnSdCardThis1) {
				response = -1;
			} else if (canBeMoved2SDCard() && another.canBeMoved2SDCard()) {
				response = 0;
			} else if (canBeMoved2SDCard() && !another.canBeMoved2SDCard()) {
				response = 1;
			} else {
				response = -1;
			}

			break;

			// Latest Update first
		case BaseActivity.SORT_MOST_RECENTLY_UPDATED:

			// A larger lastUpdated comes first here; the next case reverses this for oldest-first.
			if (lastUpdated < another.lastUpdated) {
				response = 1;
			} else if (lastUpdated > another.lastUpdated) {
				response = -1;
			} else {
				response = 0;
			}

			break;

			// Oldest Update first
		case BaseActivity.SORT_LEAST_RECENTLY_UPDATED:

			if (another.lastUpdated < lastUpdated) {
				response = 1;
			} else if (another.lastUpdated > lastUpdated) {
				response = -1;
			} else {
				response = 0;
			}

			break;

		}

		return response;
	}

	@Override
	public String toString() {
		// Converting a record to a string yields only the app name.
		return this.appName;
	}

}
