/*
 * A screen subclasses this with the four callbacks and registers it with ResponseHandler; the
 * billing side calls only the package-private post methods. Each post method captures its
 * arguments in finals and queues a Runnable on the handler, so the callback runs later on the
 * handler's thread, never on the caller's.
 */
package com.belsarex;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the billing answers for one screen. ResponseHandler hands each answer in, and it is
 * delivered to the callbacks on the screen's handler, so they run on the UI thread.
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	/**
	 * Callbacks run on whatever thread owns the handler's Looper; they reach the UI thread only
	 * when the screen passes a handler made there.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * quantity is the owned count that PurchaseDatabase computed for itemId, not the amount in
	 * this one order.
	 */
	public abstract void onPurchaseStateChange(Constants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Constants.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Constants.ResponseCode responseCode);

	/**
	 * Queued runnables are never removed, so a callback can still arrive after the screen has
	 * unregistered.
	 */
	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Constants.PurchaseState purchaseState, final String itemId, final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Constants.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Constants.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
