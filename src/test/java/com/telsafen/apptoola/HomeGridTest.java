/*
 * Launches the app before each test, works the home screen's header controls through their views
 * (sort spinner, search box, tabs), and then reads the grid back with gridNames. The checks cover
 * ordering, filtering, the premium gate on sorting, the recent-apps tab, and starting an app.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.telsafen.apptoola.controller.PackageManagerController;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HomeGridTest extends AppTestBase {

	private AppDrawerActivity activity;

	@Before
	public void setUp() {
		activity = launch();
	}

	/**
	 * The spinner entry is picked by its text rather than its position, and idling lets the
	 * re-sort finish.
	 */
	private void chooseSort(int sortText) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.header_spinner);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(activity.getString(sortText)))
				spinner.setSelection(i);
		}
		SimulatedDevice.idle();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void sortReordersTheGridAndKeepsTheChoiceButUpdateSortsNeedPremium() {
		// Descending order also ignores case, so "notes" sits between "Weather" and "Music".
		chooseSort(R.string.sort_name_descending);
		assertEquals(Arrays.asList("Weather", "notes", "Music", "Maps", "Mail", "Clock", "Camera", "Calculator",
				"Browser", "App Manager"), gridNames(activity));
		assertEquals(BaseActivity.SORT_NAME_DESC, BaseActivity.getSavedApplicationModel(activity).getSortMethod());

		// A sort by update time needs premium. A basic user is sent to the upgrade screen, the
		// spinner goes back to the previous choice, and the saved sort stays unchanged.
		chooseSort(R.string.sort_most_recently_updated);
		assertEquals(UpgradePremiumActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(activity.getString(R.string.sort_name_descending),
				((Spinner) activity.findViewById(R.id.header_spinner)).getSelectedItem());
		assertEquals(BaseActivity.SORT_NAME_DESC, BaseActivity.getSavedApplicationModel(activity).getSortMethod());
	}

	@Test
	public void searchFiltersByNameIgnoringCaseAndBackShowsAllAgain() throws Exception {
		activity.findViewById(R.id.header_search_btn).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.header_search));

		((EditText) activity.findViewById(R.id.header_search_edittext)).setText("MA");
		List<String> matches = Arrays.asList("App Manager", "Mail", "Maps");
		// Filtering runs asynchronously, so the test waits for the expected list rather than for a
		// fixed number of steps.
		SimulatedDevice.idleUntil(() -> gridNames(activity).equals(matches));
		assertEquals(matches, gridNames(activity));

		// Back closes the search, and the full grid of 10 apps and the main header return.
		activity.onBackPressed();
		SimulatedDevice.idleUntil(() -> gridNames(activity).size() == 10);
		assertEquals(10, gridNames(activity).size());
		assertEquals(View.GONE, visibility(R.id.header_search));
		assertEquals(View.VISIBLE, visibility(R.id.header_main));
	}

	@Test
	public void recentTabListsRecentlyUsedAppsWithoutSearchOrSort() {
		List<ActivityManager.RecentTaskInfo> tasks = new ArrayList<ActivityManager.RecentTaskInfo>();
		// Four recent tasks are given, but only Maps and Mail appear, in task order rather than
		// name order, because Mail would sort first by name. Neither this app's own package nor
		// the keyboard entry shows.
		for (String pkg : new String[] { "com.example.maps", "com.telsafen.apptoola", "com.example.keyboard", "com.example.mail" }) {
			ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
			task.baseIntent = new Intent().setComponent(new ComponentName(pkg, pkg + ".MainActivity"));
			tasks.add(task);
		}
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(tasks);

		activity.findViewById(R.id.app_drawer_tab_recent).performClick();
		SimulatedDevice.idle();
		assertEquals(Arrays.asList("Maps", "Mail"), gridNames(activity));
		// The recent tab hides search and sort.
		assertEquals(View.GONE, visibility(R.id.header_search_btn));
		assertEquals(View.GONE, visibility(R.id.header_spinner));

		activity.findViewById(R.id.app_drawer_tab_all).performClick();
		SimulatedDevice.idle();
		assertEquals(10, gridNames(activity).size());
		assertEquals(View.VISIBLE, visibility(R.id.header_search_btn));
	}

	@Test
	public void anAppsNameIsItsVisibleLabel() {
		assertEquals("Mail", PackageManagerController.getAppName(activity, "com.example.mail"));
	}

	@Test
	public void tappingAnAppStartsItsLaunchIntentOrShowsAnError() {
		GridView grid = (GridView) activity.findViewById(R.id.app_drawer_gridview);
		int mail = gridNames(activity).indexOf("Mail");
		grid.performItemClick(grid.getChildAt(mail), mail, mail);
		assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

		// The grid still holds Mail after the uninstall, so tapping it now shows the launch error
		// toast.
		SimulatedDevice.uninstall("com.example.mail");
		grid.performItemClick(grid.getChildAt(mail), mail, mail);
		assertEquals(activity.getString(R.string.app_launch_error), ShadowToast.getTextOfLatestToast());
	}
}
