package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;

import com.telsafen.apptoola.model.ApplicationModel;

import org.junit.Test;

import java.util.Arrays;

public class AppDrawerActivityTest extends AppTestBase {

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
