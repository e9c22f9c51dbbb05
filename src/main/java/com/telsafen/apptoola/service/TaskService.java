/*
 * Keeps the saved application model in step with a single package install or removal, which
 * arrives in the start intent's extras, and tells GlobalListener's callbacks when the work starts
 * and ends. onStart reads the package name and action. runTaskOnBackground announces the start,
 * then a background task updates and saves the model and may post an SD-card notice for a new
 * package. It runs a full list sync when GlobalListener reports no callbacks, and finally
 * announces completion and stops for that start id. mPackageName and mPackageAction hold the
 * values from the latest start.
 */
package com.telsafen.apptoola.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.R;
import com.telsafen.apptoola.Service2Activity;
import com.telsafen.apptoola.controller.GlobalListener;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.utils.Logcat;

public class TaskService extends WakeLockManagerService {
	
    private static final String TAG = "TaskService";
    private String mPackageName = null;
    private String mPackageAction = null;
   
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logcat.Log(TAG,"onStart");
        
        // A null intent, or one without a package name, has nothing to process, so the service
        // stops at once.
        if (intent != null){
        	mPackageName = intent.getStringExtra(BaseActivity.EXTRA_DATA);
        	mPackageAction = intent.getStringExtra(BaseActivity.EXTRA_PACKAGE_BROADCAST);
        	Logcat.Log(TAG, "Action: " + mPackageAction);
        	if (mPackageName != null){
        		runTaskOnBackground(mPackageName, mPackageAction, startId);	
        		return;
        	}
        }
        stopSelf();
    }
    
    private void runTaskOnBackground(final String packageName, final String packageAction, final int startId){
    	Logcat.Log(TAG,"runTaskOnBackground " + packageName);
    	
    	// Listeners hear of the start on the main thread before the background work begins.
    	GlobalListener.getInstance().notifyCallbacksStarted(packageName);
    	 
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        	
        	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}
        	
			@Override
			protected Void doInBackground(Void... params) {
				
				// With a null action neither branch runs, but the list sync and the completion
				// notice below still happen.
				if (packageName != null && packageAction != null){										
					PInfo pinfo = PackageManagerController.getPInfoModel(TaskService.this,packageName);			
					if (packageAction.equals(Intent.ACTION_PACKAGE_ADDED)){
						// The scan is called even when pinfo is null, and in that case it does
						// nothing.
						runApp2SDCardScan(pinfo);
						if (pinfo != null){
							// Loading, adding and saving all finish before the done notice, so
							// that notice always comes after the write.
							ApplicationModel appModel = BaseActivity.getSavedApplicationModel(TaskService.this);
							appModel.addPackageInfo(pinfo);									
							BaseActivity.saveApplicationModel(TaskService.this, appModel);
							Logcat.Log(TAG,"New package added " + packageName);							
							GlobalListener.getInstance().notifyCallbacksDone(packageName);							
						}
												
					}else if (packageAction.equals(Intent.ACTION_PACKAGE_REMOVED)){      
					
						// A removed package is no longer installed, so its entry is found in the saved
						// model; a package the model lacks leaves it unchanged.
						ApplicationModel appModel = BaseActivity.getSavedApplicationModel(TaskService.this);
						pinfo = appModel.getPackage(packageName);
						if (pinfo != null){
							boolean success = appModel.removePackageInfo(pinfo);
							BaseActivity.saveApplicationModel(TaskService.this, appModel);	
							Logcat.Log(TAG,"Package removed " + success + ", " + packageName);							
							GlobalListener.getInstance().notifyCallbacksDone(packageName);
						}
					}
				}
				
				// Sync Application List
				if (!GlobalListener.getInstance().hasCallbacks()){
					// A full sync runs only when GlobalListener has no callbacks; while callbacks
					// are registered, only the single-package update is applied.
					PackageManagerController.syncApplicationList(TaskService.this);
				}
				
				Logcat.Log(TAG, "onTaskCompleted");
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				Logcat.Log(TAG,"onPostExecute " + packageName + ", " + packageAction);	
				// Sent again on completion, so listeners hear it even when neither branch above
				// notified them. The service stops only once its latest start is done.
				GlobalListener.getInstance().notifyCallbacksDone(packageName);
				TaskService.this.stopSelf(startId);				
			}
		};
		
		task.execute();   
    }
    
	private void runApp2SDCardScan(PInfo pinfo){
		Logcat.Log(TAG,"runApp2SDCardScan   " + mPackageName);
		
		if (pinfo != null){
			
			String appName = pinfo.getAppName();
			
			// A notice goes out only when all five checks pass: the name is non-null and
			// non-empty, the app can move to the SD card, it is not already there, and the user's
			// SD-card notify preference is on.
			if (appName != null && appName.length() > 0 && pinfo.canBeMoved2SDCard() && !PackageManagerController.isOnSDCard(this,pinfo.getPackageName()) && PreferencesHelper.getNotifySDCard(this)){
				launchNotification(appName, pinfo.getPackageName());
			}
		}	
		
	}
		
	private void launchNotification(String appName, String packageName){
	    	
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);	
	    
		int icon = R.drawable.notification_icon;
	    Long when = System.currentTimeMillis();
	    String title = getString(R.string.app_name);
	    // For an app named Foo, the title becomes the app label followed by " --> [Foo]".
	    title += " --> [" + appName + "]";
	    Notification notification = new Notification(icon, title, when);
	    // Auto-cancel removes the notice once it is tapped, and the default sound plays when it is
	    // posted.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;

	    Intent notIntent = new Intent(this, Service2Activity.class);
	    // Passes the package name under the same EXTRA_DATA key this service reads.
	    notIntent.putExtra(BaseActivity.EXTRA_DATA, packageName);
	    notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     	
	    notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
	    
	    // The request code is the notice's id, so each notice keeps its own package.
	    PendingIntent contentIntent = PendingIntent.getActivity(this, when.intValue(), notIntent, 0);
	    notification.setLatestEventInfo(this, title,getText(R.string.notification_sdcard_summary), contentIntent);
	   
	    // intValue keeps only the low 32 bits of the post time, so ids can be negative, and a
	    // later notice replaces an earlier one only when both share that value.
	    mNotificationManager.notify(when.intValue(), notification);
	}

}
