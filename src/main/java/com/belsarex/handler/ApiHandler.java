/*
 * Sends HTTP requests to the game API and returns each response body as a UTF-8 string. Two
 * families share the plumbing. The basic methods take a full URL (or, for the basicApi methods, a
 * path joined to API_BASE_URL) and send no token. The make methods always prefix API_BASE_URL and
 * append the stored OAuth token as a query parameter. Each call builds a fresh DefaultHttpClient
 * with its own timeouts and executes the request blocking on the calling thread, then hands the
 * entity stream to convertStreamToString. The body is returned whatever the HTTP status, and IO
 * and protocol errors propagate to the caller, except in postImage.
 */
package com.belsarex.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ApiHandler {
	
	/**
	 * Paths are appended by plain concatenation, so callers supply the leading slash, as
	 * makeMultiGetRequest does with "/multi".
	 */
	public static final String API_BASE_URL = "https://api.game-service.example";
	/**
	 * Milliseconds allowed to wait for response data (SO_TIMEOUT); the make methods use it unless
	 * a caller passes its own value.
	 */
	public static final int TIMEOUT_SOCKET = 20000;
	/**
	 * Milliseconds allowed to establish the connection; only the make methods and basicPutRequest
	 * apply it.
	 */
	public static final int TIMEOUT_CONNECTION = 6000;
	
	/**
	 * Unlike makePostRequest, this posts to the base URL plus path without an OAuth token. The
	 * basicPostRequest it calls sets only the socket timeout, not the connection one.
	 */
	public static String basicApiPostRequst(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		return basicPostRequest(API_BASE_URL + apiCall, TIMEOUT_SOCKET, appContext);
	}
	
	public static String basicApiPostRequst(String apiCall, int timeout, Context appContext) throws ClientProtocolException, IOException {
		return basicPostRequest(API_BASE_URL + apiCall, timeout, appContext);
	}
	
	
	/**
	 * Goes through basicGetRequest, so the request carries no token, no User-Agent header and no
	 * explicit timeouts.
	 */
	public static String basicApiGetRequst(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		return basicGetRequest(API_BASE_URL + apiCall, appContext);
	}
	
	public static String makeMultiGetRequest(ArrayList<String> calls, Context appContext) throws ClientProtocolException, IOException{
		// Each call is URL-encoded and followed by a comma, so ["/a", "/b?x=1"] becomes
		// "/multi?calls=%2Fa,%2Fb%3Fx%3D1,". The "?" already present makes appendOauthToken add
		// the token with "&".
		String	payload = "/multi?calls=";
        for (String call : calls) {
			payload += URLEncoder.encode(call) + ',';
		}
        // The socket timeout is raised to 30000 ms, above the usual 20000, for the combined call.
        return makeGetRequest(payload, appContext, 30000);
	}
	
	public static void addUserAgentHeader(HttpRequestBase req, Context appContext) {
		try {
			// The version name is looked up from the package manager on every request; if the
			// package cannot be found, the header is simply not set.
			req.setHeader("User-Agent", "Hashable Android App - v " + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			
		}
	}

	/**
	 * apiCall is used here as a complete URL, and the client runs with default parameters.
	 */
	public static String basicGetRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
        HttpGet getReq = new HttpGet(apiCall);
        HttpResponse response = client.execute(getReq);
        return convertStreamToString(response.getEntity().getContent());
		
	}
	
	public static String basicPostRequest(String apiCall, int timeout, Context appContext) throws ClientProtocolException, IOException {
		// Delegates with a null form body, which leaves the POST without an entity.
		return basicPostRequest(apiCall, timeout, null, appContext);
	}
	
	public static String basicPostRequest(String apiCall, int timeout, List<NameValuePair> postData, Context appContext) throws ClientProtocolException, IOException {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);
		HttpClient client = new DefaultHttpClient(httpParameters);
        HttpPost postReq = new HttpPost(apiCall);
        // Form pairs are sent URL-encoded; with null postData the request goes out with no body.
        if (postData != null) {
        	postReq.setEntity(new UrlEncodedFormEntity(postData));
        }
        addUserAgentHeader(postReq, appContext);
        HttpResponse response = client.execute(postReq);
        return convertStreamToString(response.getEntity().getContent());
		
	}
	
	
	public static String makePostRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		return makePostRequest(apiCall, TIMEOUT_SOCKET, appContext);
	}
	
	public static String makePostRequest(String apiCall, int timeout, Context appContext) throws ClientProtocolException, IOException {
		return makePostRequest(apiCall, timeout, null, appContext);
	}
	
	public static String makePostRequest(String apiCall, int timeout, List<NameValuePair> postData, Context appContext) throws ClientProtocolException, IOException {

		String url = API_BASE_URL + apiCall;
		
		// The token is added to the query string before the request object is built, so it travels
		// in the URL, not in a header or the form body.
		url = appendOauthToken(appContext, url);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeout);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpPost postReq = new HttpPost(url);
        if (postData != null) {
        	postReq.setEntity(new UrlEncodedFormEntity(postData));
        }
        addUserAgentHeader(postReq, appContext);
        HttpResponse response = client.execute(postReq);
        return convertStreamToString(response.getEntity().getContent());
	}
	
 
    /*
     * Basic method to send a PUT request to a full URL
     */
	public static String basicPutRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		// No token is appended here, unlike makePutRequest, and no User-Agent is skipped: the
		// header is still added below.
		String url = apiCall;
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpPut putReq = new HttpPut(url);
        addUserAgentHeader(putReq, appContext);
        HttpResponse response = client.execute(putReq);
        return convertStreamToString(response.getEntity().getContent());
		
	}
	
	/*
	 * Sends an authenticated PUT request to the API
	 */
	public static String makePutRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {

		String url = API_BASE_URL + apiCall;
		
		// Same URL, timeout and header steps as makePostRequest, but the PUT carries no body, so
		// any data must already be in the path or query.
		url = appendOauthToken(appContext, url);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpPut putReq = new HttpPut(url);
        addUserAgentHeader(putReq, appContext);
        HttpResponse response = client.execute(putReq);
        return convertStreamToString(response.getEntity().getContent());
	}

	/*
	 * Sends an authenticated DELETE request to the API
	 */
	public static String makeDeleteRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {

		String url = API_BASE_URL + apiCall;
		
		// The delete target and any parameters must be encoded in apiCall itself, since the
		// request has no body.
		url = appendOauthToken(appContext, url);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpDelete deleteReq = new HttpDelete(url);
        addUserAgentHeader(deleteReq, appContext);
        HttpResponse response = client.execute(deleteReq);
        return convertStreamToString(response.getEntity().getContent());
	}
    
	
	/*
	 * Main method to get data from the API
	 */
	public static String makeGetRequest(String apiCall, Context appContext) throws ClientProtocolException, IOException {
		return makeGetRequest(apiCall, appContext, TIMEOUT_SOCKET);
	}
	
	/**
	 * This overload lets callers such as makeMultiGetRequest widen the socket timeout while
	 * keeping the 6000 ms connection limit.
	 */
	public static String makeGetRequest(String apiCall, Context appContext, int socketTimeout) throws ClientProtocolException, IOException {
		
		String url = API_BASE_URL + apiCall;
		url = appendOauthToken(appContext, url);
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, socketTimeout);

        HttpClient client = new DefaultHttpClient(httpParameters);

        HttpGet getReq = new HttpGet(url);
        addUserAgentHeader(getReq, appContext);
        HttpResponse response = client.execute(getReq);
        return convertStreamToString(response.getEntity().getContent());
	}


	private static String appendOauthToken(Context ctx, String url) {
		// The token is read from the "instakiller" preferences opened with mode 0, which is
		// MODE_PRIVATE.
		SharedPreferences prefs = ctx.getSharedPreferences("instakiller", 0); 
        String _key = prefs.getString("token", null);
        // The separator is chosen from the URL itself: "/games" becomes "/games?oauth_token=T",
        // while "/games?x=1" becomes "/games?x=1&oauth_token=T".
        if (url.contains("?")) {
        	url += "&oauth_token=" + _key;
        } else {
        	url += "?oauth_token=" + _key;
        }
        return url;
	}
	
	/**
	 * Reads the whole stream and decodes it once as UTF-8, so a character split across two reads
	 * stays whole. The stream is closed either way; a read error reaches the caller.
	 */
	static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The 512-byte array only bounds each read; the bytes gather in the buffer until read
		// returns -1 at end of stream.
		byte[] data = new byte[512];
		int len;
		try {
			while (-1 != (len = is.read(data))) {
				buffer.write(data, 0, len);
			}
		} finally {
			is.close();
		}
		return buffer.toString("UTF-8");
	}
	
	/** Returns false when the upload failed, e.g. the image file is missing or the network is down. */
	public boolean postImage(String url, List<NameValuePair> nameValuePairs) {
		HttpClient httpClient = new DefaultHttpClient();
        HttpContext localContext = new BasicHttpContext();
        HttpPost httpPost = new HttpPost(url);

        try {
	    MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	     
	    for(int index=0; index < nameValuePairs.size(); index++) {
	        // The match is case-insensitive, so "Image" or "IMAGE" also becomes a file part; the
	        // pair's value is then read as a local file path.
	        if(nameValuePairs.get(index).getName().equalsIgnoreCase("image")) {
	            // If the key equals to "image", we use FileBody to transfer the data
	            entity.addPart(nameValuePairs.get(index).getName(), new FileBody(new File (nameValuePairs.get(index).getValue())));
	        } else {
	            // Normal string data
	            entity.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue()));
	        }
	    }
	 
	    httpPost.setEntity(entity);
	    // The response is neither read nor checked, so true means only that the request completed
	    // without an IOException.
	    httpClient.execute(httpPost, localContext);
	    return true;
	 
	} catch (IOException e) {
	    e.printStackTrace();
	    return false;
	}
	}

}
