/*
 * Collects facts about installed and running apps through Android's PackageManager,
 * ActivityManager and StatFs, and turns them into the app's own PInfo and RunningTasksModel
 * objects. getInstalledApps and getPInfoModel build each PInfo the same way and call parseManifest
 * to read its install location. syncApplicationList saves that list into the stored
 * ApplicationModel. getRunningPackages also writes available memory into the SessionModel
 * singleton. Most lookups swallow NameNotFoundException or SecurityException and return null,
 * false or an empty list, so callers must handle those results.
 */
package com.telsafen.apptoola.controller;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.R;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.model.RunningTasksModel;
import com.telsafen.apptoola.model.SessionModel;
import com.telsafen.apptoola.observer.IAppProgressCallback;
import com.telsafen.apptoola.utils.Logcat;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PackageManagerController {

	private static final String TAG = "PackageManagerController";

    /**
     * Replaces the package list in the saved ApplicationModel with a fresh scan. An empty scan
     * leaves the saved list as it was, so a failed query cannot wipe stored data.
     */
    public static void syncApplicationList(Context context) {

        Logcat.Log(TAG, "syncApplicationList");

        ApplicationModel appModel = BaseActivity.getSavedApplicationModel(context);

        List<PInfo> list = PackageManagerController.getPackages(context, null);
        Logcat.Log(TAG, list.size() + " packages");
        if (list.size() > 0) {
            appModel.setPackageInfoList(list);
            BaseActivity.saveApplicationModel(context, appModel);
        }

    }

	/**
	 * @return free internal storage in megabytes
	 */
	public static long getFreeInternalStorageSize() {

		// Statistics for the partition behind the data directory. StatFs reports block counts, so
		// each size is blocks times block size.
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Both factors are cast to long before multiplying so the product cannot overflow int. For
		// example, 262144 free blocks of 4096 bytes give 1073741824 bytes, and dividing by 1048576
		// (1024 × 1024) gives 1024 MB. Integer division drops any part of a megabyte.
		long bytesAvailable = (long) stat.getFreeBlocks()
				* (long) stat.getBlockSize();
		long megAvailable = bytesAvailable / 1048576;

		return megAvailable;
	}

    /**
     * @return available internal storage in megabytes
     */
    public static long getAvailableInternalStorageSize() {
  
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Available blocks are the ones usable by ordinary apps, so this figure can be lower than
        // the free-block count used above.
        long bytesAvailable = (long) stat.getAvailableBlocks()
                * (long) stat.getBlockSize();
        long megAvailable = bytesAvailable / 1048576;
  
        return megAvailable;
  
    }

	/**
	 * @return total internal storage in megabytes
	 */
	public static long getTotalInternalStorageSize() {

		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Total size of the partition, used or not, in whole megabytes.
		long bytesAvailable = (long) stat.getBlockCount()
				* (long) stat.getBlockSize();
		long megAvailable = bytesAvailable / 1048576;

		return megAvailable;
	}

    /**
     * Returns up to totalReturn entries taken from drawerApps, ordered by recent use. Packages
     * that are not in drawerApps are dropped, as is this app's own package.
     */
    public static List<PInfo> getRecentTasks(Context context, List<PInfo> drawerApps, int totalReturn) {

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // list of packages
        List<PInfo> recentApps = new ArrayList<PInfo>();

        // If the platform refuses the query with a SecurityException, the catch below returns the
        // list built so far, which is empty when the refusal comes from getRecentTasks itself.
        try {
            // fetch recent tasks list
            List<RecentTaskInfo> tasks = am.getRecentTasks(totalReturn, 0);
            List<String> packages = new ArrayList<String>();
            // fetch the correspondent package names
            for (RecentTaskInfo task : tasks) {
                // A task whose base intent names no component has no package to report, so it is
                // only logged.
                if (task == null || task.baseIntent == null || task.baseIntent.getComponent() == null) {
                    Logcat.Log(TAG, "recent tasks: ComponentName is NULL");
                } else {
                    String p = task.baseIntent.getComponent().getPackageName();
                    if (p != null && !p.equals(context.getString(R.string.package_name))) {
                        packages.add(p);
                    }
                }
            }

            // Output follows the order of the recent task list. Each package is added at most
            // once: the match against drawerApps is case-sensitive, while the duplicate check is
            // case-insensitive.
            for (String pn : packages) {
                for (PInfo app : drawerApps) {
                    if (app.getPackageName().equals(pn)) {
                        boolean found = false;
                        for (PInfo p : recentApps) {
                            if (p.getPackageName().equalsIgnoreCase((pn))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            recentApps.add(app);
                        }
                    }
                }
            }

            for (PInfo recent : recentApps) {
                Logcat.LogInfo(TAG, "recent app: " + recent.getAppName());
            }
        }
        catch (SecurityException e) {
        }

        return recentApps;

    }
    
    /**
     * Lists running processes as RunningTasksModel entries. System apps are left out unless
     * includeSystemApps is set.
     */
    public static List<RunningTasksModel> getRunningPackages(Context context, boolean includeSystemApps) {
    	
        List<RunningTasksModel> list = new ArrayList<RunningTasksModel>();
        
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        
        Logcat.LogInfo(TAG, "memoryInfo.availMem " + memoryInfo.availMem + "\n" );
        Logcat.LogInfo(TAG, "memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n" );
        Logcat.LogInfo(TAG, "memoryInfo.threshold " + memoryInfo.threshold + "\n" );
     
        // Available memory is stored in the session before the process scan, so it is recorded
        // even if the scan fails.
        SessionModel.getInstance().setAvailableMemory(memoryInfo.availMem);
        
        PackageManager pm = context.getPackageManager();
        try {
            List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
            if (tasks != null) {
                int numOfTasks = tasks.size();
                Logcat.Log(TAG, "Total running tasks: " + numOfTasks);

                for (int i = 0; i < numOfTasks; i++) {
                    RunningAppProcessInfo task = tasks.get(i);
                    PackageInfo pInfo;
                    try {
                        // The process name is looked up as a package name. A process whose name is
                        // not an installed package throws NameNotFoundException and is skipped.
                        pInfo = context.getPackageManager().getPackageInfo(task.processName, 0);
                        // Apps whose APK lies under /data/app/ or a /mnt path count as user apps.
                        // Every other location counts as a system app and passes only when
                        // includeSystemApps is true.
                        if (includeSystemApps || pInfo.applicationInfo.sourceDir.contains("/data/app/") || pInfo.applicationInfo.sourceDir.contains("/mnt")) {
                            int importance = task.importance;
                            boolean isService = false;
                            // Only the exact IMPORTANCE_SERVICE value marks an entry as a
                            // background service.
                            if (importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                                isService = true;
                            }

                            // skip this app and core system processes
                            if (!pInfo.packageName.equals(context.getString(R.string.package_name)) && !pInfo.packageName.equals("com.android.phone") && 
                                    !pInfo.packageName.equals("com.android.systemui") && !pInfo.packageName.equals("com.htc.android.htcime") &&
                                    !pInfo.packageName.contains("com.google.android.inputmethod")) {
                                RunningTasksModel taskModel = new RunningTasksModel();
                                taskModel.setAppName(pInfo.applicationInfo.loadLabel(pm).toString());
                                taskModel.setPackageName(pInfo.packageName);
                                taskModel.setImportance(importance);
                                taskModel.setBgService(isService);
                                list.add(taskModel);
                                Logcat.Log(TAG, "Task Manager: package added " + pInfo.packageName);
                            }
                        }
                    }
                    catch (NameNotFoundException e) {
                    }

                }
            }
        }
        catch (SecurityException e) {
        }

        return list;
    }

	/**
	 * Always asks for the list without system packages and passes the progress callback through.
	 */
	public static List<PInfo> getPackages(Context context, IAppProgressCallback callback) {

        return PackageManagerController.getInstalledApps(context, false, callback);
	}

	/**
	 * True only when the package has a launchable entry activity; a null launch intent means
	 * false.
	 */
	public static boolean hasLauncher(Context context, String packageName) {

		PackageManager pm = context.getPackageManager();
		Intent launcher = pm.getLaunchIntentForPackage(packageName);

		return (launcher != null);

	}
	
    /**
     * Scans every installed package for an exact name match and builds its PInfo the same way
     * getInstalledApps does. Returns null when nothing matches, or when building the matching
     * entry throws, because the loop then continues and finds no other match.
     */
    public static PInfo getPInfoModel(Context context, String packageName) {
    	
        PackageManager pm = context.getPackageManager();
        
        // get a list of installed apps.
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
        	
            PackageInfo p = packs.get(i);
            
            if (p.packageName.equals(packageName)) {
            	
	            try {
	            	
		            PInfo newInfo = new PInfo();
		            
		            newInfo.setAppName(p.applicationInfo.loadLabel(pm).toString());
		            newInfo.setPackageName(p.packageName);
		            newInfo.setVersionName(p.versionName);
		            newInfo.setVersionCode(p.versionCode);
			        newInfo.setTimestamp(p.firstInstallTime);
			        newInfo.setLastUpdated(p.lastUpdateTime);
		            
			        // The app size is the length of the APK file at sourceDir, so it excludes data
			        // and cache.
			        File file = new File(p.applicationInfo.sourceDir);
			        newInfo.setAppSize(file.length());
			            
		            if (p.applicationInfo.sourceDir.contains("/data/app/") || p.applicationInfo.sourceDir.contains("/mnt")) {
		            	newInfo.setSystemApp(false);
		            }
		            else {
		            	newInfo.setSystemApp(true);
		            }
		            
		            // Reading the manifest opens a package context for each app, which makes this
		            // one of the costlier steps.
		            newInfo.setInstallLocation(PackageManagerController.parseManifest(context, p.packageName));

		            return newInfo;
		
		        } 
		        catch (Exception e) {
		        	
		            e.printStackTrace();
		            Logcat.Log(TAG, "Exception getting app list");
		            
		        }
            }
        }

        // not found
        return null;
    }
    
	@SuppressWarnings("unused")
    private static List<PInfo> getInstalledApps(Context context,
			boolean getSysPackages, IAppProgressCallback callback) {

		List<PInfo> res = new ArrayList<PInfo>();
		PackageManager pm = context.getPackageManager();

		// get a list of installed apps.
		List<PackageInfo> packs = pm.getInstalledPackages(0);

		for (int i = 0; i < packs.size(); i++) {
			
			PackageInfo p = packs.get(i);

			try {
				
				PInfo newInfo = new PInfo();
				
				newInfo.setAppName(p.applicationInfo.loadLabel(pm).toString());
				newInfo.setPackageName(p.packageName);
				newInfo.setVersionName(p.versionName);
				newInfo.setVersionCode(p.versionCode);
			    newInfo.setTimestamp(p.firstInstallTime);
			    newInfo.setLastUpdated(p.lastUpdateTime);
				
				File file = new File(p.applicationInfo.sourceDir);
				newInfo.setAppSize(file.length());
				
				// Same path rule as getRunningPackages: APKs under /data/app/ or /mnt are user
				// apps, everything else is marked as a system app.
				if (p.applicationInfo.sourceDir.contains("/data/app/") || p.applicationInfo.sourceDir.contains("/mnt")) {
					newInfo.setSystemApp(false);
				}
				else {
					newInfo.setSystemApp(true);
				}
				
				newInfo.setInstallLocation(PackageManagerController.parseManifest(context, p.packageName));
				
				if(callback != null){
					callback.onProgress(newInfo.getAppName());
				}

				res.add(newInfo);
				
			}
			catch (Exception e) {

				e.printStackTrace();
				Logcat.Log(TAG, "Exception getting app list");

			}

		}

		return res;

	}

	/**
	 * True only when the APK path contains /mnt. A null context, an unknown package or a null
	 * sourceDir all give false.
	 */
	public static boolean isOnSDCard(Context context, String packageName) {
		
		boolean result = false;
		
		if (context != null) {

			PackageManager packageManager = context.getPackageManager();
			
			try {
				
				ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
				if (ai.sourceDir != null) {
					if (ai.sourceDir.contains("/mnt")) {
						result = true;
					}
				}
			} 
			catch (NameNotFoundException e) {
				
			}

		}
		
		return result;
	}

	public static String getAppName(Context context, String packageName) {
		
		PackageManager packageManager = context.getPackageManager();
		String name = null;
		
		try {
			
			ApplicationInfo ai = packageManager.getApplicationInfo(packageName, 0);
			// The app's visible label; null when the package is unknown.
			name = ai.loadLabel(packageManager).toString();
			
		} 
		catch (NameNotFoundException e) {

		}

		return name;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		
		Drawable icon = null;

		PackageManager pm = context.getPackageManager();
		
		try {
			
			ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
			icon = ai.loadIcon(pm);
			
		} 
		catch (NameNotFoundException e) {

		}

		return icon;
	}

	/**
	 * Exact-name lookup: it succeeds only if the package manager knows the name as given.
	 */
	public static boolean isInstalled(Context context, String packageName) {
		
		boolean installed = false;

		PackageManager packageManager = context.getPackageManager();
		
		try {
			
			packageManager.getApplicationInfo(packageName, 0);
			installed = true;
			
		} 
		catch (NameNotFoundException e) {

		}

		return installed;
	}
	
	/**
	 * Unlike isInstalled, this walks the full application list and matches the name from resources
	 * without regard to case.
	 */
	public static boolean isNetworkBoosterInstalled(Context context) {
		
		// get a list of installed apps.
		List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		
		boolean installed = false;

        String networkBoosterPackage = context.getString(R.string.package_name_network_booster);
        
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equalsIgnoreCase(networkBoosterPackage)) {
				installed = true;
				break;
			}
		}
		
		return installed;
	}

	/**
	 * Null when the package has no launch activity or the lookup throws.
	 */
	public static Intent getAppIntent(Context context, String packageName) {

		Intent intent = null;

		PackageManager pm = context.getPackageManager();

		try {
			intent = pm.getLaunchIntentForPackage(packageName);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return intent;
	}
	
	/**
	 * Case-insensitive linear scan, so a name that differs only in case still counts as installed,
	 * unlike isInstalled.
	 */
	public static boolean isAppInstalled(Context context, String packageName) {
		
		// get a list of installed apps.
		List<ApplicationInfo> packages = context.getPackageManager()
				.getInstalledApplications(PackageManager.GET_META_DATA);
		
		boolean installed = false;

		for (ApplicationInfo packageInfo : packages) {

			if (packageInfo.packageName.equalsIgnoreCase(packageName)) {
				
				installed = true;
				break;
				
			}
		}

		return installed;
	}


    /**
     * Reads the installLocation attribute from the package's manifest.
     *
     * @return 0, 1 or 2 as declared in the manifest, or -1 if it is missing or unreadable
     */
    public static int parseManifest(Context context, String packageName) {
    	
    	XmlResourceParser xml = null;
    	try {

	        // Opens the target package's compiled binary manifest through a context created for
	        // that package.
	        xml = context.createPackageContext(packageName, 0)
	        		.getAssets().openXmlResourceParser("AndroidManifest.xml");
	
	        int eventType = xml.getEventType();
	        
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		    	
		        if (eventType == XmlPullParser.START_TAG) {
		        	
		            // Only the first manifest start tag is examined. The break below ends the loop
		            // after its attributes, whether or not installLocation was found.
		            if (xml.getName().matches("manifest")) {
		            	
		                for (int j = 0; j < xml.getAttributeCount(); j++) {
		                	
		                    if (xml.getAttributeName(j).matches("installLocation")) {
		                    	
		                        // The value is parsed as an integer. A value that is not numeric
		                        // throws and ends in -1, and a number other than the three known
		                        // constants falls through to the next attribute.
		                        switch (Integer.parseInt(xml.getAttributeValue(j))) {
			                        case PInfo.INSTALL_AUTO:
			                            return PInfo.INSTALL_AUTO;
			                        case PInfo.INSTALL_INTERNAL:
			                            return PInfo.INSTALL_INTERNAL;
			                        case PInfo.INSTALL_EXTERNAL:
			                        	return PInfo.INSTALL_EXTERNAL;
		                        }
		                        
		                    }
		                    
		                }
		                
		                break;
		            }
		            
		        }
		        
		        eventType = xml.nextToken();
		        
		    }
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// The parser is closed on every path, including the early returns from the switch.
			if (xml != null)
				xml.close();
		}
    	
    	return -1; // unable to parse
    }


}
