/*
 * queueDrawableFetch hands the work to a single worker thread. The worker checks the cache,
 * downloads on a miss and posts the result to the main looper. The cache only grows and lasts as
 * long as this object.
 */
package com.belsarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fetches images by url off the UI thread, one at a time, and keeps them by url. An image is set
 * on its view only while the view's tag still holds that url, so a recycled row never shows
 * another row's picture.
 */
public class DrawableManager {
	private final Map<String, Drawable> drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
	/**
	 * One core thread, one maximum thread and an unbounded queue, so fetches run strictly in the
	 * order they were submitted. With allowCoreThreadTimeOut set, the idle thread ends after 5
	 * seconds.
	 */
	private final ThreadPoolExecutor photoQueue = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private final Handler handler = new Handler(Looper.getMainLooper());

	public DrawableManager() {
		photoQueue.allowCoreThreadTimeOut(true);
	}

	public void queueDrawableFetch(final String urlString, final ImageView imageView, Context ctx) {
		// A null or empty url returns at once and leaves the view showing what it already had.
		if (urlString == null || urlString.length() == 0) {
			return;
		}
		photoQueue.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				if (drawable == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The tag is compared on the main thread at the moment of setting, so the
						// caller sets the view's tag to the url; a view that was reused for
						// another url in the meantime keeps its new image.
						if (urlString.equals(imageView.getTag())) {
							imageView.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	/** Drops the fetches that have not started yet. */
	public void emptyPhotoQueue() {
		// A fetch that is already running still finishes and may still set its image.
		photoQueue.getQueue().clear();
	}

	private Drawable fetchDrawable(String urlString) {
		// Two requests for the same uncached url both download, because the lookup and the put are
		// separate steps.
		Drawable drawable = drawableMap.get(urlString);
		if (drawable != null) {
			return drawable;
		}
		try {
			InputStream is = new URL(urlString).openStream();
			try {
				drawable = Drawable.createFromStream(is, "src");
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Any failure, whether network or decoding, returns null and caches nothing, so a
			// later request tries the download again.
			return null;
		}
		if (drawable != null) {
			drawableMap.put(urlString, drawable);
		}
		return drawable;
	}
}
