/*
 * Rebuilds the saved application model from the package list that
 * PackageManagerController.getPackages returns, working on a background thread, and then stops the
 * service. Each start reads the packages, replaces the model's list, sorts it and saves it, so the
 * saved model matches the package list read at that moment.
 */
package com.telsafen.apptoola.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.model.PInfo;
import com.telsafen.apptoola.utils.Logcat;

import java.util.List;

public class ApplicationSyncService extends WakeLockManagerService {
	
    private static final String TAG = "ApplicationSyncService";
 
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logcat.Log(TAG,"onStart");
        
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
        	
        	@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
			}
        	
			@Override
			protected Void doInBackground(Void... params) {
						
				List<PInfo> pinfo = PackageManagerController.getPackages(ApplicationSyncService.this,null);
				// A null or empty package list leaves the saved model as it was rather than wiping
				// it.
				if (pinfo != null && pinfo.size() > 0){
					
					ApplicationModel appModel = BaseActivity.getSavedApplicationModel(ApplicationSyncService.this);					
					appModel.setPackageInfoList(pinfo);
					appModel.sortApplications();				
					BaseActivity.saveApplicationModel(ApplicationSyncService.this, appModel);
				}
				
				Logcat.Log(TAG, "onTaskCompleted");
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This runs on the main thread after the background save, so the service stops
				// only once the model is written.
				ApplicationSyncService.this.stopSelf();
				
			}
		};
		
		task.execute();
    }
}
