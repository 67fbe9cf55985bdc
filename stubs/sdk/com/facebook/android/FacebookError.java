/*
 * Carries only a message, without the error type and code the SDK's FacebookError offers.
 */
package com.facebook.android;

/** Stand-in for the Facebook SDK's error, which can't be had here. */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
