/*
 * Shared Robolectric harness for the app's tests. Every screen opened through open is recorded, so
 * that closeScreens can destroy any still alive and no activity outlives its test. The launch
 * helpers start the app the way the launcher does, and gridNames reads the home grid back as
 * labels.
 */
package com.telsafen.apptoola;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs each test on a device seeded from stubs/device-apps.txt, with AsyncTasks run at once, and
 * closes the screens that the test opened when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	@Before
	public void seedDevice() throws Exception {
		// The device is seeded before any screen opens, so the first start already finds the
		// listed apps.
		SimulatedDevice.installListedApps();
		SimulatedDevice.runAsyncTasksInline();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : opened) {
			// Screens that a test already destroyed are skipped, so no lifecycle runs twice.
			if (!screen.get().isDestroyed())
				screen.destroy();
		}
	}

	/** Opens a screen with the intent, and runs what it posts. */
	protected <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup drives the activity through create, start and resume and makes it visible.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		opened.add(screen);
		// Idling here runs work the screen posted during startup, so callers see the finished
		// state.
		SimulatedDevice.idle();
		return screen;
	}

	/** Starts the app as the launcher does. */
	protected ActivityController<AppDrawerActivity> launchController() {
		return open(AppDrawerActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	protected AppDrawerActivity launch() {
		return launchController().get();
	}

	protected static List<String> gridNames(AppDrawerActivity activity) {
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.app_drawer_gridview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		return names;
	}
}
