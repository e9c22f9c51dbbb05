/*
 * Builds the device state the tests rely on through Robolectric shadows. install and uninstall put
 * packages and launcher activities into the shadow PackageManager, and installListedApps seeds it
 * from a text file with install times a day apart. The remaining methods take over delivery:
 * broadcasts go to each resolved receiver by reflection, queued service starts are run one by one,
 * and the main looper and AsyncTasks run when a test asks. All methods are static and act on the
 * single application from RuntimeEnvironment.
 */
package com.telsafen.apptoola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Seeds Robolectric's simulated device with apps, and runs AsyncTasks where a test wants. */
public final class SimulatedDevice {

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private SimulatedDevice() {
	}

	/** Installs an app from sourceDir: a user app's lies under /data/app/ or /mnt/, a system app's elsewhere. */
	public static PackageInfo install(String packageName, String label, boolean launcher, String sourceDir, long installTime) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.firstInstallTime = installTime;
		// lastUpdateTime equals the install time, so every app seeded here looks never updated.
		info.lastUpdateTime = installTime;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = sourceDir;
		// publicSourceDir is set only when the path exists on this machine, so for the generated
		// /data/app/ and /system/app/ paths it stays null.
		if (new File(sourceDir).exists())
			info.applicationInfo.publicSourceDir = sourceDir;
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
		// A launcher app gets a MainActivity named after the package plus a MAIN/LAUNCHER intent
		// filter, so launcher queries find it; uninstall rebuilds the same component name to
		// remove it.
		if (launcher) {
			ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
		return info;
	}

	/** Removes an app with its launcher activity, as an uninstall does. */
	public static void uninstall(String packageName) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
		shadowOf(pm).clearIntentFilterForActivity(main);
		shadowOf(pm).removeActivity(main);
		shadowOf(pm).removePackage(packageName);
	}

	/** Installs the apps listed in stubs/device-apps.txt, a day apart. */
	public static void installListedApps() throws Exception {
		// Times start from a fixed value and grow by one DAY before each app, so the first listed
		// app gets 1700000000000 + 86400000 and the next one a day later.
		long time = 1700000000000L;
		for (String line : Files.readAllLines(Paths.get("stubs/device-apps.txt"))) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			// Each line is package|label|launcher flag|location. Only the exact word launcher
			// makes a launcher app, and only system puts the apk under /system/app/; anything else
			// goes under /data/app/. For example "com.example.maps | Maps | launcher | user"
			// installs /data/app/com.example.maps.apk with a launcher activity. A line with fewer
			// than four columns throws.
			String[] cols = line.split("\\|");
			time += DAY;
			String packageName = cols[0].trim();
			String sourceDir = (cols[3].trim().equals("system") ? "/system/app/" : "/data/app/") + packageName + ".apk";
			install(packageName, cols[1].trim(), cols[2].trim().equals("launcher"), sourceDir, time);
		}
	}

	/**
	 * Delivers a broadcast as the system does: to each receiver that the package manager resolves
	 * for it. (Robolectric's own sendBroadcast drops a manifest receiver's data scheme.)
	 */
	public static void sendSystemBroadcast(Intent intent) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Each receiver class is built through its no-argument constructor and its onReceive runs
		// at once on the calling thread. Receivers registered at run time are not returned by
		// queryBroadcastReceivers, so they are not reached.
		for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(context, intent);
		}
	}

	/** Starts each service that was asked for, as the system does, and destroys it once it stops itself. */
	public static void runStartedServices() throws Exception {
		Intent intent;
		// getNextStartedService removes the intent it returns, so a service that starts another
		// while running is handled by a later turn, and the loop ends when the queue is empty.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// onStartCommand gets flags 0 and start id 1.
			ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			idle();
			// Only a service that stopped itself is destroyed; one that keeps running stays
			// created.
			if (shadowOf(service.get()).isStoppedBySelf())
				service.destroy();
		}
	}

	/** AsyncTasks run their background work at once, on the calling thread. */
	public static void runAsyncTasksInline() {
		// Runnable::run executes each task inside execute itself, so the background work has
		// finished when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs the main looper until the condition holds or two seconds pass, for work that another
	 * thread posts back to it, such as a list filter's results.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 200 tries of 10 ms, about two seconds, each followed by a looper run. The
		// condition is checked before every try, so one already true returns at once, and one
		// never met returns after the last try without failing.
		for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Runs what the main looper has queued for the next second: posts, animations, layout. */
	public static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
