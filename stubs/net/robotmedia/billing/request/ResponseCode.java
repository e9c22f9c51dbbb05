/*
 * Stand-in for the billing library's response codes (see BillingController).
 */
package net.robotmedia.billing.request;

public enum ResponseCode {
	/**
	 * The library defines further codes, RESULT_OK among them; only this one exists here.
	 */
	RESULT_SERVICE_UNAVAILABLE
}
