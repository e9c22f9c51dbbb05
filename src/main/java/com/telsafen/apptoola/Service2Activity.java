package com.telsafen.apptoola;

import android.os.Bundle;
import android.os.Handler;

import com.telsafen.apptoola.utils.Logcat;
import com.telsafen.apptoola.utils.UsageTracker;

public class Service2Activity extends BaseActivity {
	private static final String TAG = "Service2Activity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_2_activity);

		// Runs 200 ms after creation. With a non-empty EXTRA_DATA it passes the value to
		// launchSettingsIntent and finishes 500 ms later; otherwise it finishes at once.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				String data = getIntent().getStringExtra(EXTRA_DATA);
				if (data != null && data.length() > 0) {
					Logcat.Log(TAG, "Launching app settings " + data);
					launchSettingsIntent(data);
					closeActivity();
				} else {
					finish();
				}
			}

		}, 200);

		UsageTracker.getInstance(this)
				.trackPageView(Service2Activity.class.getSimpleName());

	}

	private void closeActivity() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}

		}, 500);
	}
}
