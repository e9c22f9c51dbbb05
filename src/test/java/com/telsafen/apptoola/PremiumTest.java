/*
 * Exercises the premium upgrade flow on the simulated device: the upgrade screen's restore and
 * purchase requests, what a recorded purchase does to the saved model and to an open home screen,
 * the ad banner, and the features and menu entries a premium user gets. Each test builds screens
 * through helpers inherited from AppTestBase and drives them by clicks and direct menu callbacks,
 * then reads state back through BaseActivity's static accessors. Tests that need a premium user
 * record the purchase, open and destroy the upgrade screen, and only then launch home.
 */
package com.telsafen.apptoola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.request.ResponseCode;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PremiumTest extends AppTestBase {

	/**
	 * Product id that the first test expects in every purchase request, and that recordPurchase
	 * marks as bought in the other tests.
	 */
	private static final String PRODUCT = "android.telsafen.apptoola.premium";


	private ActivityController<UpgradePremiumActivity> openUpgrade(Intent intent) {
		return open(UpgradePremiumActivity.class, intent);
	}

	private Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Collects the side menu list's item ids in display order, so a test can check which entries
	 * the home screen offers at that moment. The ids are the menu resource's item ids, so they
	 * compare directly with R.id values.
	 */
	private List<Long> menuItems(AppDrawerActivity home) {
		ListView items = (ListView) home.findViewById(R.id.rbm_listview);
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < items.getCount(); i++)
			ids.add(items.getItemIdAtPosition(i));
		return ids;
	}

	@Test
	public void theUpgradeScreenRestoresOnceAsksForTheProductAndLeavesTheUserUnpaid() {
		final List<String> requested = new ArrayList<String>();
		// Only purchase-request responses are recorded, so the list's length counts how many times
		// the screen asked for the product and its contents show which product it asked for.
		AbstractBillingObserver probe = new AbstractBillingObserver(null) {
			public void onBillingChecked(boolean supported) {
			}

			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
			}

			public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
				requested.add(itemId);
			}
		};
		BillingController.registerObserver(probe);

		// A plain intent: the screen is expected to start restoring transactions on open (shown by
		// a toast) and to wait for a tap before requesting the product.
		ActivityController<UpgradePremiumActivity> screen = openUpgrade(new Intent(app, UpgradePremiumActivity.class));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.restoring_transactions)));
		screen.get().findViewById(R.id.upgrade_holder).performClick();
		assertEquals(Arrays.asList(PRODUCT), requested);
		// A request alone does not make the user premium; the user stays unpaid until a purchase
		// is recorded.
		assertFalse(BaseActivity.isUserPremium(app));
		assertFalse(screen.get().isFinishing());
		screen.get().findViewById(R.id.cancel_holder).performClick();
		assertTrue(screen.get().isFinishing());
		screen.destroy();

		// Clearing the toasts lets the next check tell whether the second screen shows the restore
		// toast again.
		ShadowToast.reset();
		// With EXTRA_DATA set to true the screen requests the product as it opens, so the list
		// grows from one entry to two without any tap.
		screen = openUpgrade(new Intent(app, UpgradePremiumActivity.class).putExtra(BaseActivity.EXTRA_DATA, true));
		assertFalse("transactions are restored once", ShadowToast.showedToast(app.getString(R.string.restoring_transactions)));
		assertEquals("EXTRA_DATA asks at once", Arrays.asList(PRODUCT, PRODUCT), requested);
		screen.destroy();
		// Unregistered so the probe stops receiving callbacks once this test ends.
		BillingController.unregisterObserver(probe);
	}

	@Test
	public void aRecordedPurchaseMakesTheUserPremiumAndUpdatesTheOpenHomeScreen() throws Exception {
		// Home is opened before the purchase so the test can check that the already open screen
		// updates itself, not just a later launch.
		AppDrawerActivity home = launch();
		assertTrue(menuItems(home).contains((long) R.id.menu_upgrade_premium));
		// The menu callback is called directly, and the upgrade screen is built from the intent
		// home actually started.
		home.RibbonMenuItemClick(R.id.menu_upgrade_premium);
		ActivityController<UpgradePremiumActivity> screen = openUpgrade(nextStarted(home));

		// The banner takes one request a second (BaseFragment, by the wall clock); a purchase takes longer.
		Thread.sleep(1000);
		// The purchase is recorded with home and the upgrade screen both open; idling runs the
		// posted work. The checks then cover the saved model, the congratulation toast, the
		// upgrade screen finishing with RESULT_OK, the hidden ad area and the upgrade menu item
		// replaced by the premium-user one.
		BillingController.recordPurchase(app, PRODUCT);
		SimulatedDevice.idle();

		assertTrue(BaseActivity.getSavedApplicationModel(app).isUserPremium());
		assertEquals(app.getString(R.string.premium_congrats), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
		assertTrue(screen.get().isFinishing());
		assertEquals(View.GONE, home.findViewById(R.id.ad_layout).getVisibility());
		assertTrue(menuItems(home).contains((long) R.id.menu_premium_user));
		screen.destroy();
	}

	@Test
	public void theAdBannerShowsForAnUnpaidUserAndHidesForAPremiumOne() {
		AppDrawerActivity home = launch();
		assertEquals(View.VISIBLE, home.findViewById(R.id.ad_layout).getVisibility());

		// The second launch must see the premium state; between recording the purchase and
		// relaunching, the upgrade screen is opened and destroyed.
		BillingController.recordPurchase(app, PRODUCT);
		openUpgrade(new Intent(app, UpgradePremiumActivity.class)).destroy();
		home = launch();
		assertEquals(View.GONE, home.findViewById(R.id.ad_layout).getVisibility());
	}

	@Test
	public void premiumUnlocksTheUpdateSortsAndKillAll() {
		BillingController.recordPurchase(app, PRODUCT);
		openUpgrade(new Intent(app, UpgradePremiumActivity.class)).destroy();
		// Two running processes give kill-all something to kill. The shadow ActivityManager keeps
		// only the package of the last killBackgroundProcesses call, so with mail then maps the
		// expected value is the second, maps.
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> processes = new ArrayList<RunningAppProcessInfo>();
		for (String name : new String[] { "com.example.mail", "com.example.maps" })
			processes.add(new RunningAppProcessInfo(name, 1, new String[] { name }));
		shadowOf(am).setProcesses(processes);
		AppDrawerActivity home = launch();

		Spinner sort = (Spinner) home.findViewById(R.id.header_spinner);
		// The spinner position is the sort constant minus one, while the saved sort method read
		// back is the constant itself, so the test pins that offset between position and constant.
		sort.setSelection(BaseActivity.SORT_MOST_RECENTLY_UPDATED - 1);
		SimulatedDevice.idle();
		assertEquals(BaseActivity.SORT_MOST_RECENTLY_UPDATED, BaseActivity.getSavedApplicationModel(app).getSortMethod());
		// Music must come first once sorted by most recent update, which depends on the apps and
		// update times AppTestBase sets up.
		assertEquals("Music", gridNames(home).get(0));

		home.RibbonMenuItemClick(R.id.menu_task_manager);
		home.findViewById(R.id.btn_kill_all_tasks).performClick();
		assertEquals("com.example.maps", shadowOf(am).getBackgroundPackage());
		// Kill-all must not start another screen.
		assertNull(nextStarted(home));
	}

	@Test
	public void thePremiumMenuOpensThePremiumBenefits() {
		BillingController.recordPurchase(app, PRODUCT);
		openUpgrade(new Intent(app, UpgradePremiumActivity.class)).destroy();
		AppDrawerActivity home = launch();
		home.RibbonMenuItemClick(R.id.menu_premium_user);

		PremiumBenefitsActivity benefits = open(PremiumBenefitsActivity.class, nextStarted(home)).get();
		View text = benefits.findViewById(android.R.id.content);
		List<View> found = new ArrayList<View>();
		// findViewsWithText takes an ArrayList, so the double cast hands over found itself.
		// Matching is a case-insensitive contains on each view's text, and exactly one view under
		// the content root must show the premium info string.
		text.findViewsWithText((ArrayList<View>) (List<?>) found, app.getString(R.string.premium_user_info), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}
}
