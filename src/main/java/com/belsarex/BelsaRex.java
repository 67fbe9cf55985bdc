/*
 * Application subclass whose onCreate only calls the superclass.
 */
package com.belsarex;

import android.app.Application;

public class BelsaRex extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
