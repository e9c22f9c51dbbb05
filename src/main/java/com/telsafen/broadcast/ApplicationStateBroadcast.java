/*
 * Handles package added and removed broadcasts by taking a static wake lock and passing the
 * affected package name and the action to TaskService. Other actions are ignored, and a null
 * intent is only logged.
 */
package com.telsafen.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.service.TaskService;
import com.telsafen.apptoola.service.WakeLockManagerService;
import com.telsafen.apptoola.utils.Logcat;
import com.velbevan.ribbonmenu.R;

public class ApplicationStateBroadcast extends BroadcastReceiver {

	private static final String TAG = "ApplicationStateBroadcast";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			Logcat.Log(TAG, "onReceive: " + action + "\n" + intent.getDataString());

			if (action.equals(Intent.ACTION_PACKAGE_ADDED)
					|| action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getDataString();
				
				// The data string looks like package:name, and replaceFirst removes the first
				// package: prefix, so package:com.example.app becomes com.example.app.
				if(packageName != null && packageName.contains("package:")){
					try {
						packageName = packageName.replaceFirst("package:", "");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// Changes to this app's own package are skipped
				if (packageName == null
						|| !packageName.contains(context.getString(R.string.package_name))) {
					// A null name also passes the check above, so the service can receive a null
					// EXTRA_DATA. Because the check is a substring test, any package whose name
					// contains this app's package name is skipped too.
					WakeLockManagerService.acquireStaticLock(context);
					
					Intent service = new Intent(context, TaskService.class);
					service.putExtra(BaseActivity.EXTRA_DATA, packageName);
					service.putExtra(BaseActivity.EXTRA_PACKAGE_BROADCAST, action);
					context.startService(service);
				}
			}
		} else {
			Logcat.LogError(TAG, "onReceive: Intent is NULL");
		}
	}
}
