/*
 * Stand-in for the in-app billing library, which no registry serves. No store is reached: billing
 * is reported as supported, a purchase request is answered as unpaid, and the transactions are
 * those recorded in the app's own preferences. Only a test's own call to recordPurchase records one.
 */
package net.robotmedia.billing;

import android.content.Context;
import android.content.SharedPreferences;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.request.ResponseCode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingController {

	private static final String PREFS = "billing_standin";
	private static final String KEY_PURCHASED = "purchased";
	private static final String KEY_RESTORED = "restored";

	private static final List<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onBillingChecked(true);
		}
	}

	/**
	 * Observers are answered at once, on the calling thread, and confirm is ignored; the library
	 * instead sends the request to the store's billing service and answers later.
	 */
	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onRequestPurchaseResponse(itemId, ResponseCode.RESULT_SERVICE_UNAVAILABLE);
		}
	}

	/**
	 * Here the restored flag is set before any observer is told, and recorded purchases are
	 * replayed at once; the library asks the store and reports restored transactions when it
	 * answers.
	 */
	public static void restoreTransactions(Context context) {
		getPreferences(context).edit().putBoolean(KEY_RESTORED, true).commit();
		for (Transaction transaction : getTransactions(context)) {
			notifyPurchaseStateChanged(transaction);
		}
	}

	public static boolean isTransactionsRestored(Context context) {
		return getPreferences(context).getBoolean(KEY_RESTORED, false);
	}

	public static List<Transaction> getTransactions(Context context) {
		List<Transaction> transactions = new ArrayList<Transaction>();
		for (String productId : getPreferences(context).getStringSet(KEY_PURCHASED, new HashSet<String>())) {
			transactions.add(new Transaction(productId, Transaction.PurchaseState.PURCHASED));
		}
		return transactions;
	}

	/** Records a purchase of productId and reports it to the observers; only tests call this. */
	public static void recordPurchase(Context context, String productId) {
		Set<String> purchased = new HashSet<String>(getPreferences(context).getStringSet(KEY_PURCHASED, new HashSet<String>()));
		purchased.add(productId);
		getPreferences(context).edit().putStringSet(KEY_PURCHASED, purchased).commit();
		notifyPurchaseStateChanged(new Transaction(productId, Transaction.PurchaseState.PURCHASED));
	}

	private static void notifyPurchaseStateChanged(Transaction transaction) {
		for (AbstractBillingObserver observer : new ArrayList<AbstractBillingObserver>(observers)) {
			observer.onPurchaseStateChanged(transaction.productId, transaction.purchaseState);
		}
	}
}
