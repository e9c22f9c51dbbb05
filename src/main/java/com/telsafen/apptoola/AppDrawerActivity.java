/*
 * Launcher screen that wires the drawer fragment and the ribbon menu together, then routes each
 * menu choice either to the fragment, which swaps its own content, or to another activity. Both
 * fields are set once in onCreate and are then shared by the key handling, the back handling and
 * the GlobalListener callbacks. The activity registers with GlobalListener while it is created and
 * resets the listener when destroyed, so package and premium events reach the fragment only while
 * this screen exists.
 */
package com.telsafen.apptoola;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telsafen.apptoola.controller.GlobalListener;
import com.telsafen.apptoola.controller.PackageManagerController;
import com.telsafen.apptoola.controller.PreferencesHelper;
import com.telsafen.apptoola.observer.IAppStateChangeCallback;
import com.telsafen.apptoola.service.OngoingNotificationService;
import com.telsafen.apptoola.utils.UsageTracker;
import com.velbevan.ribbonmenu.RibbonMenuView;

/**
 * The launcher activity. It hosts the app drawer fragment and hears of package and premium
 * changes through GlobalListener.
 */
public class AppDrawerActivity extends BaseActivity implements IAppStateChangeCallback {

	/**
	 * Doubles as the page name reported to UsageTracker.
	 */
	private static final String TAG = "AppDrawerActivity";
	private AppDrawerFragment mFragment;
	private RibbonMenuView mMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableTitleBar();
		setContentView(R.layout.app_drawer_layout);

		// The fragment is declared in the layout, so this lookup only finds it after
		// setContentView has run.
		mFragment = (AppDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_app_drawer);
		// The activity callback is handed over before initialiseView runs.
		mFragment.setActivityCallback(this);
		mFragment.initialiseView();

		mMenu = (RibbonMenuView) findViewById(R.id.slide_menu);
		mMenu.setMenuClickCallback(this);
		loadMenuItems();

		// From here on, onPackageChangeStarted, onPackageChanged and onPremiumStatusChanged may be
		// called, until GlobalListener.reset in onDestroy.
		GlobalListener.getInstance().addCallback(this);

		// The service applies the ongoing notification preference and stops.
		startService(new Intent(this, OngoingNotificationService.class));

		// When no package list has been saved yet, no sync is started here.
		if (getSavedApplicationModel(this).hasPackageListInfo())
			runApplicationSyncOnService();

		// The shortcut is offered on the first start, the rating once from the fifth start on.
		int launches = PreferencesHelper.getLaunchCounter(this) + 1;
		// The already incremented total is passed in, so the stored count rises by one with each
		// creation.
		PreferencesHelper.addLaunchCounter(this, launches);
		if (!PreferencesHelper.hasShownInstallShortcutDialog(this)) {
			showYesNoDialog(DIALOG_INSTALL_APP_SHORTCUT, getString(R.string.app_shortcut),
					getString(R.string.add_app_shortcut_confirmation), getString(R.string.yes_please),
					getString(R.string.no_thanks));
		} else if (launches >= 5 && !PreferencesHelper.hasRatedAppDialog(this)) {
			showYesNoDialog(DIALOG_RATE_APP, getString(R.string.rate_app_title), getString(R.string.rate_app_body),
					getString(R.string.yes_please), getString(R.string.no_thanks));
		}

		UsageTracker.getInstance(this).trackPageView(TAG);
	}

	@Override
	protected void onDialogYesPressed(int dialogId) {
		// Dialog ids other than these two are ignored, and pressing "No" needs no handling here.
		switch (dialogId) {
		case DIALOG_INSTALL_APP_SHORTCUT:
			addAppShortcut();
			break;
		case DIALOG_RATE_APP:
			showActivity(FeedbackFlowActivity.class, null);
			break;
		}
	}

	/**
	 * A premium user gets the menu that leads to the premium benefits instead of the upgrade.
	 */
	private void loadMenuItems() {
		// Also called from onPremiumStatusChanged, so the menu changes while the screen is open.
		mMenu.setMenuItems(isUserPremium(this) ? R.menu.drawer_menu_premium : R.menu.drawer_menu_basic);
	}

	@Override
	public void onHeaderPressed() {
		mMenu.toggleMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key is consumed by returning true, so only the ribbon menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mMenu.toggleMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back closes an open menu first, then an open search; otherwise the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		// handleOnBackKeyPressed returns true when the fragment used the press, and only a false
		// result finishes the activity.
		if (mMenu.isMenuVisible())
			mMenu.hideMenu();
		else if (!mFragment.handleOnBackKeyPressed())
			finish();
	}

	@Override
	public void RibbonMenuItemClick(int itemId) {
		switch (itemId) {
		// These four items share one path: the fragment switches its content by the menu item id.
		case R.id.menu_home:
		case R.id.menu_storage_manager:
		case R.id.menu_task_manager:
		case R.id.menu_uninstaller:
			mFragment.updateFragment(itemId);
			break;
		case R.id.menu_settings:
			showActivity(SettingsActivity.class, null);
			break;
		case R.id.menu_upgrade_premium:
			showActivity(UpgradePremiumActivity.class, null);
			break;
		case R.id.menu_premium_user:
			showActivity(PremiumBenefitsActivity.class, null);
			break;
		case R.id.menu_refresh:
			mFragment.downloadApplicationList();
			break;
		case R.id.menu_feedback:
			showActivity(FeedbackFlowActivity.class, null);
			break;
		case R.id.menu_network_booster:
			// If the booster is not installed, the promo screen is shown instead.
			if (PackageManagerController.isNetworkBoosterInstalled(this))
				showTelsafenApp(getString(R.string.package_name_network_booster));
			else
				showActivity(PromoAppActivity.class, null);
			break;
		case R.id.menu_battery_saver:
			checkTelsafenApp(getString(R.string.package_name_battery_saver));
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The listener is reset and the usage session is ended before the base class tears down.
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
				// The menu is reloaded as well, so the premium menu replaces the upgrade entry.
				loadMenuItems();
			}
		});
	}
}
