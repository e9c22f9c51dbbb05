/*
 * Starts the app through the launcher intent and checks both what was saved and what the home grid
 * shows. It also checks that the home fragment builds its grid when hosted in an ordinary
 * FragmentActivity.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.telsafen.apptoola.model.ApplicationModel;

import org.junit.Test;

import java.util.Arrays;

public class AppDrawerActivityTest extends AppTestBase {

	@Test
	public void startSavesTheAppListAndShowsLaunchableAppsByName() {
		AppDrawerActivity activity = launch();

		ApplicationModel saved = BaseActivity.getSavedApplicationModel(activity);
		// All 13 installed packages are saved, but only the 10 launchable apps reach the grid.
		// Names sort ignoring case, so "notes" falls between "Music" and "Weather".
		assertEquals(13, saved.getPackageInfoList().size());
		assertEquals(BaseActivity.SORT_NAME_ASC, saved.getSortMethod());
		assertEquals(Arrays.asList("App Manager", "Browser", "Calculator", "Camera", "Clock", "Mail", "Maps", "Music",
				"notes", "Weather"), gridNames(activity));
	}

	@Test
	public void theHomeFragmentAlsoShowsWhenAddedToAContainer() {
		FragmentActivity host = open(FragmentActivity.class, new Intent()).get();
		FrameLayout container = new FrameLayout(host);
		// Gives the container the id that the add transaction below targets.
		container.setId(1);
		host.setContentView(container);

		host.getSupportFragmentManager().beginTransaction().add(1, new AppDrawerFragment()).commit();
		// Runs the commit at once, so the fragment's view exists before the assertion.
		host.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(container.getChildAt(0).findViewById(R.id.app_drawer_gridview));
	}
}
