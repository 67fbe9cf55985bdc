/*
 * At most one observer is kept, in a static field. register replaces it, and unregister clears it
 * only when given that same object, so a late unregister from an old screen cannot drop a newer
 * screen. Every read of the field happens under the class lock, which is the lock the static
 * synchronized methods hold.
 */
package com.belsarex;

import android.content.Context;

/**
 * Hands the billing service's answers to the registered observer. Purchase states are first
 * recorded in the local PurchaseDatabase, whether or not a screen is listening.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * With no observer registered the answer is dropped; nothing is kept for a screen that
	 * registers later.
	 */
	public static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	public static void purchaseResponse(Context context, Constants.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
		// The database work runs outside the class lock, so a slow write does not block register
		// or other answers; the database is opened and closed on every call.
		PurchaseDatabase db = new PurchaseDatabase(context);
		int quantity;
		try {
			quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		} finally {
			db.close();
		}
		// The lock covers only reading the field and posting, which matches the guard the
		// synchronized methods give sPurchaseObserver.
		synchronized (ResponseHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
			}
		}
	}

	/**
	 * The two overloads are chosen at compile time by the type of the request, and neither uses
	 * its context.
	 */
	public static synchronized void responseCodeReceived(Context context, BillingService.RequestPurchase request, Constants.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	public static synchronized void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Constants.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
