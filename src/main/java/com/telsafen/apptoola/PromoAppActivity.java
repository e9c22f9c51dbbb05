/*
 * Promotion popup for another app. Opening it records a page view. Its get button calls
 * searchMarket with the package name stored in resources, records the click with UsageTracker and
 * closes the popup.
 */
package com.telsafen.apptoola;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telsafen.apptoola.utils.UsageTracker;

public class PromoAppActivity extends BaseActivity {

	private static final String TAG = "PromoAppActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableTitleBar();
		setContentView(R.layout.promo_plugin_popup);
		
		Button btnGetApp = (Button) findViewById(R.id.promo_app_btn_get);
		btnGetApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchMarket(getString(R.string.package_name_network_booster));
				UsageTracker.getInstance(PromoAppActivity.this).trackEvent("Promo", "GetApp", "Network Booster", 0);
				finish();
			}
		});
		
		UsageTracker.getInstance(this).trackPageView(TAG);
	}
	
}
