package com.belsarex.utils;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;

/**
 * Make location based update.
 * 
 */
public class CloudLocationListener implements LocationListener {

	LocationManager locationManager;
	String provider;
	Context context = null;
	boolean hasFetched = false;

	/**
	 * One-shot 10 s timer, since the tick interval equals the duration. If no fix has arrived by
	 * then, it retries with a provider of any accuracy.
	 */
	CountDownTimer mGpsSearchCountdown = new CountDownTimer(10000, 10000) { // count
																				// 10secs

		@Override
		public void onFinish() {
			if (!hasFetched) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.NO_REQUIREMENT);
				provider = locationManager.getBestProvider(criteria, true);

				if (provider != null) {
					Location location = locationManager
							.getLastKnownLocation(provider);

					if (location == null) {

						// Restarting the timer repeats the 10 s retry until a location arrives or
						// cancel is called.
						mGpsSearchCountdown.start();

						//Here we station the update every 1 secs and 0 distance
						locationManager.requestLocationUpdates(provider, 1000,
								0, CloudLocationListener.this);

					}

				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	};

	public CloudLocationListener(Context ctx) {
		hasFetched = false;
		this.context = ctx;
		locationManager = (LocationManager) ctx.getSystemService(
				Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
		// Only enabled providers count. A null result means nothing is requested.
		provider = locationManager.getBestProvider(criteria, true);

		if (provider != null) {
			Location location = locationManager.getLastKnownLocation(provider);

			// With a cached location, neither the timer nor updates start, and hasFetched stays
			// false.
			if (location == null) {
				mGpsSearchCountdown.start();

				locationManager.requestLocationUpdates(provider, 1000, 0, this);
			}

		}

	}

	/**
	 * Stops the timer and the location updates; the owner calls this when it is destroyed, since
	 * no fix may ever arrive.
	 */
	public void cancel() {
		locationManager.removeUpdates(this);
		hasFetched = true;
		mGpsSearchCountdown.cancel();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Acts on the first fix only: it stops updates and the timer, and later callbacks are
		// ignored.
		if (!hasFetched) {
			locationManager.removeUpdates(this);
			hasFetched = true;
			mGpsSearchCountdown.cancel();

		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
