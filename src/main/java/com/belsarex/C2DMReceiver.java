/*
 * Each intent is handled by its action, and any other action is ignored. A registration id is
 * saved to the preferences before the upload starts, so the key stays stored even if sending it
 * fails. The upload runs on its own thread because onReceive runs on the main thread.
 */
package com.belsarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.belsarex.handler.UserHandler;
import com.belsarex.utils.NotificationsHandler;

import java.util.HashMap;

/**
 * Receives C2DM's answers. A registration answer stores its id as c2dm_reg_key and sends it to
 * the server with this device's id; a game message shows a notification that opens the game
 * list and has it fetch the games again.
 */
public class C2DMReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is used because the thread started below outlives this call to
		// onReceive.
		final Context ctx = context.getApplicationContext();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			final String regId = intent.getStringExtra("registration_id");
			// A registration answer without an id leaves the stored key as it was and sends
			// nothing to the server.
			if (regId == null) {
				return;
			}
			SharedPreferences.Editor editor = ctx.getSharedPreferences("instakiller", 0).edit();
			editor.putString("c2dm_reg_key", regId);
			editor.commit();
			final String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			new Thread(new Runnable() {
				public void run() {
					UserHandler.sendDeviceTokenToServer(regId, deviceId, ctx);
				}
			}).start();
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			String message = intent.getStringExtra("message");
			// A push without message text shows no notification at all.
			if (message == null) {
				return;
			}
			// The map becomes extras for the GameListActivity that the notification opens;
			// extra_action set to refresh_cache is the value that asks that screen to fetch again.
			HashMap<String, String> extras = new HashMap<String, String>();
			extras.put("extra_action", "refresh_cache");
			NotificationsHandler.DisplayNotificationMessage(ctx.getString(R.string.app_name), message, false, ctx,
					GameListActivity.class, 1, extras);
		}
	}
}
