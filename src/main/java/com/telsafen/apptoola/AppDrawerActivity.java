package com.telsafen.apptoola;

import android.content.Intent;
import android.os.Bundle;

import com.telsafen.apptoola.controller.GlobalListener;
import com.telsafen.apptoola.observer.IAppStateChangeCallback;
import com.telsafen.apptoola.service.OngoingNotificationService;
import com.telsafen.apptoola.utils.UsageTracker;

/**
 * The launcher activity. It hosts the app drawer fragment and hears of package and premium
 * changes through GlobalListener.
 */
public class AppDrawerActivity extends BaseActivity implements IAppStateChangeCallback {

	private static final String TAG = "AppDrawerActivity";
	private AppDrawerFragment mFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableTitleBar();
		setContentView(R.layout.app_drawer_layout);

		mFragment = (AppDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_app_drawer);
		mFragment.setActivityCallback(this);
		mFragment.initialiseView();

		GlobalListener.getInstance().addCallback(this);

		// The service applies the ongoing notification preference and stops.
		startService(new Intent(this, OngoingNotificationService.class));

		if (getSavedApplicationModel(this).hasPackageListInfo())
			runApplicationSyncOnService();

		UsageTracker.getInstance(this).trackPageView(TAG);
	}

	@Override
	public void onBackPressed() {
		if (!mFragment.handleOnBackKeyPressed())
			finish();
	}

	@Override
	protected void onDestroy() {
		GlobalListener.reset();
		UsageTracker.getInstance(this).stopTrackerSession();
		super.onDestroy();
	}

	/**
	 * Package and premium events may arrive from a background thread, so the fragment is updated
	 * on the UI thread.
	 */
	@Override
	public void onPackageChangeStarted(String packageName) {
		runOnUiThread(new Runnable() {
			public void run() {
				mFragment.showProgressBar(true);
			}
		});
	}

	@Override
	public void onPackageChanged(String packageName) {
		runOnUiThread(new Runnable() {
			public void run() {
				mFragment.refreshFragmentContent();
			}
		});
	}

	@Override
	public void onPremiumStatusChanged() {
		runOnUiThread(new Runnable() {
			public void run() {
				mFragment.updateToPremiumStatus();
			}
		});
	}
}
