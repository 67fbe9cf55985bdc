/*
 * Keeps the signed-in user's state in the same shared preferences file that LoginHandler fills:
 * the verified flag, the token, the cached user JSON, the social-link flags, the first-use flag
 * and the device-token timestamp. Getters read keys with defaults, and setters write and commit at
 * once. Network methods call ApiHandler's relative-path helpers, parse the JSON and change local
 * flags or the cached user only after the server reports success. logout resets these keys to
 * their signed-out values.
 */
package com.belsarex.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsarex.bean.User;

import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;

public class UserHandler {

	/**
	 * In-process copy of the verified flag, set by setVerified and cleared by logout;
	 * isUserVerified accepts either this or the stored value.
	 */
	public static boolean verified = false;

	/**
	 * Rate-limits device-token sends. When the timestamp is 0, as after logout, this stores now
	 * and returns true. Later calls return true only after more than 21,600,000 ms have passed:
	 * with a send at 10:00, a call at 15:59 returns false and one at 16:01 returns true and moves
	 * the timestamp. The timestamp moves whenever true is returned, whether or not the caller then
	 * sends.
	 */
	public static boolean shouldSendDeviceToken(Context ctx) {
		final SharedPreferences settings = ctx.getSharedPreferences(
				"instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();

		long deviceTokenSince = settings.getLong(
				"device_token_sent_since", 0);

		if (deviceTokenSince == 0) {
			editor.putLong("device_token_sent_since",
					(new Date()).getTime());
			editor.commit();
			return true;
		} else {
			long currentDate = (new Date()).getTime();
			long sinceLastSent = currentDate - deviceTokenSince;
			// six hours in milliseconds
			if (sinceLastSent > 21600000L) {
				// resend
				editor.putLong("device_token_sent_since",
						currentDate);
				editor.commit();
				return true;
			}
		}

		return false;
	}

	public static boolean isUserVerified(Context ctx) {
		
		try {
			Thread.sleep(10);
		} catch (Exception e) {
		}
		final SharedPreferences settings = ctx.getSharedPreferences(
				"instakiller", 0);

		// True if either the stored flag or the static field says verified.
		return settings.getBoolean("verified", false)
				|| UserHandler.verified;
	}
	
	public static boolean hasUserSeenFirstUse(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);

		return settings.getBoolean("first_use_seen", false);
		
	}
	
	public static void setHasUserSeenFirstUse(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("first_use_seen", true);
		editor.commit();	
	}
	
	public static void setHasNotUserSeenFirstUse(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("first_use_seen", false);
		editor.commit();		
	}

	public static void setVerified(Context ctx) {
		final SharedPreferences settings = ctx.getSharedPreferences(
				"instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("verified", true);
		editor.commit();

		UserHandler.verified = true;
	}

	public static int getUserId(Context ctx) {
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);		
		// Returns 0 when no id has been stored by parseLogin.
		return settings.getInt("user_id", 0);
	}

