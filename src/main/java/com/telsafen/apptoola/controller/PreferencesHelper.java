/*
 * Reads and writes simple values in the app's default SharedPreferences: a launch counter,
 * one-time flags for the shortcut and rating dialogs, the default screen, an SD card notification
 * setting and a stored timestamp. Each write uses commit, so the value is stored before the method
 * returns. Two keys come from string resources and the rest are constants in this class.
 */
package com.telsafen.apptoola.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.R;

public class PreferencesHelper {

	private static final String PREFS_LAUNCH_COUNTER = "PREFS_LAUNCH_COUNTER";
	private static final String PREFS_APP_SHORTCUT_POPUP = "PREFS_APP_SHORTCUT_POPUP";
	private static final String PREFS_APP_RATE_POPUP = "PREFS_APP_RATE_POPUP";
	private static final String PREFS_APPBRAIN_TIMESTAMP = "PREFS_APPBRAIN_TIMESTAMP";

	public PreferencesHelper() {
	}

	/**
	 * Stores the given value as the counter instead of adding to it, so the caller must pass the
	 * new total.
	 */
	public static void addLaunchCounter(Context context, int count) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PreferencesHelper.PREFS_LAUNCH_COUNTER, count);
		edit.commit();
	}

	public static int getLaunchCounter(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Zero until a value has been stored.
		return prefs.getInt(PreferencesHelper.PREFS_LAUNCH_COUNTER, 0);

	}

	/**
	 * Marks the install shortcut dialog as shown.
	 *
	 * @return true if it had already been shown before this call
	 */
	public static boolean hasShownInstallShortcutDialog(Context context) {
		
		boolean result = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The first call stores true and returns false, and every later call returns true. Each
		// dialog is therefore shown at most once, provided callers show it only on a false result.
		if (!prefs.getBoolean(PreferencesHelper.PREFS_APP_SHORTCUT_POPUP, false)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(PreferencesHelper.PREFS_APP_SHORTCUT_POPUP, true);
			edit.commit();
		} 
		else {
			result = true;
		}

		return result;
	}

    public static void saveDefaultScreen(Context context, int activity) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putInt(context.getString(R.string.prefs_default_screen), activity);
        editor.commit();
    }

	public static int getDefaultScreen(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// The home screen is used until a default has been saved.
		return prefs.getInt(context.getString(R.string.prefs_default_screen), BaseActivity.DISPLAY_HOME);
		
	}
	
	public static boolean getNotifySDCard(Context context) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Defaults to true, so the notification stays enabled until the preference is explicitly
		// saved as false.
		return prefs.getBoolean(context.getString(R.string.prefs_move2sdcard_notification), true);
		
	}

	/**
	 * Marks the rate app dialog as shown.
	 *
	 * @return true if it had already been shown before this call
	 */
	public static boolean hasRatedAppDialog(Context context) {
		
		boolean result = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (!prefs.getBoolean(PreferencesHelper.PREFS_APP_RATE_POPUP, false)) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(PreferencesHelper.PREFS_APP_RATE_POPUP, true);
			edit.commit();
		} 
		else {
			result = true;
		}

		return result;
	}
	
    public static void setAppBrainTimestamp(Context context, long timestamp) {
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putLong(PreferencesHelper.PREFS_APPBRAIN_TIMESTAMP, timestamp);
        prefsEditor.commit();

    }

    public static long getAppBrainTimestamp(Context context) {
    	
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns 0 when no timestamp has been stored, which callers can treat as never set.
        return prefs.getLong(PreferencesHelper.PREFS_APPBRAIN_TIMESTAMP, 0);
        
    }
    
}
