/*
 * Wraps the account endpoints for signup, login, resending the verification code and password
 * reset as static calls. Each one builds a request, sends it through ApiHandler and checks the
 * JSON "success" field for 1. Any exception is swallowed, so callers see either a result or null.
 * Login and SendVerifyCode pass a successful response to parseLogin, which copies the token and
 * user fields into the shared preferences file that UserHandler reads.
 */
package com.belsarex.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class LoginHandler {
	public static String Signup(Context ctx, String country_code, String phone, String name, String pass, String base64EncodedImage) {
				
		String apiCall = "https://api-host.example/v0/signup";
		String country = country_code.replace("+", "");
		boolean nonZero = false;
		StringBuilder countryCode = new StringBuilder();
		// strip leading zeros from the country code
		for (char c : country.toCharArray()) {
			// Once the first non-zero digit is seen nonZero stays true, so later zeros are kept:
			// "+0440" becomes "0440" then "440", and "+00" leaves an empty string.
			if (c != '0' || nonZero) {
				nonZero = true;
				countryCode.append(c);
			}
		}
		
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("phone", phone));
		postData.add(new BasicNameValuePair("country_code", countryCode.toString()));
		postData.add(new BasicNameValuePair("password", pass));
		postData.add(new BasicNameValuePair("name", name));
		postData.add(new BasicNameValuePair("platform", "android"));
		postData.add(new BasicNameValuePair("photo", base64EncodedImage));
		
		try {
			// On success Signup returns the raw body without calling parseLogin, so nothing is
			// stored locally and the caller must handle that JSON.
			String retJson = ApiHandler.basicPostRequest(apiCall, 6000, postData, ctx);
			JSONObject retObj = new JSONObject(retJson);
			if (!retObj.has("success"))
				return null;
			
			// getInt throws if "success" is not numeric; the catch below turns that, like any
			// network or parse failure, into null.
			Integer succeeded = retObj.getInt("success");
			
			if (succeeded == 1) {
				return retJson;
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 
	 * @return 1 on success, otherwise null
	 */
	public static Integer Login(Context ctx, String phone, String pass) {
		String apiCall = "https://api-host.example/v0/login";
		apiCall += "?phone=" + phone; 
		apiCall += "&password=" + URLEncoder.encode(pass);
		
		try {
			
			String retJson = ApiHandler.basicGetRequest(apiCall, ctx);
			JSONObject retObj = new JSONObject(retJson);
			if (!retObj.has("success"))
				return null;
			
			Integer succeeded = retObj.getInt("success");
			
			if (succeeded == 1) {
				// Local state is written before 1 is returned, so callers can read the token and
				// user fields at once.
				parseLogin(retObj, ctx);
				return 1;
			}
						
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 
	 * @return "success" on success, otherwise null
	 */
	public static String SendVerifyCode(Context ctx, String phone) {
		String apiCall = "https://api-host.example/v0/resend_verify";
		apiCall += "?phone_number=" + phone;
		
		try {
			
			String retJson = ApiHandler.basicGetRequest(apiCall, ctx);
			JSONObject retObj = new JSONObject(retJson);
			if (!retObj.has("success"))
				return null;
			
			Integer succeeded = retObj.getInt("success");
			
			if (succeeded == 1) {
				LoginHandler.parseLogin(retObj, ctx);
				return "success";
			}
						
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * 
	 * @return "success" on success, otherwise null
	 */
	public static String ResetPassword(Context ctx, String phone, String code, String pass) {
		String apiCall = "https://api-host.example/v0/verify";
		apiCall += "?verification_code=" + code;
		apiCall += "&phone_number=" + phone;
		apiCall += "&password=" + URLEncoder.encode(pass);
		
		try {
			
			String retJson = ApiHandler.basicPutRequest(apiCall, ctx);
			// optInt yields 0 when "success" is missing or not a number, so those cases return
			// null without an exception.
			if (new JSONObject(retJson).optInt("success") == 1)
				return "success";
		} catch (Exception e) {
		}
		return null;
		
	}
	
	/**
	 * Nothing is stored unless the response has a "user" object, so an "oauth_key" on its own is
	 * ignored. The link flags become true whenever their keys exist, whatever their values, and
	 * are never cleared here.
	 */
	public static void parseLogin(JSONObject obj, Context ctx)
	{
		final SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		final SharedPreferences.Editor editor = settings.edit();
		try {
			if (obj.has("user")) {
				if (obj.has("oauth_key")) {
					editor.putString("token", obj.getString("oauth_key"));					
				}
				JSONObject usr = obj.getJSONObject("user");
				
				if (usr.has("name"))
					editor.putString("user_name", usr.getString("name"));
				
				if (usr.has("phone_number"))
					editor.putString("user_phone", usr.getString("phone_number"));
				
				if (usr.has("photo_url"))
					editor.putString("user_photo", usr.getString("photo_url"));
				
				if (usr.has("id"))
					editor.putInt("user_id", usr.getInt("id"));
				
				if (usr.has("verified"))
					editor.putBoolean("verified", usr.getBoolean("verified"));
				
				if (usr.has("facebook"))
					editor.putBoolean("facebook_link", true);
				
				if (usr.has("twitter"))
					editor.putBoolean("twitter_link", true);
				
				UserHandler.saveUserJson(usr.toString(), ctx);
				
			}
			// Every value is read before this commit, so a JSON error partway through discards all
			// pending edits.
			editor.commit();
		} catch (Exception e) {
		}
	}
}
