/*
 * Wraps Flurry analytics: startSession tags the session with a stored user id and starts it,
 * saveFlurryEvent logs a named event with key/value parameters, and endSession closes it.
 * Exceptions from starting and logging are swallowed.
 */
package com.belsarex.utils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class FlurryHelper {

	protected FlurryHelper() {

	}

	public static FlurryHelper createInstance() {
		return new FlurryHelper();
	}

	public void saveFlurryEvent(final String event, final String... params) {

		try{
			int numParams;
			HashMap<String, String> eventParams = new HashMap<String, String>();
			
			// At most 20 params, that is 10 key/value pairs, are read; the rest are dropped.
			if (params.length > 20) {
				numParams = 20;
			}
			else {
				numParams = params.length;
			}
			
			
			// Params alternate key then value; i + 1 < numParams drops a trailing lone key, so 5
			// params give 2 pairs, and a pair with a null side is skipped.
			for (int i = 0; i + 1 < numParams; i = i + 2) {
				
				if (params[i] != null && params[i+1] != null) {
					eventParams.put(params[i], params[i+1]);
				}
			}
			
			FlurryAgent.onEvent(event, eventParams);
		}
		catch (Exception e) {
		}
	}
	
	
	public void startSession(Context context) {
		
		try {
		Integer userId = context.getSharedPreferences(
				"instakiller", 0).getInt("user_id", 0);
				
		// An id of 0, the default when none is stored, is not sent.
		if ((userId != null) && (userId.intValue() > 0)) {
			FlurryAgent.setUserId(userId.toString());
			
		}
		
		// configure Flurry
		FlurryAgent.setContinueSessionMillis(60000);

		// start Flurry
		FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
		}
		catch (Exception e) {
			
		}
	}
	
	
	public void endSession(Context context) {
		// stop Flurry
		FlurryAgent.onEndSession(context);
	}
	
	public void incrementPageView(){
		FlurryAgent.onPageView();
	}
	

	
}
