package com.belsarex;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * The help screen: the help page shipped in the assets.
 */
public class HelpActivity extends BaseActivity {

	@Override
	String getTag() {
		return "HelpActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.loadUrl("file:///android_asset/help.html");
	}
}
