/*
 * Shows or removes the app's persistent status-bar notification, as set by a user preference, and
 * then stops at once. Each start command reads the preference, posts the notification when it is
 * on and cancels the app's notifications when it is off. The posted notification stays after the
 * service ends because it is held by the notification manager, not by the service.
 */
package com.telsafen.apptoola.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.telsafen.apptoola.AppDrawerActivity;
import com.telsafen.apptoola.BaseActivity;
import com.telsafen.apptoola.R;
import com.telsafen.apptoola.utils.Logcat;

public class OngoingNotificationService extends Service {

	private static final String TAG = "OngoingNotificationService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logcat.Log(TAG, "onDestroy");
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	Logcat.Log(TAG, "onStart");
    	// The check runs synchronously on the main thread, so the service can stop as soon as it
    	// returns.
    	checkPreferencesNotification();
    	stopSelf();
    	return super.onStartCommand(intent, flags, startId); 		
	}
    
    private void launchNotification(){
    	
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);		
		int icon = R.drawable.notification_icon;
        Long when = System.currentTimeMillis();
        
        Notification notification = new Notification(icon, getText(R.string.app_name), when);
        // No-clear and ongoing keep the user from dismissing the notification, and only-alert-once
        // keeps a repost from alerting again.
        notification.flags |= (Notification.FLAG_NO_CLEAR + Notification.FLAG_ONGOING_EVENT + Notification.FLAG_ONLY_ALERT_ONCE);    
        notification.defaults |= 0;
        notification.sound = null;
        
        Intent notIntent = new Intent(this, AppDrawerActivity.class);
        notIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);     	
        notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);     	
        // Tapping the notification opens the drawer screen; with CLEAR_TOP, any activities above
        // an existing drawer screen are closed.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notIntent, 0);
        notification.setLatestEventInfo(this, getText(R.string.ongoing_notification_title),getText(R.string.ongoing_notification_summary), contentIntent);
   
        // The fixed id means each call replaces the same notification instead of adding another.
        mNotificationManager.notify(BaseActivity.NOTIFICATION_ONGOING, notification);
    }
    
    private void cancelNotification(){
    	
    	NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, including any SD-card notices,
        // not only the ongoing one.
        nm.cancelAll();   
    }
    
    public void checkPreferencesNotification(){
  	 
	  	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	  	
	  	// NOTIFICATION
		 boolean isEnabled = preferences.getBoolean(getString(R.string.prefs_constant_notification), true);
		 if (isEnabled){
			 launchNotification();
		 }else{
			 cancelNotification();
		 }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
