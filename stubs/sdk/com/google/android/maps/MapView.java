package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps add-on's map view, which can't be had here: inflatable from
 * layouts, it draws no map but keeps its overlays, centre and zoom so that a run can read them.
 */
public class MapView extends View {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	/**
	 * Needs no API key attribute, which the add-on's view requires.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignored here; the add-on would show zoom buttons.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}
}
