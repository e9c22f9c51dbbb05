/*
 * Base fragment that gives its subclasses shared helpers: starting activities and system screens
 * (settings, uninstall, running services, browser), progress dialogs, toasts, keyboard control,
 * view visibility, fade animations, and yes/no dialogs whose answers come back through
 * onDialogYesPressed and onDialogNoPressed. It also fills an ad container. addAppAdBanner picks
 * either an AppBrain banner, which it places at once, or an Inneractive banner, which the ad
 * listener callbacks place later. The container and banner are kept in fields that both steps
 * share. The scroll, download, notification and ad listener methods do little or nothing here, so
 * subclasses override only those they need.
 */
package com.telsafen.apptoola;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.telsafen.apptoola.observer.ActivityCallback;
import com.telsafen.apptoola.utils.Logcat;
import com.appbrain.AppBrainBanner;
import com.inneractive.api.ads.InneractiveAd;
import com.inneractive.api.ads.InneractiveAdListener;

import java.util.Random;

public class BaseFragment extends Fragment implements AbsListView.OnScrollListener, ActivityCallback, InneractiveAdListener {

	private static final String TAG = "BaseFragment";
	/**
	 * Only the most recently shown progress dialog is held. Showing another one replaces this
	 * reference without dismissing the earlier dialog, and dismissing leaves the reference set.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Container passed to the last accepted addAppAdBanner call; the Inneractive received
	 * callbacks put the banner into it.
	 */
	private ViewGroup mAdContainer;
	/**
	 * Inneractive banner from the last request that chose Inneractive; it belongs to no view until
	 * a received callback adds it to mAdContainer.
	 */
	private InneractiveAd mIaBanner;
	/**
	 * Time in milliseconds of the last non-premium ad request, used to refuse requests less than
	 * one second apart; it starts at 0, so the first request passes.
	 */
	private long mLastAdRequest = 0;
	
	public void addAppAdBanner(ViewGroup adContainer, boolean isPremium, Activity context, boolean forceAppBrain) {

		// Throttle: a call within 1000 ms of the last accepted non-premium request returns before
		// touching the container, e.g. a call at t=1500 after one at t=1000 is refused.
		if (System.currentTimeMillis() - mLastAdRequest < 1000) {
			Logcat.LogInfo(TAG, "Ad Request: Refused");
			return;
		}
		
		Logcat.LogInfo(TAG, "addAppBanner: forceAppBrain " + forceAppBrain);
		mAdContainer = adContainer;
		// For premium users the container is only hidden. The request time is not updated, so a
		// later non-premium call is not throttled by this one.
		if (isPremium) {
			adContainer.setVisibility(View.GONE);
		} else {
			mLastAdRequest = System.currentTimeMillis();
			adContainer.setVisibility(View.VISIBLE);
			// Inneractive is used only when the random pick allows it and AppBrain is not forced.
			// Otherwise the container is cleared and an AppBrain banner is added and requested at
			// once.
			if (displayInneractiveBanner() && !forceAppBrain) {  
				Logcat.LogInfo(TAG, "New Inneractive requested");
				// The container keeps its old views until onIaAdReceived or onIaDefaultAdReceived
				// swaps in this banner.
				mIaBanner = new InneractiveAd(context, BaseActivity.INNERACTIVE_APP_ID, InneractiveAd.IaAdType.Banner, 90);
				mIaBanner.setInneractiveListener(this);
			} else {
				adContainer.removeAllViews();
				AppBrainBanner adView = new AppBrainBanner(context);
				adContainer.addView(adView);
				adView.requestAd();
			}
		}
	}
	
	/**
	 * Chooses Inneractive with probability 3 in 14: nextInt(14) yields 0 to 13, and only 2, 6 and
	 * 9 return true.
	 */
	private boolean displayInneractiveBanner() {
		Random rand = new Random();
		int ran = rand.nextInt(14);
		Logcat.Log(TAG, "Random Number: " + ran);

		return ran == 2 || ran == 6 || ran == 9;
	}

