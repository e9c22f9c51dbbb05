/*
 * Builds the preference screen from XML and wires two of its entries. Changing the
 * ongoing-notification checkbox saves the flag, starts OngoingNotificationService and tracks the
 * choice. The default-screen list starts on the saved screen id, shown as its menu title. Picking
 * a new entry parses the id, saves it and updates the title.
 */
package com.telsafen.apptoola;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.telsafen.apptoola.controller.PackageCacheController;
import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.service.OngoingNotificationService;
import com.telsafen.apptoola.utils.Logcat;
import com.telsafen.apptoola.utils.UsageTracker;

public class SettingsActivity extends PreferenceActivity {

	private static final String TAG = "SettingsActivity";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		initialiseNotificationPrefs();

		PackageCacheController.setMobileDataEnabled(this, true);
	}

	@SuppressWarnings("deprecation")
	private void initialiseNotificationPrefs() {

		// The cast needs this key to be declared as a checkbox in the preferences XML.
		final CheckBoxPreference ongoingPref = (CheckBoxPreference) findPreference(getString(R.string.prefs_constant_notification));
		ongoingPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						Boolean checked = (Boolean) newValue;
						Logcat.Log(TAG, "Checked: " + checked);
						// The flag is written to shared preferences before the service is started.
						setOngoingNotifications(SettingsActivity.this, checked);

						Intent service = new Intent(SettingsActivity.this,
								OngoingNotificationService.class);
						startService(service);

						String value = checked ? "ON" : "OFF";
						UsageTracker.getInstance(SettingsActivity.this)
								.trackEvent("Settings", "OnGoing Notification",
										value, 0);

						// Returning true lets the checkbox keep the new value.
						return true;
					}
				});
		final ListPreference defaultScreenPref = (ListPreference) findPreference(getString(R.string.prefs_default_screen_dummy));
		int id = PreferencesHelper.getDefaultScreen(this);
		defaultScreenPref.setSummary(getActivityName(this, id));
		// List preference values are strings, so the id is turned into text, for example 3 becomes
		// "3".
		defaultScreenPref.setValue(id + "");
		defaultScreenPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						Logcat.Log(TAG, "New Screen: " + newValue);
						try {
							// If the value is not a number, the exception is caught and neither
							// the saved screen nor the summary changes. The event is still tracked
							// and true is returned, so the list keeps the picked value.
							int activity = Integer.parseInt(newValue.toString().trim());
							PreferencesHelper.saveDefaultScreen(
									SettingsActivity.this, activity);
							defaultScreenPref
									.setSummary(getActivityName(
											SettingsActivity.this, activity));
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						UsageTracker.getInstance(SettingsActivity.this)
								.trackEvent("Settings", "Default Screen",
										newValue.toString().trim(), 0);
						return true;
					}
				});
	}

	/**
	 * Writes the flag under the same key the checkbox uses. commit saves it before returning.
	 */
	public static void setOngoingNotifications(Context context, boolean checked) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean(context.getString(R.string.prefs_constant_notification),
				checked);
		ed.commit();
	}

	/**
	 * Maps a saved screen id to its menu title. Unknown ids fall back to the home title, the same
	 * as DISPLAY_HOME.
	 */
	private static String getActivityName(Context context, int activity) {
		// Starting from the home title means the default branch returns it unchanged.
		String title = context.getString(R.string.menu_home);
		switch (activity) {
		case BaseActivity.DISPLAY_TASK_MANAGER:
			title = context.getString(R.string.menu_task_manager);
			break;
		case BaseActivity.DISPLAY_STORAGE_MANAGER:
			title = context.getString(R.string.menu_storage_manager);
			break;
		case BaseActivity.DISPLAY_UNINSTALLER:
			title = context.getString(R.string.menu_uninstaller);
			break;
		case BaseActivity.DISPLAY_HOME:
			title = context.getString(R.string.menu_home);
			break;
		default:
			break;
		}

		return title;
	}
}
