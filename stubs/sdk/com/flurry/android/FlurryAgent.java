package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which can't be had here: it accepts every call and
 * reports nothing.
 */
public final class FlurryAgent {

	public static void onEvent(String event, Map<String, String> params) {
	}

	public static void setUserId(String userId) {
	}

	public static void setContinueSessionMillis(long millis) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}
}
