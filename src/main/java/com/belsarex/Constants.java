/*
 * Only the values the billing code uses are declared here. Their names are stored and compared as
 * text, since PurchaseDatabase saves PurchaseState.name().
 */
package com.belsarex;

/**
 * App-wide constants: the game list's refresh interval and the billing answers.
 */
public final class Constants {
	/** Games are fetched again at most this often, in milliseconds, unless a refresh is forced. */
	public static final long REFRESH_GAME_INTERVAL = 5 * 60 * 1000;

	/** The state of a purchase that the store reports. */
	public enum PurchaseState {
		PURCHASED
	}

	/** The store's answer to a billing request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
