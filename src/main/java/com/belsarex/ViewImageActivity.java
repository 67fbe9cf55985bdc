/*
 * Shows the details of one kill: a large image whose URL arrives as the "url" intent extra, the
 * dead person's photo, a line with their name and kill time, a static map of the kill position and
 * the geocoded place text. The kill row comes from the local game database, keyed by GameHandler's
 * current kill-to-share id, and is read once during onCreate. A button forwards the large image's
 * URL to ShareKillActivity. The ad banner is hidden when the "no_ads" item has been purchased.
 */
package com.belsarex;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsarex.handler.GameHandler;
import com.belsarex.utils.DateUtil;
import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.GameDatabase;
import com.belsarex.utils.PurchaseHandler;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

public class ViewImageActivity extends BaseActivity {
	
	private DrawableManager mDrawableManager = new DrawableManager();
	private ImageView image;
	private Button shareKillButton;
	
	@Override
	String getTag() {
		// The returned string is sent as the "activity" parameter of the analytics event logged
		// when the share button is tapped.
		return "share_kill";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_image_activity);

		// Call this after calling setContentView()
		mActivityHelper.onPostCreate(savedInstanceState);
		mActivityHelper.setTitle("Kill Details");
		
		image = (ImageView) findViewById(R.id.large_image_view);
		shareKillButton = (Button) findViewById(R.id.share_kill);
		
		shareKillButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent launchNewIntent = new Intent(ViewImageActivity.this, ShareKillActivity.class);
				// The URL is read back from the view's tag, which is set further down from the
				// "url" extra; without that extra the tag stays unset and the extra passed on is
				// null.
				launchNewIntent.putExtra("url", (String)image.getTag());
				startActivity(launchNewIntent);
				mFlurry.saveFlurryEvent("go_to_share_kill", "activity", getTag());
			}
		});

		
		Bundle extras = getIntent().getExtras();
	    // Both checks are needed: getExtras returns null when the intent carries no extras, and
	    // getString returns null when the key is absent.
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
			// An ad is requested only in this branch; with the purchase the banner is hidden and
			// never loaded.
			AdRequest adRequest = new AdRequest();
			av.loadAd(adRequest);
		}
	    
	    GameDatabase cGameDb = new GameDatabase(this);
	    cGameDb.open();
	    // The id comes from GameHandler's shared state, so it must be set before this screen
	    // opens; it is independent of the "url" extra.
	    Cursor kill = cGameDb.getKill(GameHandler.getCurrentKillToShareId());
	    
	    // Only the first row is used; if the query returns none, the photo, text, map and location
	    // views keep their layout defaults.
	    if (kill.moveToFirst()){
	    	String deadGuyName = kill.getString(kill.getColumnIndex("dead_guy_name"));
	    	// The stored value is taken as milliseconds since the epoch, which is what Date(long)
	    	// expects.
	    	long killDate = kill.getLong(kill.getColumnIndex("kill_create_date"));
	    	Date killCreated = new Date(killDate);
	    	String deadGuyPhoto = kill.getString(kill.getColumnIndex("dead_guy_photo"));
	    	Double latitude = kill.getDouble(kill.getColumnIndex("kill_lat"));
	    	Double longitude = kill.getDouble(kill.getColumnIndex("kill_long"));
	    	String geocode = kill.getString(kill.getColumnIndex("kill_geocode"));
	    	
			ImageView deadGuyPhotoView = (ImageView) findViewById(R.id.small_person_image_view);
			deadGuyPhotoView.setTag(deadGuyPhoto);
			mDrawableManager.queueDrawableFetch(deadGuyPhoto, deadGuyPhotoView,this);
			
			TextView killPersonTextView = (TextView) findViewById(R.id.kill_person_text);
			killPersonTextView.setText(deadGuyName + " was taken out "+DateUtil.formatDateForStream(killCreated, true));
	    	
	    	//kill location map
		    String url = "http://maps.google.com/maps/api/staticmap?center="+latitude+","+longitude+"&zoom=15&size=450x450&maptype=roadmap&markers=color:red%7Clabel:S%7C"+latitude+","+longitude+"&sensor=true";
		    // The map URL embeds the coordinates twice, once as the centre and once as the marker.
		    // For latitude 51.5 and longitude -0.12 both read "51.5,-0.12", because the boxed
		    // Doubles print in their default form, at zoom 15 and 450x450 pixels.
		    ImageView mapView = (ImageView) findViewById(R.id.google_map_image);
		    mapView.setTag(url);
			mDrawableManager.queueDrawableFetch(url, mapView,this);
			
			//my kill location
			TextView killLocationTextView = (TextView) findViewById(R.id.kill_location_text);
			killLocationTextView.setText(geocode);
	    }
	    // The views already hold copies of the values, so the cursor and database can be closed
	    // here at the end of onCreate.
	    if (kill != null) kill.close();
	    cGameDb.close();
	}
}
