package com.google.android.maps;

/** Stand-in for the Google Maps add-on's controller, which can't be had here: it moves its view. */
public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mMapView.mCenter = point;
	}

	/**
	 * Stores any level unclamped, whereas the add-on clamps the level to 1 through 21.
	 */
	public int setZoom(int zoomLevel) {
		mMapView.mZoom = zoomLevel;
		return zoomLevel;
	}
}
