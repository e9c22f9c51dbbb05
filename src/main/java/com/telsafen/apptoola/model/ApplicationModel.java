/*
 * Holds the serializable list of app records, a premium flag and the current sort mode. Records
 * come in through addPackageInfo or setPackageInfoList, and both push the stored sort mode onto
 * every record, because PInfo.compareTo reads each record's own sortMethod. sortApplications then
 * orders the list in place. The filter methods build new lists by asking PackageManagerController
 * about each package name, and they leave the stored list unchanged.
 */
package com.telsafen.apptoola.model;

import android.content.Context;

import com.telsafen.apptoola.controller.PackageManagerController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApplicationModel extends SerializedObject {

	public final static String TAG = "ApplicationModel";
	private static final long serialVersionUID = 8278772484702386446L;
	/**
	 * Add, remove and lookup all match records on getPackageName(), so in practice the package
	 * name is the key.
	 */
	private List<PInfo> packageInfoList;
	private boolean isUserPremium;
	private int mSortMethod;

	public ApplicationModel() {
		isUserPremium = false;
		packageInfoList = new ArrayList<PInfo>();
		mSortMethod = 0;
	}

	public List<PInfo> getPackageInfoList() {
		return packageInfoList;
	}

	/**
	 * A record whose package name is already present is dropped without notice, so the first
	 * record added for a name is the one that stays.
	 */
	public void addPackageInfo(PInfo pinfo) {

		for (PInfo p : packageInfoList) {
			if (p.getPackageName().equals(pinfo.getPackageName()))
				return;
		}

		packageInfoList.add(pinfo);
		// Stamps the current mode on the new record as well, so a later sortApplications compares
		// it the same way as the others.
		setSortMethod(mSortMethod);
	}

	public void setPackageInfoList(List<PInfo> packageInfoList) {
		// Stored as given, not copied, so the caller and this model share one list.
		this.packageInfoList = packageInfoList;
		setSortMethod(mSortMethod);
	}

	public boolean removePackageInfo(PInfo pinfo) {
		boolean found = false;

		// Removes only the first match and then stops; returns false when no record has the same
		// package name.
		for (int i=0; i<packageInfoList.size();i++) {
			if (packageInfoList.get(i).getPackageName().equals(pinfo.getPackageName())) {
				packageInfoList.remove(i);
				found = true;
				break;
			}
		}

		return found;
	}

	public List<PInfo> getLaunchablePackageList(Context context) {

		List<PInfo> data = new ArrayList<PInfo>();

		for (PInfo info : packageInfoList) {
			if (PackageManagerController.hasLauncher(context, info.getPackageName()))
				data.add(info);
		}

		return data;
	}

	public List<PInfo> getUninstalablePackageList(Context context) {

		List<PInfo> data = new ArrayList<PInfo>();

		for (PInfo info : packageInfoList) {
			if (info.isSystemApp())
				continue;
			if (!PackageManagerController.isInstalled(context, info.getPackageName()))
				continue;
			data.add(info);
		}

		return data;
	}

	public PInfo getPackage(String packageName) {
		// returns null if not found
		if(hasPackageListInfo()) {
			for (PInfo pack : packageInfoList) {
				if (pack.getPackageName().equals(packageName)) {
					return pack;
				}
			}
		}
		return null;
	}

	public boolean hasPackageListInfo() {
		return (packageInfoList != null && packageInfoList.size() > 0);
	}

	public boolean isUserPremium() {
		return isUserPremium;
	}


	public void setUserPremium(boolean isUserPremium) {
		this.isUserPremium = isUserPremium;
	}

	public void setSortMethod(int sortMethod) {
		mSortMethod = sortMethod;
		for (PInfo info : packageInfoList) {
			info.setSortMethod(sortMethod);
		}
	}

	public int getSortMethod() {
		return mSortMethod;
	}

	public void sortApplications() {
		if (hasPackageListInfo()) {
			Collections.sort(packageInfoList);
		}
	}

}
