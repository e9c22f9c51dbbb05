/*
 * Opens the app and switches to the uninstaller, storage manager or task manager screen through
 * RibbonMenuItemClick. Each test checks the header title, the row labels and the intents that row
 * taps start. setUp adds an app installed on the SD card and fixes the block counts of internal
 * storage, so the storage figures are known in advance. The tall screen qualifier matters because
 * rowLabels reads only the rows that were laid out.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.model.SessionModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1200dp")
public class ListScreensTest extends AppTestBase {

	private ActivityController<AppDrawerActivity> controller;
	private AppDrawerActivity activity;

	@Before
	public void setUp() {
		// The /mnt/asec path makes this app count as installed on the SD card, which is what shows
		// its SD badge.
		SimulatedDevice.install("com.example.sdgame", "SD Game", true, "/mnt/asec/com.example.sdgame/pkg.apk", 1800000000000L);
		// The total is 5 times the available count, 256000 against 51200 blocks. So if available
		// is 200MB, the total is 1000MB and used is 800MB. The free-block count of 64000 is not
		// what the screen shows.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 256000, 64000, 51200);
	}

	private void open(int menuItem) {
		// The controller is kept so that a test can pause and resume the screen later.
		controller = launchController();
		activity = controller.get();
		activity.RibbonMenuItemClick(menuItem);
		SimulatedDevice.idle();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.app_drawer_listview);
	}

	private List<String> rowLabels() {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list().getChildCount(); i++)
			labels.add(((TextView) list().getChildAt(i).findViewById(R.id.drawer_list_label)).getText().toString());
		return labels;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent tapRow(String label) {
		// Row index and list position are treated as the same, which holds while the list is
		// scrolled to the top.
		int row = rowLabels().indexOf(label);
		list().performItemClick(list().getChildAt(row), row, row);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void uninstallerListsUserAppsAndDropsAnUninstalledOne() {
		// The session flag is cleared, so the uninstall tip toast shows on this visit.
		SessionModel.getInstance().setHasDisplayedUninstaller(false);
		open(R.id.menu_uninstaller);
		assertEquals("Uninstaller", text(R.id.header_title));
		assertEquals(activity.getString(R.string.tip_toast_uninstall), ShadowToast.getTextOfLatestToast());
		// Only user apps are listed, sorted ignoring case. Widget Pack appears even though it is
		// not on the grid, while this app and Calculator, Camera and Clock do not.
		assertEquals(Arrays.asList("Browser", "Mail", "Maps", "Music", "notes", "SD Game", "Weather", "Widget Pack"),
				rowLabels());

		Intent uninstall = tapRow("Mail");
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.mail", uninstall.getDataString());

		SimulatedDevice.uninstall("com.example.mail");
		// Pausing and resuming makes the screen reread the packages, and the removed Mail
		// disappears.
		controller.pause().resume();
		SimulatedDevice.idle();
		assertFalse(rowLabels().contains("Mail"));

		// The tip is shown once a session, so coming back through home adds no toast.
		int toasts = ShadowToast.shownToastCount();
		activity.RibbonMenuItemClick(R.id.menu_home);
		activity.RibbonMenuItemClick(R.id.menu_uninstaller);
		assertEquals("the tip shows once a session", toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void storageManagerShowsSdCardStateAndStorageAndRereadsItOnReturn() {
		open(R.id.menu_storage_manager);
		assertEquals("Storage Manager", text(R.id.header_title));
		assertEquals("800MB used", text(R.id.internal_text_used));
		assertEquals("200MB free", text(R.id.internal_text_free));
		View game = list().getChildAt(rowLabels().indexOf("SD Game"));
		assertEquals(View.VISIBLE, game.findViewById(R.id.drawer_list_sdcard).getVisibility());

		Intent details = tapRow("Maps");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.example.maps", details.getDataString());

		// The app was moved to the SD card on the details screen.
		SimulatedDevice.install("com.example.maps", "Maps", true, "/mnt/asec/com.example.maps/pkg.apk", 1700000000000L);
		shadowOf(activity).receiveResult(details, Activity.RESULT_OK, null);
		SimulatedDevice.idle();
		View maps = list().getChildAt(rowLabels().indexOf("Maps"));
		assertEquals(View.VISIBLE, maps.findViewById(R.id.drawer_list_sdcard).getVisibility());
	}

	@Test
	public void taskManagerListsProcessesAndKillsOrOpensRunningServices() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		// Mail and this app run in the foreground, Maps in the background and Music as a service,
		// and "com.example.gone" is not installed. Only Mail, Maps and Music become rows.
		String[][] running = { { "com.example.music", "" + RunningAppProcessInfo.IMPORTANCE_SERVICE },
				{ "com.example.mail", "" + RunningAppProcessInfo.IMPORTANCE_FOREGROUND },
				{ "com.telsafen.apptoola", "" + RunningAppProcessInfo.IMPORTANCE_FOREGROUND },
				{ "com.example.gone", "" + RunningAppProcessInfo.IMPORTANCE_FOREGROUND },
				{ "com.example.maps", "" + RunningAppProcessInfo.IMPORTANCE_BACKGROUND } };
		for (String[] p : running) {
			RunningAppProcessInfo info = new RunningAppProcessInfo(p[0], 1, new String[] { p[0] });
			info.importance = Integer.parseInt(p[1]);
			processes.add(info);
		}
		shadowOf(am).setProcesses(processes);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 × 1024 × 1024 bytes is shown as "512.0MB".
		memory.availMem = 512L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(memory);

		open(R.id.menu_task_manager);
		assertEquals("Task Manager", text(R.id.header_title));
		assertEquals("512.0MB", text(R.id.internal_text_free));
		assertEquals(Arrays.asList("Mail", "Maps", "Music"), rowLabels());
		// Row 2 is Music, and its service state is set in italics.
		TextView musicState = (TextView) list().getChildAt(2).findViewById(R.id.drawer_list_date);
		assertEquals("Background service", musicState.getText().toString());
		assertEquals(Typeface.ITALIC, musicState.getTypeface().getStyle());
		assertEquals("Foreground", ((TextView) list().getChildAt(0).findViewById(R.id.drawer_list_date)).getText().toString());
		assertEquals("Idle", ((TextView) list().getChildAt(1).findViewById(R.id.drawer_list_date)).getText().toString());

		// Tapping the foreground Mail row kills that package's background processes, which the
		// shadow records.
		list().performItemClick(list().getChildAt(0), 0, 0);
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		// A service row opens the system running-services settings instead.
		Intent services = tapRow("Music");
		assertEquals("com.android.settings.RunningServices", services.getComponent().getClassName());

		// Killing all tasks needs premium, so a basic user gets the upgrade screen.
		activity.findViewById(R.id.btn_kill_all_tasks).performClick();
		assertEquals(UpgradePremiumActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.header_help_btn).performClick();
		assertEquals(activity.getString(R.string.task_manager_help_body),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void appStartsOnTheSavedDefaultScreen() {
		PreferencesHelper.saveDefaultScreen(RuntimeEnvironment.getApplication(), BaseActivity.DISPLAY_STORAGE_MANAGER);
		activity = launch();
		assertEquals("Storage Manager", text(R.id.header_title));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.app_drawer_gridview).getVisibility());

		// With the home screen as default, the grid shows along with the home tip toast.
		PreferencesHelper.saveDefaultScreen(activity, BaseActivity.DISPLAY_HOME);
		activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_drawer_gridview).getVisibility());
		assertEquals(activity.getString(R.string.tip_toast_home), ShadowToast.getTextOfLatestToast());
	}
}
