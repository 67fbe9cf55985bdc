package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for AdMob's banner view, which can't be had here: inflatable from layouts, it shows a
 * plain "Ad" banner once an ad is loaded.
 */
public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The request is ignored and no ad is fetched.
	 */
	public void loadAd(AdRequest request) {
		setText("Ad");
	}
}
