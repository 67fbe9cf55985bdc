/*
 * Holds the SQLite schema for the local game store: the CREATE TABLE text for games, players,
 * kills and users, the index statements, and the database file name, version and table names that
 * GameDatabase and its helper use. Each table has a local autoincrement _id next to the
 * server-side id column; none of those id columns is declared unique, so one row per id relies on
 * the look-ups GameDatabase makes before each insert.
 */
package com.belsarex.utils;

/**
 * The CREATE strings can name tables declared further down because those names are compile-time
 * String constants, which Java inlines.
 */
public final class GameDatabaseSQL {
    // Database	
    public static final String GAME_TABLE_CREATE =
            "CREATE TABLE " + GameDatabaseSQL.GAME_TABLE_NAME + " ( " +
                    "\t\t_id\t\t\t\t\tinteger primary key autoincrement " +
                    "\t\t,game_id\t\t\tinteger " +
                    "\t\t,name\t\t\t\tvarchar " +
                    "\t\t,created\t\t\tinteger " +
                    "\t\t,status\t\t\t\tvarchar " +
                    "\t\t,last_updated\t\tinteger " +
                    "\t\t,total_players\t\tinteger " +
                    "\t\t,joined_players\t\tinteger " +
                    "\t\t,dead_players\t\tinteger " +
                    "\t\t,alive_players\t\tinteger " +
                    " ); ";

    /**
     * Holds one row per player per game; current_target_id points at another row's player_id, and
     * is_winner and is_owner are stored as 0 or 1.
     */
    public static final String GAME_PLAYER_TABLE_CREATE =
            "CREATE TABLE " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " ( " +
                    "\t\t_id\t\t\t\t\tinteger primary key autoincrement " +
                    "\t\t,player_id\t\t\tinteger " +
                    "\t\t,game_id\t\t\tinteger " +
                    "\t\t,user_id\t\t\tinteger " +
                    "\t\t,latitude\t\t\treal " +
                    "\t\t,longitude\t\t\treal " +
                    "\t\t,geocode\t\t\tvarchar " +
                    "\t\t,status\t\t\t\tvarchar\t\t\t" +
                    ",current_target_id\tinteger " +
                    "\t\t,is_winner\t\t\tbit" +
                    "\t\t,is_owner\t\t\tbit" +
                    "\t\t,last_updated\t\tinteger" +
                    " ); ";

    /**
     * Each kill refers to the killer and the dead player by player_id, and stores game_id so that
     * kill streams can be filtered by game.
     */
    public static final String GAME_KILL_TABLE_CREATE =
            "CREATE TABLE " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " ( " +
                    "\t\t_id\t\t\t\t\tinteger primary key autoincrement " +
                    "\t\t,kill_id\t\t\tinteger " +
                    "\t\t,killer_id\t\t\tinteger " +
                    "\t\t,dead_guy_id \t\tinteger " +
                    "\t\t,latitude\t\t\treal " +
                    "\t\t,longitude\t\t\treal " +
                    "\t\t,geocode\t\t\tvarchar " +
                    "\t\t,status\t\t\t\tvarchar " +
                    "\t\t,photo_url\t\t\tvarchar " +
                    "\t\t,message\t\t\tvarchar " +
                    "\t\t,create_date\t\tinteger " +
                    "\t\t,game_id\t\t\tinteger " +
                    " ); ";

    /**
     * Holds one row per user_id; player rows reach names and photo_url through user_id.
     */
    public static final String USER_TABLE_CREATE =
            "CREATE TABLE " + GameDatabaseSQL.USER_TABLE_NAME + " ( " +
                    "\t\t_id \t\t\t\tinteger primary key autoincrement " +
                    "\t\t,user_id\t\t\tinteger" +
                    "\t\t,name\t\t\t\tvarchar" +
                    "\t\t,status\t\t\t\tvarchar" +
                    "\t\t,photo_url\t\t\tvarchar" +
                    "\t\t,phone_number\t\tvarchar" +
                    "\t\t,twitter_handle\t\tvarchar" +
                    "\t\t,email_address\t\tvarchar" +
                    "\t\t,country_code\t\tvarchar" +
                    " ); ";

    /**
     * Indexes the id columns used by the joins and WHERE clauses in GameDatabase.
     */
    public static final String INDICES =
            "CREATE INDEX idx_game_game_id ON " + GameDatabaseSQL.GAME_TABLE_NAME + " (game_id); " +
                    "CREATE INDEX idx_player_player_id ON " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " (player_id); " +
                    "CREATE INDEX idx_player_game_id ON " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " (game_id); " +
                    "CREATE INDEX idx_player_user_id ON " + GameDatabaseSQL.GAME_PLAYER_TABLE_NAME + " (user_id); " +
                    "CREATE INDEX idx_kill_killer_id ON " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " (killer_id); " +
                    "CREATE INDEX idx_kill_dead_guy_id ON " + GameDatabaseSQL.GAME_KILL_TABLE_NAME + " (dead_guy_id); " +
                    "CREATE INDEX idx_user_user_id ON " + GameDatabaseSQL.USER_TABLE_NAME + " (user_id); ";

    // tables
    public static final String DB_NAME					= "belsarex";
    /**
     * The version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on
     * existing installs.
     */
    public static final int DATABASE_VERSION 	= 1;
    public static final String GAME_TABLE_NAME 	= "games";
    public static final String GAME_PLAYER_TABLE_NAME 	= "players";
    public static final String GAME_KILL_TABLE_NAME 	= "kills";
    public static final String USER_TABLE_NAME 	= "users";
}
