/*
 * Serves both fixed pages such as HelpActivity and pages that a caller opens for a result. The
 * client below sees every navigation the page attempts.
 */
package com.belsarex;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page in the "url" extra. When the page goes on to the Twitter callback URL, that URL
 * is handed back as the "url" extra with RESULT_OK and the screen closes.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	String getTag() {
		return "WebViewActivity";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_activity);

		WebView webview = (WebView) findViewById(R.id.webview);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the callback url itself. Any other
				// url returns false, so the WebView loads it as usual.
				if (url.startsWith("cloudassassins://twitt")) {
					Intent result = new Intent();
					result.putExtra("url", url);
					setResult(RESULT_OK, result);
					finish();
					return true;
				}
				return false;
			}
		});
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
