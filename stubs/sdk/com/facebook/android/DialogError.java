/*
 * Takes only a message, whereas the Facebook SDK's DialogError also takes an error code and the
 * failing URL.
 */
package com.facebook.android;

/** Stand-in for the Facebook SDK's dialog error, which can't be had here. */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
