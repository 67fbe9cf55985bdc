/*
 * Shows one place on a map. Each resume reads latitude, longitude, name and address from the
 * intent extras. It places a single marker in a CloudItemizedOverlay, then animates to that point
 * at zoom 18. Without extras the map shows no marker.
 */
package com.belsarex;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MapViewingActivity extends MapActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * Grab the map view and its overlays
		 */
		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		List<Overlay> mapOverlays = mapView.getOverlays();
		
		
		Drawable drawable = this.getResources().getDrawable(R.drawable.location_tag_orange);
        CloudItemizedOverlay itemizedoverlay = new CloudItemizedOverlay(drawable);
		/**
		 * Take in extras to grab the location and plot it out
		 */
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			// Any failure while reading extras or plotting is ignored, so the map simply appears
			// without being centred.
			try{
			// GeoPoint takes integer microdegrees: a latitude of 51.5074 becomes 51507400, and the
			// cast drops any fraction left after multiplying.
			int _lat = (int) (extras.getDouble("latitude")*1E6);
			int _long = (int) (extras.getDouble("longitude")*1E6);
			String name = extras.getString("name");
			String addy =extras.getString("address");
			GeoPoint point = new GeoPoint(_lat, _long);
			OverlayItem overlayitem = new OverlayItem(point, name, addy);
			itemizedoverlay.addOverlay(overlayitem);
			// Each resume plots the marker anew, so the one from an earlier resume goes first.
			mapOverlays.clear();
			mapOverlays.add(itemizedoverlay);
			MapController mc = mapView.getController();
			mc.animateTo(point);
			mc.setZoom(18);}
			catch (Exception ex){
				
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, so false is reported to MapActivity.
		return false;
	}

}
