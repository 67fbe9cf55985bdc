/*
 * Keeps a local SQLite copy of games, players, users and kills. The save methods take Game objects
 * and write them row by row: each looks up the row, then updates it or inserts it. The get methods
 * return raw Cursors that join those tables for display. Writes go through db and reads through
 * dbReadOnly, both obtained from the nested SQLiteOpenHelper in open(), so open() (or
 * openReadOnly() for reads only) must run before any other call, and close() releases both
 * handles. Game rows also carry player counters that saveGame computes and setJoinedGame adjusts.
 */
package com.belsarex.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belsarex.bean.Game;
import com.belsarex.bean.Kill;
import com.belsarex.bean.Player;
import com.belsarex.bean.User;

import java.util.ArrayList;

public class GameDatabase {
	
    /**
     * Writable handle used by updates, inserts, the joined-count read and the kill look-up; it
     * stays null until open() runs.
     */
    private SQLiteDatabase db;
    /**
     * Handle used by every get query and by the existence checks in saveGame, savePlayer and
     * saveUser; set by open() or openReadOnly().
     */
    private SQLiteDatabase dbReadOnly;
	private DatabaseHelper dbHelper;
	private Context context;
    /**
     * Guards open(), openReadOnly() and close(), so repeated calls do nothing until the state
     * flips.
     */
    private boolean dbOpen = false;
	
	/**
	 * Only builds the helper; no database file is opened or created until open() or openReadOnly()
	 * is called.
	 */
	public GameDatabase (Context ctx) {
		this.context = ctx;
        this.dbHelper = new DatabaseHelper(context);
	}

    /**
     * get list of games for user
     * @param int user_id
     * @return cursor
     */
    public Cursor getGamesList(int user_id) {
        // One row per game in which the user has a player row with status alive, pending or dead,
        // so declined games drop out through the INNER JOIN. The LEFT JOINs add the user's current
        // target picture, the winner's picture and the photo of the kill that ended this player,
        // each NULL when absent. Sorting on g.status DESC compares the status text alphabetically,
        // then newer last_updated and created values come first.
        return dbReadOnly.rawQuery(
                "SELECT  g._id as _id " +
                        ", g.game_id AS game_id " +
                        ", g.name as game_name " +
                        ", g.created as game_created " +
                        ", g.status as game_status " +
                        ", u2.photo_url as target_picture " +
                        ", p1.status as player_status " +
                        ", p1.is_winner as player_winner " +
                        ", g.total_players as total_players " +
                        ", g.joined_players as joined_players " +
                        ", g.dead_players as dead_players " +
                        ", g.alive_players as alive_players " +
                        ", p3.player_id as winner_player_id " +
                        ", u3.photo_url as winner_picture " +
                        ", p1.player_id as player_id " +
                        ", k.photo_url as kill_photo " +
                        "FROM " + GameDatabaseSQL.GAME_TABLE_NAME + " AS g " +
                        " INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " AS p1 ON p1.game_id=g.game_id AND p1.user_id=? AND (p1.status='alive' OR p1.status='pending' OR p1.status='dead') " +
                        " LEFT JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " AS p2 ON p2.game_id=g.game_id AND p2.player_id=p1.current_target_id " +
                        " LEFT JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " AS u2 ON u2.user_id = p2.user_id " +
                        " LEFT JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " AS p3 ON p3.game_id=g.game_id AND p3.is_winner=1 " +
                        " LEFT JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " AS u3 ON p3.user_id=u3.user_id " +
                        " LEFT JOIN " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " AS k ON k.dead_guy_id=p1.player_id " +
                        " ORDER BY g.status DESC, g.last_updated DESC, g.created DESC",
                new String[]{user_id + ""});
    }

