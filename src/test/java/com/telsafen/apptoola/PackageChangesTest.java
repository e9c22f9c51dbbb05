/*
 * Sends package-added and package-removed broadcasts through SimulatedDevice, runs the services
 * they start, and checks the results. It verifies the saved application model, the grid of an open
 * home screen, the wake lock, and the notices offering to move an app to the SD card.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.service.TaskService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageChangesTest extends AppTestBase {



	/**
	 * The data URI has the "package:<name>" form that package broadcasts carry.
	 */
	private void broadcast(String action, String packageName) throws Exception {
		SimulatedDevice.sendSystemBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
	}

	private ApplicationModel saved() {
		return BaseActivity.getSavedApplicationModel(app);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void anAddedAppJoinsTheSavedListAndTheOpenHomeScreen() throws Exception {
		AppDrawerActivity activity = launch();
		// Services started by the launch run first, so the next run only handles the broadcast's
		// work.
		SimulatedDevice.runStartedServices();

		SimulatedDevice.install("com.example.newapp", "New App", true, "/data/app/" + "com.example.newapp" + ".apk", 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.newapp");
		// The lock is taken when the broadcast arrives, before any service has run.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		SimulatedDevice.runStartedServices();

		assertNotNull(saved().getPackage("com.example.newapp"));
		assertTrue(gridNames(activity).contains("New App"));
		// Once the service has finished and been destroyed, the lock is released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.telsafen.apptoola");
		// A broadcast for this app's own package starts no service.
		assertNull("this app's own package is ignored", shadowOf(app).getNextStartedService());
	}

	@Test
	public void aRemovedAppLeavesTheSavedListAndTheOpenHomeScreen() throws Exception {
		AppDrawerActivity activity = launch();
		SimulatedDevice.runStartedServices();

		SimulatedDevice.uninstall("com.example.mail");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
		SimulatedDevice.runStartedServices();

		assertNull(saved().getPackage("com.example.mail"));
		assertFalse(gridNames(activity).contains("Mail"));
	}

	@Test
	public void twoChangesCloseTogetherAreEachHandled() throws Exception {
		launch();
		SimulatedDevice.runStartedServices();
		List<Runnable> background = new ArrayList<Runnable>();
		// Background tasks are only collected, so both start commands reach the service before
		// either task runs. Neither change is lost when the second arrives while the first is
		// still pending.
		ShadowPausedAsyncTask.overrideExecutor(background::add);

		SimulatedDevice.install("com.example.newapp", "New App", true, "/data/app/" + "com.example.newapp" + ".apk", 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.newapp");
		SimulatedDevice.uninstall("com.example.mail");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
		// One service instance receives both intents, with start ids 1 and 2.
		ServiceController<TaskService> service = Robolectric.buildService(TaskService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1);
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		for (Runnable task : background)
			task.run();
		SimulatedDevice.idle();

		assertNotNull(saved().getPackage("com.example.newapp"));
		assertNull(saved().getPackage("com.example.mail"));
	}

	@Test
	public void withNoScreenListeningTheSavedListIsRebuiltInFull() throws Exception {
		SimulatedDevice.install("com.example.newapp", "New App", true, "/data/app/" + "com.example.newapp" + ".apk", 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.newapp");
		SimulatedDevice.runStartedServices();

		// With no activity open, the service rebuilds the saved list from every installed package,
		// so the two sizes match.
		assertEquals(app.getPackageManager().getInstalledPackages(0).size(), saved().getPackageInfoList().size());
	}

	@Test
	public void anAppThatCanMoveToTheSdCardGetsANoticeThatOpensItsDetails() throws Exception {
		// The apk lies under a data/app path, which makes the app a candidate for the SD-card
		// notice.
		SimulatedDevice.install("com.example.sdapp", "SD App", true, new File("target/data/app/com.example.sdapp.apk").getAbsolutePath(), 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.sdapp");
		SimulatedDevice.runStartedServices();

		assertEquals(1, notifications().size());
		Notification notice = notifications().get(0);
		assertEquals("App Manager --> [SD App]", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
		// The notice's intent opens Service2Activity, which passes on to the app's details
		// settings and finishes.
		Service2Activity service2 = Robolectric.buildActivity(Service2Activity.class, tap).setup().get();
		SimulatedDevice.idle();
		Intent details = shadowOf(service2).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.sdapp", details.getDataString());
		assertTrue(service2.isFinishing());

		// A second package with the same apk path gets its own notice. Each notice's intent keeps
		// its own package in EXTRA_DATA, so the second does not overwrite the first.
		SimulatedDevice.install("com.example.sdapp2", "SD App 2", true, new File("target/data/app/com.example.sdapp.apk").getAbsolutePath(), 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.sdapp2");
		SimulatedDevice.runStartedServices();
		assertEquals(2, notifications().size());
		for (Notification each : notifications()) {
			String title = each.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
			String opens = shadowOf(each.contentIntent).getSavedIntent().getStringExtra("EXTRA_DATA");
			assertEquals(title.contains("SD App 2") ? "com.example.sdapp2" : "com.example.sdapp", opens);
		}
	}

	@Test
	public void theSdCardNoticeSettingTurnsTheNoticeOff() throws Exception {
		// With this preference off, an eligible install posts no notice.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.prefs_move2sdcard_notification), false).commit();
		SimulatedDevice.install("com.example.sdapp", "SD App", true, new File("target/data/app/com.example.sdapp.apk").getAbsolutePath(), 1800000000000L);
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.sdapp");
		SimulatedDevice.runStartedServices();

		assertTrue(notifications().isEmpty());
	}
}
