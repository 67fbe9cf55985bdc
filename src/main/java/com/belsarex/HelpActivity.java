/*
 * A WebViewActivity whose page is fixed rather than chosen by the caller.
 */
package com.belsarex;

import android.os.Bundle;

/**
 * The help screen: the web view screen showing the help page shipped in the assets.
 */
public class HelpActivity extends WebViewActivity {

	@Override
	String getTag() {
		return "HelpActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This is set before super.onCreate because that call loads the url extra; any url the
		// caller passed is replaced.
		getIntent().putExtra("url", "file:///android_asset/help.html");
		super.onCreate(savedInstanceState);
	}
}