    /**
     * get details for a game
     * @param int game_id
     * @param int user_id
     * @return cursor
     */
    public Cursor getGameDetails(int game_id, int user_id) {
        // The user_id placeholder sits in the ON clause, which comes before the WHERE clause, so
        // the arguments are bound as user_id then game_id; swapping them would match the wrong
        // rows. Target columns come from p2 and u2 through LEFT JOINs and are NULL when
        // current_target_id is unset or that player is not stored.
        return dbReadOnly.rawQuery(
                "SELECT  g._id as _id  " +
                        ", g.game_id as game_id " +
                        ", g.name as game_name " +
                        ", g.created as game_created " +
                        ", g.status as game_status " +
                        ", g.last_updated as game_last_updated " +
                        ", g.total_players as total_players " +
                        ", g.joined_players as joined_players  " +
                        ", g.dead_players as dead_players " +
                        ", g.alive_players as alive_players " +
                        ", p1.player_id as player_id " +
                        ", p1.status as player_status " +
                        ", p1.current_target_id as current_target_id " +
                        ", p1.is_winner as player_is_winner " +
                        ", p2.latitude as target_latitude  " +
                        ", p2.longitude as target_longitude " +
                        ", p2.geocode as target_geocode " +
                        ", p2.status as target_status " +
                        ", u2.photo_url as target_image  " +
                        ", u2.name as target_name  " +
                        ", p2.last_updated as target_last_update  " +
                        ", p1.is_owner as player_is_owner " +
                        "FROM " + GameDatabaseSQL.GAME_TABLE_NAME + " AS g  " +
                        "INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p1 ON p1.game_id = g.game_id AND p1.user_id = ? " +
                        "LEFT JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p2 ON p2.game_id = g.game_id AND p1.current_target_id = p2.player_id " +
                        "LEFT JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u2 ON u2.user_id = p2.user_id  " +
                        " WHERE g.game_id = ?",
                new String[]{user_id + "", game_id + ""});
    }

    /**
     * get details for a kill
     * @param int kill_id
     * @return cursor
     */
    public Cursor getKill(int kill_id) {
        // Joins the killer and the dead player to their users with INNER JOINs, so a kill whose
        // players or users are not stored locally yields an empty cursor.
        return dbReadOnly.rawQuery(
                "SELECT  k._id as _id " +
                        ",k.kill_id as kill_id " +
                        ",k.killer_id as killer_id " +
                        ",k.dead_guy_id as dead_guy_id " +
                        ",k.latitude as kill_lat " +
                        ",k.longitude as kill_long " +
                        ",k.geocode as kill_geocode " +
                        ",k.status as kill_status " +
                        ",k.photo_url as kill_photo " +
                        ",k.message as kill_message " +
                        ",k.create_date as kill_create_date " +
                        ",u1.name as killer_name " +
                        ",u1.photo_url as killer_photo " +
                        ",u2.name as dead_guy_name " +
                        ",u2.photo_url as dead_guy_photo " +
                        " FROM " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " as k " +
                        " INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p1 ON p1.player_id = k.killer_id " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u1 ON p1.user_id = u1.user_id " +
                        " INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p2 ON p2.player_id = k.dead_guy_id " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u2 ON p2.user_id = u2.user_id " +
                        " WHERE k.kill_id = ? ",
                new String[]{kill_id + ""});
    }

    /**
     * get kill stream for a game
     * @param int game_id
     * @return cursor
     */
    public Cursor getKillStream(int game_id) {
        // Same columns and joins as getKill, filtered by the game_id stored on each kill;
        // create_date holds epoch milliseconds, so DESC lists the newest kill first.
        return dbReadOnly.rawQuery(
                "SELECT  k._id as _id " +
                        ",k.kill_id as kill_id " +
                        ",k.killer_id as killer_id " +
                        ",k.dead_guy_id as dead_guy_id " +
                        ",k.latitude as kill_lat " +
                        ",k.longitude as kill_long " +
                        ",k.geocode as kill_geocode " +
                        ",k.status as kill_status " +
                        ",k.photo_url as kill_photo " +
                        ",k.message as kill_message " +
                        ",k.create_date as kill_create_date " +
                        ",u1.name as killer_name " +
                        ",u1.photo_url as killer_photo " +
                        ",u2.name as dead_guy_name " +
                        ",u2.photo_url as dead_guy_photo " +
                        " FROM " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " as k " +
                        " INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p1 ON p1.player_id = k.killer_id " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u1 ON p1.user_id = u1.user_id " +
                        " INNER JOIN " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p2 ON p2.player_id = k.dead_guy_id " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u2 ON p2.user_id = u2.user_id " +
                        " WHERE k.game_id = ? " +
                        " ORDER BY k.create_date DESC ",
                new String[]{game_id + ""});
    }

