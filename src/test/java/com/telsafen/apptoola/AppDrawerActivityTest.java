package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.telsafen.apptoola.model.ApplicationModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDrawerActivityTest {

	@Before
	public void setUp() throws Exception {
		SimulatedDevice.installListedApps();
		SimulatedDevice.runAsyncTasksInline();
	}

	static AppDrawerActivity launch() {
		return launchController().get();
	}

	/** Starts the app as the launcher does, with its AsyncTasks and posts run. */
	static ActivityController<AppDrawerActivity> launchController() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<AppDrawerActivity> controller = Robolectric.buildActivity(AppDrawerActivity.class, launch).setup();
		SimulatedDevice.idle();
		return controller;
	}

	static List<String> gridNames(AppDrawerActivity activity) {
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.app_drawer_gridview)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getItem(i).toString());
		return names;
	}

	@Test
	public void startSavesTheAppListAndShowsLaunchableAppsByName() {
		AppDrawerActivity activity = launch();

		ApplicationModel saved = BaseActivity.getSavedApplicationModel(activity);
		assertEquals(13, saved.getPackageInfoList().size());
		assertEquals(BaseActivity.SORT_NAME_ASC, saved.getSortMethod());
		assertEquals(Arrays.asList("App Manager", "Browser", "Calculator", "Camera", "Clock", "Mail", "Maps", "Music",
				"notes", "Weather"), gridNames(activity));
	}
}
