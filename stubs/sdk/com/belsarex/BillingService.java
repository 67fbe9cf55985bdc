/*
 * Calls ResponseHandler synchronously, before the calling method returns, whereas the real billing
 * service's answers arrive later from the store through a broadcast.
 */
package com.belsarex;

import android.content.Context;

import java.util.UUID;

/**
 * Stand-in for the store's in-app billing service, which can't be had here. It answers through
 * ResponseHandler as the store would: billing is supported and restoring finds nothing, and a
 * purchase request goes unpaid (the user cancels) unless a test's own call to payNextPurchase
 * has said that the next one is paid.
 */
public class BillingService {
	private static boolean sPayNextPurchase;
	private Context mContext;

	/** A purchase request, as the observer is told of it. */
	public class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}
	}

	/** A request to restore the purchases made before, as the observer is told of it. */
	public class RestoreTransactions {
	}

	/** For tests only: the next purchase request is paid. */
	public static synchronized void payNextPurchase() {
		sPayNextPurchase = true;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(itemId, developerPayload);
		boolean paid;
		synchronized (BillingService.class) {
			paid = sPayNextPurchase;
			sPayNextPurchase = false;
		}
		if (!paid) {
			ResponseHandler.responseCodeReceived(mContext, request, Constants.ResponseCode.RESULT_USER_CANCELED);
			return true;
		}
		ResponseHandler.responseCodeReceived(mContext, request, Constants.ResponseCode.RESULT_OK);
		ResponseHandler.purchaseResponse(mContext, Constants.PurchaseState.PURCHASED, itemId,
				UUID.randomUUID().toString(), System.currentTimeMillis(), developerPayload);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(mContext, new RestoreTransactions(), Constants.ResponseCode.RESULT_OK);
		return true;
	}

	/**
	 * Does nothing, since there is no service connection to release.
	 */
	public void unbind() {
	}
}
