/*
 * Shows the premium upgrade screen and runs the purchase of one product through BillingController.
 * An observer, registered in onCreate and removed in onDestroy, forwards the three billing events
 * to this activity's public methods. A positive billing check leads to a single restore of past
 * transactions. On each purchase state change, and once at start, the stored transactions are
 * scanned. The first purchased one marks the user premium, saves the model, notifies
 * GlobalListener callbacks, sets RESULT_OK and closes the screen.
 */
package com.telsafen.apptoola;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telsafen.apptoola.controller.GlobalListener;
import com.telsafen.apptoola.model.ApplicationModel;
import com.telsafen.apptoola.utils.Logcat;
import com.telsafen.apptoola.utils.UsageTracker;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.request.ResponseCode;

public class UpgradePremiumActivity extends BaseActivity {

	/**
	 * The product id sent with both purchase requests.
	 */
	private static final String PRODUCT_ID = "android.telsafen.apptoola.premium";
	private static final String TAG = "UpgradePremiumActivity";

	private RelativeLayout mUpgradeBtn, mCancelBtn;
	private AbstractBillingObserver mBillingObserver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		disableTitleBar();
		setContentView(R.layout.upgrade_premium);
		mUpgradeBtn = (RelativeLayout) findViewById(R.id.upgrade_holder);
		mCancelBtn = (RelativeLayout) findViewById(R.id.cancel_holder);

		// When EXTRA_DATA is true, the purchase flow starts at once, before the buttons and the
		// billing observer are set up.
		boolean shouldUpgrade = getIntent().getBooleanExtra(
				EXTRA_DATA, false);
		if (shouldUpgrade)
			BillingController.requestPurchase(UpgradePremiumActivity.this,
					PRODUCT_ID, true);

		mUpgradeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BillingController.requestPurchase(UpgradePremiumActivity.this,
						PRODUCT_ID, true);
				UsageTracker
						.getInstance(UpgradePremiumActivity.this)
						.trackEvent("Upgrade_Premium", "ButtonClick",
								"Upgrade", 0);
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UsageTracker.getInstance(UpgradePremiumActivity.this)
						.trackEvent("Upgrade_Premium", "ButtonClick", "Close",
								0);
				finish();
			}
		});

		// Each override only forwards to the method of the same name on this activity.
		mBillingObserver = new AbstractBillingObserver(this) {

			@Override
			public void onBillingChecked(boolean supported) {
				UpgradePremiumActivity.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId,
					Transaction.PurchaseState state) {
				UpgradePremiumActivity.this.onPurchaseStateChanged(itemId,
						state);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId,
					ResponseCode response) {
				UpgradePremiumActivity.this.onRequestPurchaseResponse(itemId,
						response);
			}

		};

		// The observer is registered before the billing check, so the check's answer reaches
		// onBillingChecked.
		BillingController.registerObserver(mBillingObserver);
		BillingController.checkBillingSupported(this);
		// Scans transactions the library already holds, so an earlier purchase closes the screen
		// without waiting for any billing callback.
		updateOwnedItems();

		UsageTracker.getInstance(this).trackPageView(
				UpgradePremiumActivity.class.getSimpleName());

	}

	public void onBillingChecked(boolean supported) {
		if (supported) {
			restoreTransactions();
		} else {
			// When billing is unsupported, a dialog tells the user and nothing is restored.
			showYesNoDialog(DIALOG_BILLING_NOT_SUPPORTED,
					getString(R.string.app_name), "Billing not supported",
					"Ok", null);
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops billing events from reaching this finished
		// activity.
		BillingController.unregisterObserver(mBillingObserver);
		super.onDestroy();
	}

	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		Logcat.LogInfo(TAG, "onPurchaseStateChanged() itemId: " + itemId);
		updateOwnedItems();
	}

	/**
	 * Only logs; the premium state is handled in onPurchaseStateChanged.
	 */
	public void onRequestPurchaseResponse(String itemId, ResponseCode response) {
		Logcat.Log(TAG, "onRequestPurchaseResponse " + itemId + "\n"
				+ "response " + response);

	}

	private void restoreTransactions() {
		// The guard keeps the restore request and its toast to one time per observer.
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);
			Toast.makeText(this, R.string.restoring_transactions,
					Toast.LENGTH_LONG).show();
			Logcat.LogInfo(TAG, "restoring transactions");
		}
	}

	private void updateOwnedItems() {
		List<Transaction> transactions = BillingController
				.getTransactions(this);
		ApplicationModel model = BaseActivity.getSavedApplicationModel(this);
		ArrayList<String> items = new ArrayList<String>();
		Logcat.Log(TAG, "Amount of transactions: " + transactions.size());
		for (Transaction t : transactions) {
			// Any transaction in the PURCHASED state counts, whatever its productId.
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED) {
				items.add(t.productId);
				model.setUserPremium(true);
				BaseActivity.saveApplicationModel(this, model);
				Logcat.Log(TAG, "found purchased item! " + t.productId);
				showToastMessage(getString(R.string.premium_congrats),
						Toast.LENGTH_LONG);
				GlobalListener.getInstance().notifyCallbacksPremium();
				setResult(RESULT_OK);
				finish();
				// Stops at the first purchased transaction, so the model is saved and listeners
				// are notified once.
				break;
			}
		}
	}

}
