/*
 * Shows a single large image whose URL arrives as the "url" intent extra, under the title "Your
 * Target". An ad banner is shown below it unless the "no_ads" item has been purchased. Everything
 * happens once in onCreate, after the layout is set and the helper's post-create step has run.
 */
package com.belsarex;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.PurchaseHandler;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class ViewImageSimpleActivity extends BaseActivity {
	
	private DrawableManager mDrawableManager = new DrawableManager();
	private ImageView image;
	private Button shareKillButton;
	
	@Override
	String getTag() {
		return "view_image_simple";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_image_simple_activity);

		// Call this after calling setContentView()
		mActivityHelper.onPostCreate(savedInstanceState);
		mActivityHelper.setTitle("Your Target");
		
		image = (ImageView) findViewById(R.id.large_image_view);
		
		Bundle extras = getIntent().getExtras();
	    // Nothing is fetched when the intent has no extras or no "url" key; the image then keeps
	    // its layout default.
	    if (extras != null && extras.getString("url") != null) {
	        mDrawableManager.emptyPhotoQueue();
	        image.setTag(extras.getString("url"));
	    	mDrawableManager.queueDrawableFetch(extras.getString("url"), image,this);
	    }
	    
	    if (PurchaseHandler.getItemPurchased("no_ads", this)) {//hide ads if purchase is made
	    	AdView av = (AdView) findViewById(R.id.adView);
	    	av.setVisibility(View.GONE);
			
		} else {
			AdView av = (AdView) findViewById(R.id.adView);
			av.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest();
			av.loadAd(adRequest);
		}
	    
	}
}
