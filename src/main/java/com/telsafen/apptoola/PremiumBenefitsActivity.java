/*
 * Shows the fixed premium benefits layout in a screen without a title bar.
 */
package com.telsafen.apptoola;

import android.os.Bundle;

public class PremiumBenefitsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableTitleBar();
		setContentView(R.layout.premium_user_benefits);
	}
	
}
