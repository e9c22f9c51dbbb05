/*
 * Stand-in for the billing library's transaction record (see BillingController).
 */
package net.robotmedia.billing.model;

public class Transaction {

	public enum PurchaseState {
		/**
		 * The library's enum also has CANCELLED and REFUNDED; only PURCHASED exists here.
		 */
		PURCHASED
	}

	public String productId;
	public PurchaseState purchaseState;

	public Transaction(String productId, PurchaseState purchaseState) {
		this.productId = productId;
		this.purchaseState = purchaseState;
	}
}