    /**
     * get winner for game
     * @param int gameid
     * @return
     */
    public Cursor getWinnerForGameId(int gameid) {
        // Returns only name and picture columns, with no _id, for the player rows flagged
        // is_winner=1 in the game.
        return dbReadOnly.rawQuery("SELECT u.name as player_name, u.photo_url as player_image " +
                        "FROM " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u ON u.user_id = p.user_id " +
                        " WHERE p.game_id=? AND p.is_winner=1",
                        new String[] { gameid+"" });
    }

    /**
     * get players
     * @param int gameId
     * @return cursor for list of players
     */
    public Cursor getPlayersForGameId(int gameId, int uid) {
        // Lists only alive and dead players, so pending and declined invitations are left out,
        // sorted by user name.
        return dbReadOnly.rawQuery("SELECT p._id as _id " +
                        ", p.status as player_status " +
                        ", u.name as player_name " +
                        ", u.photo_url as player_photo " +
                        "FROM " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u ON u.user_id = p.user_id " +
                        " WHERE p.game_id = ? AND (p.status = 'alive' OR p.status = 'dead') ORDER BY u.name",
                        new String[] { gameId+"" });
    }

    /**
     * get players
     * @param int gameId
     * @param int uid
     * @return cursor for list of players
     */
    public Cursor getPlayersForGameIdSortByStatus(int gameId, int uid) {
        // Lists players of every status, sorted by the status text ascending, e.g. alive before
        // dead before declined before pending.
        return dbReadOnly.rawQuery("SELECT p._id as _id " +
                        " , p.status as player_status " +
                        ", u.name as player_name " +
                        ", u.photo_url as player_photo " +
                        "FROM " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " as p " +
                        " INNER JOIN " + GameDatabaseSQL.USER_TABLE_NAME + " as u ON u.user_id = p.user_id " +
                        " WHERE p.game_id = ? " +
                        " ORDER BY p.status",
                        new String[] { gameId+"" });
    }

    // Update Player
    /**
     * add user to a game
     * @param gameId
     * @param userId
     */
    public void setJoinedGame(int gameId, int userId){
        // Marks the user's player row alive, then bumps the game's counters to match.
        ContentValues cv = new ContentValues();
        cv.put("status", "alive");
        db.update(GameDatabaseSQL.GAME_PLAYER_TABLE_NAME, cv, " game_id=? AND user_id=? " , new String[] { gameId+"", userId+"" });

        // update game table
        Cursor getJoinedCursor = db.rawQuery("SELECT alive_players, joined_players " +
                "FROM " + GameDatabaseSQL.GAME_TABLE_NAME + " WHERE game_id = ?",
                new String[] { gameId+"" });
        // The counters change only when the game row exists; if it is missing, only the player row
        // is updated.
        if(getJoinedCursor.moveToFirst()){
            int alive = getJoinedCursor.getInt(getJoinedCursor.getColumnIndex("alive_players"));
            int joined = getJoinedCursor.getInt(getJoinedCursor.getColumnIndex("joined_players"));
            ContentValues cv2 = new ContentValues();
            cv2.put("alive_players", alive+1);
            cv2.put("joined_players", joined+1);
            // Both counters rise by one from the values just read, e.g. alive 3 and joined 3
            // become 4 and 4.
            db.update(GameDatabaseSQL.GAME_TABLE_NAME, cv2, " game_id = ? ", new String[] { gameId+"" });
        }
        if (getJoinedCursor != null) {
            getJoinedCursor.close();
        }
    }

    /**
     * disband a game
     * @param gameId
     */
    public void setDisbandGame(int gameId){
        // Only the game's status text changes; its player and kill rows stay in place.
        ContentValues cv = new ContentValues();
        cv.put("status", "deleted");
        db.update(GameDatabaseSQL.GAME_TABLE_NAME, cv, " game_id=? " , new String[] { gameId+"" });
    }

