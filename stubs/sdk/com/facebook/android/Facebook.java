package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's sign-in, which can't be had here: authorize completes at once
 * with a generated access token for the asked permissions.
 */
public class Facebook {
	private final String mAppId;
	private String mAccessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * Completes at once with a generated token; the SDK would show its sign-in dialog or app
	 * first.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("scope", String.join(",", permissions));
		listener.onComplete(values);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}
}
