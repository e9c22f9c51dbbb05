/*
 * Runs the app once for a look rather than a check, with no assertions. It seeds the device and
 * makes AsyncTasks run inline before building the drawer from a launcher intent, then prints the
 * header and grid and renders the window to a PNG.
 */
package com.telsafen.apptoola;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches the app as the launcher would on a device seeded from
 * stubs/device-apps.txt, prints the home screen and saves a screenshot to target/home.png.
 * Run with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Both must happen before the activity is built, because setup runs create, start and
		// resume straight away.
		SimulatedDevice.installListedApps();
		SimulatedDevice.runAsyncTasksInline();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		AppDrawerActivity activity = Robolectric.buildActivity(AppDrawerActivity.class, launch).setup().get();
		SimulatedDevice.idle();

		System.out.println("Header: " + ((TextView) activity.findViewById(R.id.header_title)).getText());
		GridView grid = (GridView) activity.findViewById(R.id.app_drawer_gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each item prints through its own toString.
			System.out.println("  " + grid.getAdapter().getItem(i));
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
		// produce real pixels; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; if the target folder is missing,
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}
}