    /**
     * decline to play a game
     * @param gameId
     * @param userId
     */
    public void setDeclinedGame(int gameId, int userId){
        // Changes only the player status; the game counters are not touched, and getGamesList then
        // leaves the game out for this user.
        ContentValues cv = new ContentValues();
        cv.put("status", "declined");
        db.update(GameDatabaseSQL.GAME_PLAYER_TABLE_NAME, cv, " game_id=? AND user_id=? " , new String[] { gameId+"", userId+"" });
    }

    /**
     * quit a game
     * @param playerid
     */
    public void setQuitGame(int playerid){
        // Matches by player_id alone, in whichever game that player row belongs to; the dead and
        // alive counters on the game row are left as they are.
        ContentValues cv = new ContentValues();
        cv.put("status", "dead");
        db.update(GameDatabaseSQL.GAME_PLAYER_TABLE_NAME, cv, " player_id=? " , new String[] { playerid+"" });
    }

	/**
	 * save games to local db
	 * @param gs	the games to save
	 * @param uid	the user id
	 */
	public void saveGames(ArrayList<Game> gs, int uid){
        // All games are written in one transaction, so a throw from any saveGame skips
        // setTransactionSuccessful and endTransaction rolls back every row written so far.
        db.beginTransaction();
        try {
            for(Game g : gs){
                saveGame(g, uid);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
	}

    /**
     * save a game to local db
     * @param g
     * @param uid
     * @return
     */
    public boolean saveGame(Game g, int uid){
        // parse out players & other counts for game to get denormed data
        int totalplayers = g.getPlayers().size();
        // These counts are stored on the game row so that list queries need not count player rows.
        int deadplayers = 0;
        int aliveplayers = 0;
        Player w = null;

        // A complete game's winner is saved first with is_winner=1. g.getStatus() must be
        // non-null, and a complete game must have a winner with a user.
        if(g.getStatus().equalsIgnoreCase("complete")){
            w = g.getWinner();
            boolean wIsOwner = g.isUserIdOwner(w.getUser().getUserId());
            savePlayer(w, 1, wIsOwner ? 1 : 0, g.getGameId());
        }

        for(Player p : g.getPlayers()){
            // Statuses other than alive and dead, such as pending, count only toward
            // total_players. Example: alive, alive, dead, pending give total 4, alive 2, dead 1.
            if(p.getStatus().equalsIgnoreCase("alive")) {
                aliveplayers ++;
            } else if (p.getStatus().equalsIgnoreCase("dead")) {
                deadplayers ++;
            }
            if(w != null){
                // Player ids are compared with equals, by value; the winner is skipped here so
                // that its is_winner flag is not overwritten with 0.
                if(!w.getPlayerId().equals(p.getPlayerId())){
                    boolean isOwner = g.isUserIdOwner(p.getUser().getUserId());
                    savePlayer(p, 0, isOwner ? 1 : 0, g.getGameId());
                }
            } else {
                boolean isOwner = g.isUserIdOwner(p.getUser().getUserId());
                savePlayer(p, 0, isOwner ? 1 : 0, g.getGameId());
            }
            // Runs for every player, the winner included, so each player's user row is refreshed.
            saveUser(p.getUser());
        }

        // saveKill only inserts, so kills already stored are kept unchanged.
        for(Kill k : g.getKills()){
            saveKill(k, g.getGameId());
        }

        // denormed data
        ContentValues cv = new ContentValues();
        cv.put("game_id", g.getGameId());
        cv.put("name", g.getName());
        // Dates are stored as epoch milliseconds; getCreateDate() must be non-null.
        cv.put("created", g.getCreateDate().getTime());
        cv.put("status", g.getStatus());
        // last_updated is put only when known, so an update keeps any earlier value and an insert
        // leaves it NULL.
        if(g.getUpdated() != null) cv.put("last_updated", g.getUpdated().getTime());
        cv.put("total_players", totalplayers);
        // joined_players is given the alive count, so in the example above it becomes 2.
        cv.put("joined_players", aliveplayers);
        cv.put("dead_players", deadplayers);
        cv.put("alive_players", aliveplayers);

        Cursor exists =
                dbReadOnly.rawQuery("SELECT * FROM " + GameDatabaseSQL.GAME_TABLE_NAME + " WHERE game_id=?", new String[] { g.getGameId().toString() });
        // Updates by game_id when a row exists, otherwise inserts; this check is what keeps one
        // row per game_id.
        if(exists != null && exists.moveToFirst()){
            db.update(GameDatabaseSQL.GAME_TABLE_NAME, cv, " game_id = ? ", 	new String[] { g.getGameId().toString() });
        } else {
            db.insert (GameDatabaseSQL.GAME_TABLE_NAME, null, cv);
        }
        if (exists != null) {
            exists.close();
        }

        return true;
    }

    /**
     * save a player to local db
     * @param p
     * @param isWinner
     * @param isOwner
     * @param gameId
     * @return
     */
    public boolean savePlayer(Player p, int isWinner, int isOwner, int gameId){
        // The player's user must be non-null, since its id fills user_id.
        ContentValues cv = new ContentValues();
        cv.put("player_id", p.getPlayerId());
        cv.put("game_id", gameId);
        cv.put("user_id", p.getUser().getUserId());
        cv.put("latitude", p.getLatitude());
        cv.put("longitude", p.getLongitude());
        cv.put("geocode", p.getGeocode());
        cv.put("status", p.getStatus());
        cv.put("is_owner", isOwner);
        if(p.getLastUpdated() != null) cv.put("last_updated", p.getLastUpdated().getTime());
        // current_target_id is set only when a target exists, so an update keeps the earlier
        // target and an insert leaves it NULL.
        if (p.getTarget_player() != null) {
            cv.put("current_target_id", p.getTarget_player().getPlayerId());
        }
        // is_winner is always written, so a later save with 0 clears an earlier winner flag.
        cv.put("is_winner", isWinner);

        // check for existence before saving
        Cursor exists =
                dbReadOnly.rawQuery("SELECT * FROM " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " WHERE game_id=? AND player_id=?", new String[] { gameId + "", p.getPlayerId().toString() });
        // Rows are keyed by the pair game_id and player_id; a match updates, otherwise a new row
        // is inserted.
        if(exists != null && exists.moveToFirst()){
            db.update(GameDatabaseSQL.GAME_PLAYER_TABLE_NAME, cv, " game_id=? AND player_id=? " , new String[] { gameId+"", p.getPlayerId().toString() });
        } else {
            db.insert (GameDatabaseSQL.GAME_PLAYER_TABLE_NAME, null, cv);
        }
        if (exists != null) {
            exists.close();
        }

        return true;
    }

    /**
     * save user to local db
     * @param u
     * @return
     */
    public boolean saveUser(User u){
        // Every column is written on each save, so a null field from the User replaces a stored
        // value with NULL.
        ContentValues cv = new ContentValues();
        cv.put("user_id", u.getUserId());
        cv.put("name", u.getName());
        cv.put("status", u.getStatus());
        cv.put("photo_url", u.getImageUrl());
        cv.put("phone_number", u.getPhoneNumber());
        cv.put("twitter_handle", u.getTwitterHandle());
        cv.put("email_address", u.getEmail());
        cv.put("country_code", u.getCountryCode());

        // check for existence before saving
        Cursor exists =
                dbReadOnly.rawQuery("SELECT * FROM " + GameDatabaseSQL.USER_TABLE_NAME + " WHERE user_id=?", new String[] { u.getUserId().toString() });
        // One row per user_id: update when found, insert otherwise.
        if(exists != null && exists.moveToFirst()){
            db.update(GameDatabaseSQL.USER_TABLE_NAME, cv, " user_id=? " , new String[] { u.getUserId().toString() });
        } else {
            db.insert (GameDatabaseSQL.USER_TABLE_NAME, null, cv);
        }
        if (exists != null) {
            exists.close();
        }

        return true;
    }

    /**
     * save kill to local db
     * @param k
     * @param gameId
     * @return
     */
    public boolean saveKill(Kill k, int gameId){
        // Killer, dead player and getCreated() must all be non-null.
        ContentValues cv = new ContentValues();
        cv.put("kill_id", k.getKillId());
        cv.put("killer_id", k.getKiller().getPlayerId());
        cv.put("dead_guy_id", k.getDeadGuy().getPlayerId());
        cv.put("latitude", k.getLoc_lat());
        cv.put("longitude", k.getLoc_long());
        cv.put("geocode", k.getGeocode());
        cv.put("status", k.getStatus());
        cv.put("photo_url", k.getKillPhoto());
        cv.put("message", k.getMsg());
        cv.put("create_date", k.getCreated().getTime());
        cv.put("game_id", gameId);

        // check for existence before saving
        Cursor exists =
                db.rawQuery("SELECT * FROM " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " WHERE kill_id = ?", new String[] { k.getKillId().toString() });
        // Inserts only when no row has this kill_id; an existing kill is never updated.
        if(exists == null || !exists.moveToFirst()){
            db.insert (GameDatabaseSQL.GAME_KILL_TABLE_NAME, null, cv);
        }
        if( exists != null){
            exists.close();
        }
        return true;
    }

    /**
     * is db open?
     * @return boolean
     */
    public boolean isDbOpen(){
        // Reports the flag set by open() or openReadOnly(), even when only the read handle was
        // obtained.
        return dbOpen;
    }

    /**
     * open db
     */
    public void open(){
        if(!dbOpen) {
            // Gets the writable handle first, then the readable one; both come from the same
            // helper.
            db                   = dbHelper.getWritableDatabase();
            dbReadOnly           = dbHelper.getReadableDatabase();
            dbOpen               = true;
        }
    }

    /**
     * close db
     */
    public void close(){
        // Closes both handles and the helper, then clears the flag so a later open() obtains fresh
        // handles.
        if(dbOpen) {
            if(db != null) 					db.close();
            if(dbReadOnly != null) 	dbReadOnly.close();
            dbHelper.close();
            dbOpen = false;
        }
    }

    /**
     * open db read only
     */
    public void openReadOnly(){
        // Only dbReadOnly is set; because dbOpen becomes true, a later open() does nothing until
        // close() runs.
        if(!dbOpen) {
            dbReadOnly = dbHelper.getReadableDatabase();
            dbOpen = true;
        }
    }

    /**
     * wipe database
     */
    public void reset(){
        // Uses the writable handle, so open() must have been called; every stored row is lost.
        dbHelper.resetDatabase(db);
    }

	/**
	 * nested database helper class
	 *
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {	
		
		/**
		 * Database file name and schema version come from GameDatabaseSQL; SQLiteOpenHelper calls
		 * onCreate when the file has no schema yet and onUpgrade when the stored version is lower.
		 */
		DatabaseHelper(Context context) {
			super(context, GameDatabaseSQL.DB_NAME, null, GameDatabaseSQL.DATABASE_VERSION);
		}
		
		/*
		 * This method is called only if there is no database file,
		 * so the necessary table(s) are always created here.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
 			// The tables are created before the indices because each index names a table.
 			db.execSQL(GameDatabaseSQL.GAME_TABLE_CREATE);
            db.execSQL(GameDatabaseSQL.GAME_PLAYER_TABLE_CREATE);
            db.execSQL(GameDatabaseSQL.GAME_KILL_TABLE_CREATE);
            db.execSQL(GameDatabaseSQL.USER_TABLE_CREATE);
            db.execSQL(GameDatabaseSQL.INDICES);
		}

		/*
		 * We are not implementing a real upgrade yet,
		 * so there's no need to do anything here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		/**
		 * Drops all four tables, then rebuilds them through onCreate.
		 */
		public void resetDatabase(SQLiteDatabase db){
			Log.v("DBUTIL", "Clearing database");
            db.execSQL("DROP TABLE IF EXISTS " + GameDatabaseSQL.GAME_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + GameDatabaseSQL.USER_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + GameDatabaseSQL.GAME_KILL_TABLE_NAME);
			onCreate(db);
		}		
	}

}
