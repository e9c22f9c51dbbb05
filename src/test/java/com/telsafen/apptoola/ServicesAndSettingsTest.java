/*
 * Checks the two background services and the settings screen against the saved application model
 * and the shared preferences. Services are started through the application and then run by
 * SimulatedDevice.runStartedServices, which creates each requested service, delivers its start
 * command and idles the main looper. The settings test taps the preference list by position and
 * reads the results back through PreferenceManager, PreferencesHelper and the preference's
 * summary.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.service.ApplicationSyncService;
import com.telsafen.apptoola.service.OngoingNotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesAndSettingsTest extends AppTestBase {



	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void backgroundSyncRebuildsTheSavedListInTheSavedSortOrder() throws Exception {
		// A saved model holding a package that is not installed, with a descending-name sort, lets
		// one run show both that the sync drops stale entries and that it keeps the saved sort
		// order.
		ApplicationModel stale = new ApplicationModel();
		PInfo gone = new PInfo();
		gone.setPackageName("com.example.gone");
		stale.addPackageInfo(gone);
		stale.setSortMethod(BaseActivity.SORT_NAME_DESC);
		BaseActivity.saveApplicationModel(app, stale);

		app.startService(new Intent(app, ApplicationSyncService.class));
		SimulatedDevice.runStartedServices();

		ApplicationModel saved = BaseActivity.getSavedApplicationModel(app);
		assertNull(saved.getPackage("com.example.gone"));
		// The rebuilt list must match the package manager's installed packages one for one, and
		// Widget Pack must come first under the descending-name order.
		assertEquals(app.getPackageManager().getInstalledPackages(0).size(), saved.getPackageInfoList().size());
		assertEquals("Widget Pack", saved.getPackageInfoList().get(0).getAppName());
	}

	@Test
	public void ongoingNotificationIsPostedWhileTheSettingIsOnAndCancelledWhenOff() throws Exception {
		app.startService(new Intent(app, OngoingNotificationService.class));
		SimulatedDevice.runStartedServices();
		// The notification is looked up by the id BaseActivity.NOTIFICATION_ONGOING; it must carry
		// the ongoing flag, and its content intent must open the app drawer.
		Notification ongoing = shadowOf(notifications()).getNotification(BaseActivity.NOTIFICATION_ONGOING);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(AppDrawerActivity.class.getName(),
				shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

		// With the setting off, running the service again must leave no notification at all, so
		// the service has to cancel as well as post.
		SettingsActivity.setOngoingNotifications(app, false);
		app.startService(new Intent(app, OngoingNotificationService.class));
		SimulatedDevice.runStartedServices();
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void settingsStoreTheNotificationChoiceAndTheDefaultScreen() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		SimulatedDevice.idle();
		ListView list = settings.getListView();

		// Position 0 is the notification toggle. Reading it back with a default of true means a
		// missing key also fails the check, and the tap must start OngoingNotificationService.
		shadowOf(list).performItemClick(0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(app.getString(R.string.prefs_constant_notification), true));
		assertEquals(OngoingNotificationService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// Position 1 opens the default-screen list dialog; picking its third entry (position and
		// id 2) must store DISPLAY_STORAGE_MANAGER and show that entry's label as the summary.
		shadowOf(list).performItemClick(1);
		SimulatedDevice.idle();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		SimulatedDevice.idle();
		assertEquals(BaseActivity.DISPLAY_STORAGE_MANAGER, PreferencesHelper.getDefaultScreen(app));
		// findPreference on a PreferenceActivity is deprecated, hence the suppression on this
		// local declaration.
		@SuppressWarnings("deprecation")
		ListPreference defaultScreen = (ListPreference) settings.findPreference(app.getString(R.string.prefs_default_screen_dummy));
		assertEquals("Storage Manager", defaultScreen.getSummary());
	}
}