	/**
	 * Starts classLaunched from this fragment; the extras are added to the intent only when the
	 * bundle is not null.
	 */
	public void showActivity(Context context, Class<?> classLaunched, Bundle extras) {
		Intent intent = new Intent(context, classLaunched);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	/**
	 * Same as showActivity, but started through the fragment, so the result arrives in this
	 * fragment's onActivityResult under requestCode.
	 */
	public void showActivityForResult(Context context, Class<?> classLaunched, int requestCode, Bundle extras) {
		Intent intent = new Intent(context, classLaunched);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Launches the uninstalling intent for a given package name
	 * @param packageName The package name
	 */
	public void uninstallPackage(String packageName) {
		Intent i = new Intent(Intent.ACTION_DELETE);
		// The package name goes into a package: URI. If starting the delete screen throws, the
		// exception is printed and nothing else happens.
		try {
			i.setData(Uri.parse("package:" + packageName));
			startActivity(i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Kills the background processes of a package by its given package name
	 * @param context The source context
	 * @param packageName The package name
	 */
	public void killPackage(Context context, String packageName) {
		try {
			// Any exception from the service lookup or the kill call is caught and printed rather
			// than passed on.
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			am.killBackgroundProcesses(packageName);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Launches the settings intent with the detailed information about a given package,
	 * falling back to the application list settings
	 * @param packageName The package name
	 */
	public void launchSettingsIntent(String packageName) {
		// Both intents use one request code, so onActivityResult cannot tell which screen was
		// opened.
		try {
			final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + packageName));
			startActivityForResult(intent, BaseActivity.ACTION_MANAGE_APP);

		} catch (Exception ex) {
			// Fallback when the per-app details screen cannot be started: the application list
			// settings. A failure here is ignored without logging.
			try {
				Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS); 
				intent.addCategory(Intent.CATEGORY_DEFAULT); 
				startActivityForResult(intent, BaseActivity.ACTION_MANAGE_APP);
			} catch (Exception ex2) {}
		}
	}
	
	@Override
	public void onDownloadStarted(int id) {}

	@Override
	public void onDownloadFinished(int id) {}

	@Override
	public void onDownloadError(int id, Exception ex) {}
	
	@Override
	public void onRowItemClicked(int position) {}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onHeaderPressed() {
		
	}

	@Override
	public void onNotificationStarted(int notification) {
		
	}

	@Override
	public void onNotificationFinished(int notification) {
		
	}

	@Override
	public void onSearchStarted() {}

	public void launchRunningServicesIntent() {
		// Targets the settings app's running services screen by explicit class name. The toast
		// telling the user to press back appears only if startActivity did not throw.
		try {
			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			in.setClassName("com.android.settings", "com.android.settings.RunningServices");
			startActivity(in);
			showToastMessage(getActivity(), getString(R.string.running_services_press_back), Toast.LENGTH_LONG);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showProgressDialog(Context context, String msg, boolean cancelable) {
		// Indeterminate dialog with an empty title; storing it in mProgressDialog lets update and
		// dismiss reach it.
		mProgressDialog = ProgressDialog.show(context, "", msg, true, cancelable);
	}

	public void showProgressDialog(Context context, String title, String msg, boolean cancelable) {
		mProgressDialog = ProgressDialog.show(context, title, msg, true, cancelable);
	}

	public void updateProgressDialog(String msg) {
		// Does nothing when no dialog has been shown yet.
		if (mProgressDialog != null) {
			mProgressDialog.setMessage(msg);
		}
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void showToastMessage(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public float getDisplayDensity() {
		// Scale factor from dp to pixels, e.g. 2.0 on a 320 dpi screen, since density is dpi
		// divided by 160.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.density;
	}

	public void showKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles rather than sets the keyboard state, so when the keyboard is already showing
		// this call can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void hideKeyboard(Context context, EditText editText) {
		InputMethodManager imm = (InputMethodManager ) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only while the input method manager reports it is active; editText supplies the
		// window token, so it must not be null.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	/**
	 * Shows a yes/no dialog.
	 * onDialogYesPressed() is executed when the Yes button is pressed
	 * onDialogNoPressed() is executed when the No button or the back key is pressed
	 * @param context The source context
	 * @param dialogId Identifies the dialog
	 * @param title Title message
	 * @param message The message
	 * @param yes Yes button message
	 * @param no No button message
	 */
	@SuppressLint("NewApi")
	protected void showYesNoDialog(final Context context, final int dialogId, String title, String message, final String yes, final String no) {
		// API level 10 and below lack the themed builder constructor and the Holo theme, so the
		// default-themed variant is used there.
		if (Build.VERSION.SDK_INT <= 10) {
			showPreHoneycombYesNoDialog(context, dialogId, title, message, yes, no);
		} else {
			final AlertDialog alert = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
			alert.setTitle(title);
			alert.setMessage(message);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.dismiss();
					onDialogYesPressed(dialogId);
				}
			});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.dismiss();
					onDialogNoPressed(dialogId);
				}
			});
			// The back key dismisses and reports the No choice, and returning true consumes the
			// key; other keys return false and get the dialog's default handling.
			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						alert.dismiss();
						onDialogNoPressed(dialogId);
						ret = true;
					}
					return ret;
				}
			});
			alert.show();
		}
	}

	/**
	 * Shows a yes/no dialog with the default theme.
	 * onDialogYesPressed() is executed when the Yes button is pressed
	 * onDialogNoPressed() is executed when the No button or the back key is pressed
	 * @param context The source context
	 * @param dialogId Identifies the dialog
	 * @param title Title message
	 * @param message The message
	 * @param yes Yes button message
	 * @param no No button message
	 */
	protected void showPreHoneycombYesNoDialog(final Context context, final int dialogId, String title, String message, final String yes, final String no) {
		final AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				onDialogYesPressed(dialogId);
			}
		});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				alert.dismiss();
				onDialogNoPressed(dialogId);
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					alert.dismiss();
					onDialogNoPressed(dialogId);
					ret = true;
				}
				return ret;
			}
		});
		alert.show();
	}

	/**
	 * Launches the default browser of the device
	 * @param link The link to open
	 */
	public void launchBrowser(String link) {
		// A null link is ignored; if starting the view intent throws, the exception is printed.
		if (link != null) {
			try	{
				Uri uri = Uri.parse(link);
				Intent searchIntent = new Intent(Intent.ACTION_VIEW);
				searchIntent.setData(uri);
				startActivity(searchIntent);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Empty hooks for subclasses. They receive the dialogId given to showYesNoDialog after the
	 * dialog is dismissed.
	 */
	protected void onDialogYesPressed(int dialogId) {}

	protected void onDialogNoPressed(int dialogId) {}
	
	/**
	 * Only runs the fade animation and leaves the view's visibility unchanged; a null context or
	 * view skips it.
	 */
	public static void fadeOutView(Context context, View view) {
		if (context != null && view != null) {
			Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
			view.startAnimation(animation);
		}
	}
	
	public static void fadeInView(Context context, View view) {
		if (context != null && view != null) {
			Animation animation = AnimationUtils.loadAnimation(context,	R.anim.fade_in);
			view.startAnimation(animation);
		}
		
	}
	
	public void showViewById(int viewId) {
		// The fragment must be attached, since the result of getActivity() is used directly; an id
		// with no matching view is ignored.
		View view = getActivity().findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideViewById(int viewId) {
		View view = getActivity().findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Looks only under parentView; a null parent or a missing id is ignored.
	 */
	public void showViewById(View parentView, int viewId) {
		if (parentView != null) {
			View view = parentView.findViewById(viewId);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void hideViewById(View parentView, int viewId) {
		if (parentView != null) {
			View view = parentView.findViewById(viewId);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onIaAdClicked() {
		
	}

	@Override
	public void onIaAdExpand() {
		
	}

	@Override
	public void onIaAdExpandClosed() {
		
	}

	/**
	 * Failure is only logged, and the container keeps whatever it showed before.
	 */
	@Override
	public void onIaAdFailed() {
		Logcat.LogInfo(TAG, "onIaAdFailed");
	}

	@Override
	public void onIaAdResize() {
		
	}

	@Override
	public void onIaAdResizeClosed() {
		
	}

	@Override
	public void onIaDefaultAdReceived() {
		Logcat.LogInfo(TAG, "onIaDefaultAdReceived");
		// The guard covers a callback that arrives before any Inneractive request from this
		// fragment has set the banner and the container.
		if (mIaBanner != null && mAdContainer != null) {
			mAdContainer.removeAllViews();
			mAdContainer.addView(mIaBanner);
		}
	}

	@Override
	public void onIaAdReceived() {
		Logcat.LogInfo(TAG, "onIaAdReceived");
		// Same swap as the default-ad callback: clear the container, then show the banner.
		if (mIaBanner != null && mAdContainer != null) {
			mAdContainer.removeAllViews();
			mAdContainer.addView(mIaBanner);
		}
	}
}
