package com.google.android.maps;

/** Stand-in for the Google Maps add-on's marker item, which can't be had here. */
public class OverlayItem {
	private final GeoPoint mPoint;

	/**
	 * Title and snippet are dropped, unlike in the add-on's item.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}
}
