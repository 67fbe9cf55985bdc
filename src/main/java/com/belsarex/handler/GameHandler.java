/*
 * Wraps the game server's REST calls for creating, joining, declining, starting, disbanding and
 * leaving games, adding players, reporting and sharing kills, and refreshing the game list. Most
 * calls send a request through ApiHandler, read the JSON reply, turn its game object into a Game
 * with parseGame (which builds Players with parsePlayer and Kills with parseKill), and store that
 * Game through a GameDatabase the method opens and closes itself. refreshGames is throttled by a
 * timestamp in the instakiller preferences that clearRefresh resets to zero. Four static fields
 * hold process-wide values for the current kill to share, game, kill photo and kill-text flag,
 * read and written only through the accessors at the end.
 */
package com.belsarex.handler;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsarex.Constants;
import com.belsarex.bean.Game;
import com.belsarex.bean.Kill;
import com.belsarex.bean.KillPart;
import com.belsarex.bean.Player;
import com.belsarex.bean.User;
import com.belsarex.utils.GameDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameHandler {
	/**
	 * These start at 0, "" and false and are changed only through the setters below; nothing here
	 * stores them, so they start over whenever the class is loaded again.
	 */
	private static Integer currentKillToShareId =0;
	private static Integer currentGameId =0;
	private static String currentKillPhotoUrl ="";
	private static Boolean showKillText =false;
	public static Game getGameById(int gameid,Context ctx)
	{
		return null;
	}

	/**
	 * A stored zero is what shouldRefreshGame treats as never refreshed, so the next refreshGames
	 * call fetches from the server regardless of the interval.
	 */
	public static void clearRefresh(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		SharedPreferences.Editor e = settings.edit();
		e.putLong("last_update", 0);
		e.commit();
	}
	/**
	 * Reads the old timestamp, then writes now as last_update on every call before deciding.
	 * Example: with last_update 1000 and now equal to 1001 plus REFRESH_GAME_INTERVAL, the
	 * subtraction leaves 1001, which is greater than 1000, so it returns true.
	 */
	private static boolean shouldRefreshGame(Context ctx)
	{
		SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
		long lastUpdate = settings.getLong("last_update", 0);
		SharedPreferences.Editor e = settings.edit();
		e.putLong("last_update", (new Date()).getTime());
		e.commit();
		
		// never refreshed before, refresh right away
		if (lastUpdate == 0)
			return true;
		
		/*
		 * only update the game if the diff of now (milli) and lastUpdate (milli) is
		 * > intervals
		 */
		return ((new Date()).getTime()-Constants.REFRESH_GAME_INTERVAL > lastUpdate);
	}
	/**
	 * Does nothing unless the throttle allows it; the timestamp has already moved on by then, so a
	 * failed fetch is not retried until the interval passes again. Games parseGame returns null
	 * for, those the current user declined, are dropped before the rest go to saveGames in one
	 * call.
	 */
	public static void refreshGames(int uid,Context ctx)
	{
		if (shouldRefreshGame(ctx))
		{
			String apiCall = "/v1/games";
			JSONArray games;
			// The declined check uses the stored user id, while saving uses the uid argument.
			int myUserId = UserHandler.getUserId(ctx);
			GameDatabase gDb = new GameDatabase(ctx);
		
			try {
				// this will terminate if there is a network problem
				String ret = ApiHandler.makeGetRequest(apiCall, ctx);
				// A network error, a non-array reply or a wrongly typed field in any game throws
				// here or in parseGame, skipping the save for every game; the catch swallows it.
				games = new JSONArray(ret);
				ArrayList<Game> retGames = new ArrayList<Game>();
				for(int i = 0; i < games.length(); i++)
				{
					JSONObject g = games.getJSONObject(i);
					Game game = parseGame(g, myUserId);
					if (game != null)
						retGames.add(game);
				}
				/*
				 * now do DB stuff - remember to close DB
				 */
				gDb.open();
				gDb.saveGames(retGames,uid);
			} catch (Exception e) {
				
			}  finally {
				if (gDb!=null)
				{
					gDb.close();
					gDb= null;
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Returns the server's updated game, or null if the request, the JSON or the game parse fails,
	 * or if parseGame drops the game as declined. A failure to save it locally is ignored and the
	 * game is still returned.
	 */
	public static Game addPlayer(Integer gameId, String name, String phone,String hasCode, Context ctx)  {
		GameDatabase gDb =null;
		Game g =null;
		
		try {
			gDb = new GameDatabase(ctx);
			String apiCall = "/v0/game/" + gameId + "/players";
			// Name, number and country-code flag are URL-encoded because they go into the PUT
			// query string rather than a body.
			name = URLEncoder.encode(name);
			phone = URLEncoder.encode(phone);
			apiCall += "?name="+name+"&"+"number="+phone;
			apiCall += "&has_country_code="+URLEncoder.encode(hasCode);

			String ret = ApiHandler.makePutRequest(apiCall,ctx);
			JSONObject jret = new JSONObject(ret);
			int myUserId = UserHandler.getUserId(ctx);
			g = parseGame(jret.getJSONObject("game"), myUserId);
			
			// put it in db
			try {
				gDb.open();
				gDb.saveGame(g,myUserId);
			} catch (Exception e)
			{
				
			} finally {
				if (gDb != null){
					gDb.close();
					gDb = null;
				}
			}
		} catch (Exception e) {
			g = null;
		}
		
		return g;
	}
	
	
	
	/**
	 * Returns true only when the reply has success equal to 1. Parsing and saving the game
	 * afterwards is best effort in its own try, so errors there never change the result.
	 */
	public static boolean startGame(Integer gameId, Context ctx)
	{
		String apiCall = "/v0/game/" + gameId;
		JSONObject jret;
		
		try
		{
			String ret = ApiHandler.makePutRequest(apiCall,ctx);			
			jret = new JSONObject(ret);
			if (!jret.has("success"))
			{
				return false;
			}
			if (jret.getInt("success") !=1)
			{
				return false;
			}
		} catch (Exception e){

			
			return false;
		}
		
		try{
			/*
			 * update the last_updated field in DB so cache doesnt take over
			 * update notification list
			 * 
			 */
			int uid = ctx.getSharedPreferences("instakiller", 0).getInt("user_id", 0);
			// uid comes straight from the user_id preference, 0 when unset, and is used both for
			// the declined check and as the save key.
			Game g = parseGame(jret.getJSONObject("game"), uid);
			/*
			 * put it in db
			 */
			GameDatabase gdb = new GameDatabase(ctx);
			gdb.open();
			try {
				gdb.saveGame(g, uid);
			} catch (Exception e){} finally {
				gdb.close();
			}
		} catch (Exception e) {}
		return true;
	}
	
	
	
	
	/**
	 * Marks the game disbanded locally only when the server answers success 1; the caller gets no
	 * result and every error is swallowed.
	 */
	public static void disbandGame(Integer gameId, Context ctx)
	{
			String apiCall = "/v0/game/" + gameId;
			JSONObject jret;
			GameDatabase gdb;
			try{
			String ret = ApiHandler.makeDeleteRequest(apiCall,ctx);
			
			jret = new JSONObject(ret);
			if (jret.has("success"))
				if (jret.getInt("success") ==1)
				{
					gdb = new GameDatabase(ctx);
					gdb.open();
					try {
						gdb.setDisbandGame(gameId);
					} catch (Exception e) {}
					finally {
						gdb.close();
					}

				} 
			} catch(Exception e)
			{
			}
	}
	/**
	 * Returns true as soon as the server reports success 1, even if updating the local player
	 * record fails; any other reply or error gives false.
	 */
	public static boolean leaveGame(Integer playerId, Context ctx) {
			String apiCall = "/v0/player/" + playerId;
			JSONObject jret;
			GameDatabase gdb;
			try{
			String ret = ApiHandler.makeDeleteRequest(apiCall,ctx);
			
			jret = new JSONObject(ret);
			if (jret.has("success"))
				{
					if (jret.getInt("success") ==1)
					{
						gdb = new GameDatabase(ctx);
						try {
							gdb.open();
							gdb.setQuitGame(playerId);
						} catch (Exception e) {
						} finally {
							if (gdb != null)
								gdb.close();
						}
						return true;
					}
				}
			} catch(Exception e) {}
			return false;
	}
	
	/**
	 * Copies only the fields present in the JSON, reading dates as epoch milliseconds. A wrongly
	 * typed field throws JSONException to the caller. Returns null when the player entry for
	 * myUserId has status declined in any letter case, which is how every caller drops declined
	 * games.
	 */
	private static Game parseGame(JSONObject g, Integer myUserId) throws JSONException {
		/*
		 * parse JSONObject to game object for player to player interaction
		 */
		boolean addGame = true;
		
	Game G = new Game();
	if (g.has("name"))
		G.setName(g.getString("name"));
	if (g.has("id"))
		G.setGameId(g.getInt("id"));
	if (g.has("status"))
		G.setStatus(g.getString("status"));
	if (g.has("last_updated"))
		G.setUpdated(new Date(g.getLong("last_updated")));
	if (g.has("create_date"))
		G.setCreateDate(new Date(g.getLong("create_date")));	
	if (g.has("players"))
	{
		JSONArray p = g.getJSONArray("players");
		ArrayList<Player> Plist = new ArrayList<Player>();
		for(int j = 0; j < p.length(); j++)
		{
			JSONObject pl = p.getJSONObject(j);
			
			Player P = parsePlayer(pl);
			
				
			/*
			 * keep the current target on the Player object
			 */
			if (pl.has("currentTarget"))
			{
				
				if (pl.getString("currentTarget") != null)
				{
					try {
						// A currentTarget that is not an object, such as a JSON null, throws here
						// and is only printed, leaving the player without a target while parsing
						// continues.
						P.setTarget_player(parsePlayer(pl.getJSONObject("currentTarget")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			
			}
			Plist.add(P);
			
			/*
			 * skip games the current user has declined
			 */
			if (P.getUser() != null){
				if (P.getUser().getUserId() != null)
				{
					// Both sides are Integer objects, so they are compared by int value; == would
					// compare references and could miss equal ids.
					if (P.getUser().getUserId().intValue() == myUserId.intValue())
					{
						if (P.getStatus() != null)
						{
							if (P.getStatus().toLowerCase().equals("declined") )
							{
								// The break stops reading further players, but the result is
								// discarded anyway because the method returns null.
								addGame = false;
								break;
							}
						}
					}
				}
			}
			
		}
		G.setPlayers(Plist);
	}
	
	if (g.has("kills"))
	{
		JSONArray k = g.getJSONArray("kills");
		ArrayList<Kill> Klist = new ArrayList<Kill>();
		for(int j = 0; j < k.length(); j++)
		{
			JSONObject kl = k.getJSONObject(j);
			// parseKill never throws, so a malformed kill still adds a partly filled Kill rather
			// than failing the game.
			Kill K = parseKill(kl);
			Klist.add(K);
		}
		G.setKills(Klist);
	}
	return (addGame ? G : null);
	}
	/**
	 * Fills fields in order and stops at the first one that fails, returning the Kill filled so
	 * far; for example a killer whose id is not a number leaves the dead guy, status, photo and
	 * the rest unset. Latitude and longitude have their own catches, so a bad coordinate skips
	 * only that value.
	 */
	private static Kill parseKill(JSONObject kl)
	{
		Kill K = new Kill();
		try {
			if (kl.has("killer"))
			{
				JSONObject obj = kl.getJSONObject("killer");
				KillPart killer = new KillPart();
				if (obj.has("id"))
					killer.setPlayerId(obj.getInt("id"));
				if (obj.has("status"))
					killer.setStatus(obj.getString("status"));
				if (obj.has("name"))
					killer.setName(obj.getString("name"));
				
				// user stuff
				if (obj.has("user_id"))
					killer.setUserId(obj.getInt("user_id"));
				if (obj.has("photoUrl"))
					killer.setPhotoUrl(obj.getString("photoUrl"));
				
				K.setKiller(killer);
			}
			//Dead_guy
			if (kl.has("dead_guy"))
			{
				JSONObject obj = kl.getJSONObject("dead_guy");
				KillPart deadGuy = new KillPart();
				if (obj.has("id"))
					deadGuy.setPlayerId(obj.getInt("id"));
				if (obj.has("status"))
					deadGuy.setStatus(obj.getString("status"));
				if (obj.has("name"))
					deadGuy.setName(obj.getString("name"));
				
				// user stuff
				if (obj.has("user_id"))
					deadGuy.setUserId(obj.getInt("user_id"));
				if (obj.has("photoUrl"))
					deadGuy.setPhotoUrl(obj.getString("photoUrl"));
				
				K.setDeadGuy(deadGuy);
			}
			if (kl.has("latitude"))
			{
				try{
					K.setLoc_lat(kl.getDouble("latitude"));
				} catch (Exception e) {}
			}
			if (kl.has("longitude"))
			{
				try{
					K.setLoc_long(kl.getDouble("longitude"));
				} catch (Exception e) {}
			}
			if (kl.has("status"))
				K.setStatus(kl.getString("status"));

			if (kl.has("photoUrl"))
				K.setKillPhoto(kl.getString("photoUrl"));
			if (kl.has("message"))
				K.setMsg(kl.getString("message"));
			if (kl.has("create_date"))
				K.setCreated(new Date(kl.getLong("create_date")));
			if (kl.has("geocode"))
				K.setGeocode(kl.getString("geocode"));
			if (kl.has("kill_id"))
				K.setKillId(kl.getInt("kill_id"));
		} catch (Exception e) {
			
		}
		return K;
	
	
	}
	/**
	 * Fields other than the coordinates throw JSONException to parseGame when their type is wrong.
	 */
	private static Player parsePlayer(JSONObject pl) throws JSONException
	{
		Player P  = new Player();
		if (pl.has("id"))
		P.setPlayerId(pl.getInt("id"));
		
		if (pl.has("status"))
		P.setStatus(pl.getString("status"));
		
		try {
			// Coordinates are read as text and parsed, skipping the literal text null; text that
			// does not parse as a number is ignored and leaves the coordinate unset.
			if (pl.has("latitude") &&	pl.getString("latitude") != null && !pl.getString("latitude").equals("null"))
			P.setLatitude(Double.valueOf(pl.getString("latitude")));
		} catch (Exception e) {}
		try {
			if (pl.has("longitude") && pl.getString("longitude") != null && !pl.getString("longitude").equals("null"))
			P.setLongitude(Double.valueOf(pl.getString("longitude")));
		} catch (Exception e) {}
		
		if (pl.has("creator"))
		P.setCreator(pl.getBoolean("creator"));
		
		if (pl.has("geocode"))
		P.setGeocode(pl.getString("geocode"));
		
		if (pl.has("last_updated"))
		P.setLastUpdated(new Date(pl.getLong("last_updated")));	
		
		// A User is attached only when phoneNumber is present, so players without it have no user
		// and parseGame's declined check never matches them.
		if (pl.has("phoneNumber"))
		{
			User U = new User();
			if (pl.has("user_id"))
				U.setUserId(pl.getInt("user_id"));
			if (pl.has("name"))
				U.setName(pl.getString("name"));
			if (pl.has("phoneNumber"))
				U.setPhoneNumber(pl.getString("phoneNumber"));
			if (pl.has("photoUrl"))
				U.setImageUrl(pl.getString("photoUrl"));
			if (pl.has("user_twitter_handle"))					
				U.setTwitterHandle(pl.getString("user_twitter_handle"));
			if (pl.has("user_country_code"))
				U.setCountryCode(pl.getString("user_country_code"));
			if (pl.has("user_email_address"))
				U.setEmail(pl.getString("user_email_address"));
			P.setUser(U);
		}
	return P;	
	}
	
	
	
	/**
	 * Posts the player list, plus location and geocode when both coordinates are given. Returns
	 * true whenever the reply has success 1, even if parsing or saving the new game fails; any
	 * other reply or error gives false.
	 */
	public static Boolean CreateGame(Context ctx,String players,Double lat, Double lng)
	{
		String geocode = "";

		String apiCall = "/v0/game";
		geocode = LocationHandler.getGoogleData(lat, lng, ctx);
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("players", players));
		if (lat != null && lng != null)
		{
			postData.add(new BasicNameValuePair("latitude", lat.toString()));
			postData.add(new BasicNameValuePair("longitude", lng.toString()));
			postData.add(new BasicNameValuePair("geocode", geocode));
		}
		try{			
			String ret = ApiHandler.makePostRequest(apiCall,6000, postData,ctx);
			JSONObject jret = new JSONObject(ret);
		
			if (jret.has("success"))
				if (jret.getInt("success") ==1)
				{
					/*
					 * add to db
					 */
					try
					{
						SharedPreferences settings = ctx.getSharedPreferences("instakiller", 0);
						int uid = settings.getInt("user_id", 0);
						Game g = parseGame(jret.getJSONObject("game"), uid);
						
						GameDatabase gdb= new GameDatabase(ctx);
						gdb.open();
						
						// save the new game
						try {
							gdb.saveGame(g, uid);
						} catch (Exception e) {
							e.printStackTrace();
						}
						finally
						{
							gdb.close();
						}
					} catch (Exception e) {
						//nothing more to do
					}

					return true;
				} 
			} catch(Exception e)
			{
			}
			return false;
	}

	/**
	 * Returns the updated game from the reply, after saving it locally on a best-effort basis;
	 * returns null on any request or parse error, or when the reply has no game.
	 */
	public static Game SendKill(Context ctx, String image,String playerId, String _lat,String _long, String message)
	{
		
		String apiCall = "/v0/game/kill/";
		apiCall += playerId;
		String geocode = "";
		try {
			// If either coordinate is null or not a number, Double.valueOf throws and the geocode
			// stays empty; a null coordinate also keeps all location fields out of the post below.
			geocode = LocationHandler.getGoogleData(Double.valueOf(_lat), Double.valueOf(_long), ctx);
		} catch (Exception e) {}
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("platform", "android"));
		postData.add(new BasicNameValuePair("photo", image));
		postData.add(new BasicNameValuePair("message", message));
		if (_lat != null && _long != null)
		{
			postData.add(new BasicNameValuePair("latitude", _lat));
			postData.add(new BasicNameValuePair("longitude", _long));
			postData.add(new BasicNameValuePair("geocode", geocode));
		}
		try {
			int myUserId = UserHandler.getUserId(ctx);
			String ret = ApiHandler.makePostRequest(apiCall,40000, postData,ctx);
			JSONObject gData = new JSONObject(ret);
			if (gData.has("game"))	
			{
	
				Game g = parseGame(gData.getJSONObject("game"), myUserId);
				
				/*
				 * now do DB stuff - add this new game
				 */
				GameDatabase gdb= new GameDatabase(ctx);
				gdb.open();
				
				// save the updated game
				try {
					gdb.saveGame(g, myUserId);
					} catch (Exception e) {}
					finally
					{
						gdb.close();
					}
				return g;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends the location and geocode as a UTF-8 encoded query string on the join PUT. A failed
	 * geocode lookup leaves the address empty, and the reply and any request error are ignored.
	 */
	public static void acceptGame(int gameId, Double latitude,Double longitude, Context ctx)
	{
		String geocode = "";
		try {
			geocode = LocationHandler.getGoogleData(latitude, longitude, ctx);
		} catch (Exception e) {
		}
		String apiCall = "/v0/game/" + gameId + "/join";
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("latitude", latitude.toString()));
		postData.add(new BasicNameValuePair("longitude", longitude.toString()));
		postData.add(new BasicNameValuePair("geocode", geocode));
		try {
			ApiHandler.makePutRequest(apiCall + "?" + URLEncodedUtils.format(postData, "UTF-8"),ctx);
		} catch (Exception e) {
			
		}
	}
	/**
	 * Only tells the server; no local record is changed here, and the reply and errors are
	 * ignored.
	 */
	public static void declineGame(int gameId,Context ctx)
	{
		String apiCall = "/v0/game/" + gameId + "/decline";
		try {
			ApiHandler.makePutRequest(apiCall,ctx);
		} catch (Exception e) {}
	}

	public static void shareKill(Integer killId, String message, Boolean facebook, Boolean twitter, Context ctx)
	{
		String apiCall = "/v0/sharekill/" + killId.toString();
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("message", message));
		// Each flag is sent only when true, so the server sees a missing field rather than false.
		if (facebook)
			postData.add(new BasicNameValuePair("facebook", "true"));
		if (twitter)
			postData.add(new BasicNameValuePair("twitter", "true"));
		try{
			ApiHandler.makePostRequest(apiCall, ApiHandler.TIMEOUT_SOCKET, postData,ctx);
		} catch (Exception e){}
	}

	public static void setCurrentKillToShareId(Integer currentKillToShareId) {
		GameHandler.currentKillToShareId = currentKillToShareId;
	}

	public static Integer getCurrentKillToShareId() {
		return currentKillToShareId;
	}

	public static void setCurrentGameId(Integer currentGameId) {
		GameHandler.currentGameId = currentGameId;
	}

	public static Integer getCurrentGameId() {
		return currentGameId;
	}

	public static void setCurrentKillPhotoUrl(String currentKillPhotoUrl) {
		GameHandler.currentKillPhotoUrl = currentKillPhotoUrl;
	}

	public static String getCurrentKillPhotoUrl() {
		return currentKillPhotoUrl;
	}

	public static void setShowKillText(Boolean showKillText) {
		GameHandler.showKillText = showKillText;
	}

	public static Boolean getShowKillText() {
		return showKillText;
	}



	
}