	public static boolean resendVerify(Context ctx) {
		try {
			// The phone number comes from nothing passed in here; a response without a numeric
			// "success" gives optInt 0 and so false.
			return new JSONObject(ApiHandler.makeGetRequest("/v0/resend_verify", ctx)).optInt("success") == 1;
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean doVerify(String code, Context ctx) {

		String url = "/v1/verify";
		url += "?verification_code=" + code;

		try {
			String resp = ApiHandler.makePutRequest(url, ctx);
			JSONObject obj = new JSONObject(resp);
			// Both a "success" of 1 and a user whose "verified" is true are required; a successful
			// response with verified false returns false and leaves both flags untouched.
			if (obj.has("user") && obj.has("success")
					&& obj.getInt("success") == 1) {
				JSONObject user = obj.getJSONObject("user");
				if (user.has("verified") && user.getBoolean("verified")) {
					UserHandler.setVerified(ctx);
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	public static void saveUserJson(String userJson, Context ctx) {
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		// Overwrites the whole cached user; getCachedUser rebuilds its User from this string.
		editor.putString("user_json", userJson);
		editor.commit();
		
	}
	
	public static boolean isFacebookLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		// These link flags are also set by parseLogin when a login response carries the matching
		// key.
		return settings.getBoolean("facebook_link", false);
	}
	
	public static void setFacebookLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();		
		editor.putBoolean("facebook_link", true);
		editor.commit();
	}
	
	public static void setFacebookUnLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();		
		editor.putBoolean("facebook_link", false);
		editor.commit();
	}
	
	public static boolean isTwitterLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		return settings.getBoolean("twitter_link", false);
	}
	
	public static void setTwitterLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();		
		editor.putBoolean("twitter_link", true);
		editor.commit();
	}
	
	public static void setTwitterUnLinked(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();		
		editor.putBoolean("twitter_link", false);
		editor.commit();
	}
	
	
	
	
	/*
	 * User related calls:
	 */
	
	public static User getCachedUser(Context ctx)
	{
		// Any failure while reading or parsing the cached JSON drops to the catch and returns
		// null. Fields missing from the JSON stay unset on the returned User.
		User user = null;
		try {
			final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
			JSONObject usr = new JSONObject(settings.getString("user_json", null));
			
			user = new User();
					
			if (usr.has("name"))
				user.setName(usr.getString("name"));
			
			if (usr.has("phone_number"))
				user.setPhoneNumber(usr.getString("phone_number"));
			
			if (usr.has("status"))
				user.setStatus(usr.getString("status"));
			
			if (usr.has("photo_url"))
				user.setImageUrl(usr.getString("photo_url"));
		}
		catch (Exception e) {
			user = null;
		}
		
		return user;		
	}
	
	public static void logout(Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("verified", false);
		editor.putString("token", null);
		editor.putString("user_json", null);
		editor.putBoolean("facebook_link", false);
		editor.putBoolean("twitter_link", false);
		editor.putBoolean("verified", false);
		editor.putBoolean("first_use_seen", false);
		// A timestamp of 0 makes the next shouldSendDeviceToken call return true, so the token is
		// sent again after the next sign-in.
		editor.putLong("device_token_sent_since", 0);
		
		editor.commit();
		// Cleared after the commit so isUserVerified reports false from both sources.
		UserHandler.verified = false;
	}
	
	public static boolean updateUser(String username, String phone, Context ctx)
	{
		try {			
			String url = "/v0/user";
			
			// Only non-null values are added, with "?" before the first and "&" before the second.
			// Name only gives "/v0/user?name=Ann", phone only gives "/v0/user?phone_number=…", and
			// with both null the bare path is posted.
			if (username != null)
				url += "?name=" + URLEncoder.encode(username);
			
			if (phone != null)
			{
				if (url.contains("?"))
					url += "&";
				else
					url += "?";
				
				url += "phone_number=" + URLEncoder.encode(phone);
				
			}
			
			String ret = ApiHandler.makePostRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			
			if (job.has("user"))
				UserHandler.saveUserJson(job.getJSONObject("user").toString(), ctx);
			// Success is judged by a "user" object in the reply, which also refreshes the cached
			// user.
			return job.has("user");
		}
		catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Gives no result and hides every failure; it does not touch the timestamp that
	 * shouldSendDeviceToken keeps.
	 */
	public static void sendDeviceTokenToServer(String regid, String deviceId, Context ctx)
	{
		try {			
			String url = "/v0/user";
			
			url += "?android_device_token=" + deviceId;
			url += "&android_push_token=" + regid;
			
			String ret = ApiHandler.makePostRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			if (job.has("user"))
				UserHandler.saveUserJson(job.getJSONObject("user").toString(), ctx);
		}
		catch (Exception e) {
		}
	}
	
	public static boolean saveFacebookToken(String oauth_token, Context ctx)
	{
		try {			
			String url = "/v0/user";
			url += "?facebook_token=" + URLEncoder.encode(oauth_token);
			String ret = ApiHandler.makePostRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			// The local link flag is set only after a "success" of 1; any failure leaves it
			// unchanged and returns false.
			if (job.has("success") && job.getInt("success") == 1)
			{
				setFacebookLinked(ctx);
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	public static boolean saveTwitterTokenSecret(String key, String secret, Context ctx)
	{
		try {			
			String url = "/v0/user";
			url += "?twitter_key=" + URLEncoder.encode(key);
			url += "&twitter_secret=" + URLEncoder.encode(secret);
			String ret = ApiHandler.makePostRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			// Both values go in one request, and the Twitter flag is set only when the server
			// answers with a "success" of 1.
			if (job.has("success") && job.getInt("success") == 1)
			{
				setTwitterLinked(ctx);
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}
	
	public static void unlinkTwitter(Context ctx)
	{
		try {			
			String url = "/v0/user/unlink_twitter";
			
			String ret = ApiHandler.makePutRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			// The local flag is cleared only on server success, so after a failed request the app
			// still shows Twitter as linked.
			if (job.has("success") && job.getInt("success") == 1)
			{
				setTwitterUnLinked(ctx);
			}
		}
		catch (Exception e) {
		}
	}
	
	public static void unlinkFacebook(Context ctx)
	{
		try {			
			String url = "/v0/user/unlink_facebook";
			
			String ret = ApiHandler.makePutRequest(url, ctx);
			JSONObject job = new JSONObject(ret);
			// As with unlinkTwitter, the Facebook flag stays true unless the server reports
			// success, and the caller is given no result.
			if (job.has("success") && job.getInt("success") == 1)
			{
				setFacebookUnLinked(ctx);
			}
		}
		catch (Exception e) {
		}
	}
}
