/*
 * A static helper with no state: each call looks up the telephony service afresh and asks it to
 * switch mobile data.
 */
package com.telsafen.apptoola.controller;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.telsafen.apptoola.utils.Logcat;

public class PackageCacheController {

	private static final String TAG = "PackageCacheController";

	/**
	 * Turns mobile data on or off. The platform refuses apps without MODIFY_PHONE_STATE; the
	 * refusal is only logged.
	 */
	public static void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.setDataEnabled(enabled);
		} catch (SecurityException e) {
			Logcat.LogError(TAG, "setMobileDataEnabled refused: " + e.getMessage());
		}
	}
}
