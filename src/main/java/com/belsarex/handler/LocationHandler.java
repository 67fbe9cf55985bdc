/*
 * Turns coordinates into an address with a reverse-geocoding web service and reports a player's
 * position to the game server. sendLocationToServer first asks getGoogleData for the address, then
 * sends latitude, longitude and the URL-encoded address as query parameters on a PUT through
 * ApiHandler, ignoring the reply and any error.
 */
package com.belsarex.handler;

import android.content.Context;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationHandler {

	public static void sendLocationToServer(int playerId, Double latitude, Double longitude, Context ctx)
	{
		String geocode = LocationHandler.getGoogleData(latitude, longitude, ctx);

		String call = "/v0/player/" + playerId + "/latlong"+"?latitude="+latitude.toString()+"&longitude="+longitude.toString()+"&geocode="+URLEncoder.encode(geocode);
		try {
			ApiHandler.makePutRequest(call,ctx);
		} catch (Exception e) {}
	}
	/**
	 * Returns "" when the request fails, the response cannot be parsed, or there are no results.
	 * Only the first result is used.
	 */
	public static String getGoogleData(Double latitude, Double longitude, Context ctx)
	{
		 String address = "";
		 HttpClient client = new DefaultHttpClient();
		 String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng="+latitude+","+longitude+"&sensor=true";
		 HttpGet getReq = new HttpGet(url);
		
			try {
				HttpResponse response = client.execute(getReq);
				String resp = ApiHandler.convertStreamToString(response.getEntity().getContent());
				JSONObject job = new JSONObject(resp);
				if (job.has("results"))
				{
					JSONArray jar = job.getJSONArray("results");
					if ( jar.length() > 0)
					{
						JSONObject ob = jar.getJSONObject(0);
						String postcode = null;
						//check for postcode here
						
						if (ob.has("address_components"))
						{
							JSONArray comps = ob.getJSONArray("address_components");
							
							for(int i =0; i < comps.length() ; i++)
							{
								JSONObject acomp = comps.getJSONObject(i);
								if (acomp.has("types"))
								{
									JSONArray types = acomp.getJSONArray("types");
									for(int j =0; j< types.length(); j++)
									{
										// If more than one component is tagged postal_code, the
										// last one found wins.
										if (types.getString(j).equals("postal_code"))
										{
											postcode= acomp.getString("long_name");
										}
									}
									
								}
							}
						}
						// address up to the postcode, or the whole address if there is none
						if (ob.has("formatted_address"))
						{
							if (postcode == null)
								address = ob.getString("formatted_address");
							else
							{
								// split treats the postcode as a regular expression and keeps the
								// text before its first match; "1 Main St, Springfield 12345, USA"
								// with postcode 12345 gives "1 Main St, Springfield ". An address
								// that is only the postcode splits into an empty array, so the
								// length check leaves the address empty.
								String[] split = ob.getString("formatted_address").split(postcode);
								if (split.length >0)
									address = split[0];
							}
						}
					}
				}
			}  catch (Exception e) {
			} finally {
				// also closes the response stream when reading or parsing failed
				client.getConnectionManager().shutdown();
			}
				
			return address;
	}

}
