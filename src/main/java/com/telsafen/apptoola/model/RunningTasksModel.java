/*
 * Holds one running process's name, package, background-service flag and importance. It turns the
 * importance into a string resource for display, and it orders entries so that those not flagged
 * as background services come first.
 */
package com.telsafen.apptoola.model;

import android.app.ActivityManager.RunningAppProcessInfo;

import com.telsafen.apptoola.R;

public class RunningTasksModel implements Comparable<RunningTasksModel> {

	private String appName;
	private String packageName;
	private boolean isBgService;
	/**
	 * Compared against the RunningAppProcessInfo importance constants in getTaskStateResource.
	 */
	private int importance;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String name) {
		appName = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isBgService() {
		return isBgService;
	}

	public void setBgService(boolean isBgService) {
		this.isBgService = isBgService;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public int getTaskStateResource() {

		// Any importance not matched below maps to the idle string, and IMPORTANCE_BACKGROUND maps
		// to it as well.
		int resource = R.string.application_idle;

		if (importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
			resource = R.string.application_idle;
		} else if (importance == RunningAppProcessInfo.IMPORTANCE_EMPTY) {
			resource = R.string.application_empty;
		} else if (importance == RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
			resource = R.string.application_active;
		} else if (importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			resource = R.string.application_foreground;
		} else if (importance == RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
			resource = R.string.application_perceptible;
		}

		return resource;
	}

	@Override
	public int compareTo(RunningTasksModel another) {
		// Only the background-service flag decides the order: true sorts after false. Every other
		// pair ties, so a stable sort keeps their original order.
		if (isBgService && another.isBgService) {
			return 0;
		} else if (isBgService && !another.isBgService) {
			return 1;
		} else if (!isBgService && another.isBgService) {
			return -1;
		}
		return 0;
	}

}
