/*
 * Stand-in for the ad network's banner, which no registry serves: a plain View of a banner's
 * height (50dp) that serves no ad, so its listener is never called.
 */
package com.inneractive.api.ads;

import android.content.Context;
import android.view.View;

public class InneractiveAd extends View {

	public enum IaAdType {
		Banner
	}

	/**
	 * Ignores all three arguments, which the library's banner uses to fetch ads.
	 */
	public InneractiveAd(Context context, String appId, IaAdType adType, int reloadTime) {
		super(context);
	}

	public void setInneractiveListener(InneractiveAdListener listener) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (int) (50 * getResources().getDisplayMetrics().density));
	}
}
