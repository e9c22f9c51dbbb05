package com.telsafen.apptoola;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Seeds Robolectric's simulated device with apps, and runs AsyncTasks where a test wants. */
public final class SimulatedDevice {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private SimulatedDevice() {
	}

	/** Installs an app; a user app lives under /data/app/, a system app under /system/app/. */
	public static PackageInfo install(String packageName, String label, boolean launcher, boolean system, long installTime) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1.0";
		info.firstInstallTime = installTime;
		info.lastUpdateTime = installTime;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + packageName + ".apk";
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).installPackage(info);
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
		long time = 1700000000000L;
		for (String line : Files.readAllLines(Paths.get("stubs/device-apps.txt"))) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] cols = line.split("\\|");
			time += DAY;
			install(cols[0].trim(), cols[1].trim(), cols[2].trim().equals("launcher"), cols[3].trim().equals("system"), time);
		}
	}

	/** AsyncTasks run their background work at once, on the calling thread. */
	public static void runAsyncTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs what the main looper has queued for the next second: posts, animations, layout. */
	public static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}
}
