/*
 * Adds nothing to Activity, whereas the add-on's base class manages its map view's lifecycle.
 */
package com.google.android.maps;

import android.app.Activity;

/** Stand-in for the Google Maps add-on's map screen base, which can't be had here. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
