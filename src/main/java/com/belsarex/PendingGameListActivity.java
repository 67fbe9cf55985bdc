/*
 * Lists the players of one game from the local GameDatabase and offers game actions in the options
 * menu. onCreate reads the details row for the game_id extra and the saved user. That row's game
 * status, ownership and player status decide which menu items mActivityHelper hides. The players
 * cursor is then bound to PendingPlayerAdapter. Add, start, disband and resign each run an
 * AsyncTask against GameHandler. Adding saves the returned game and swaps in a fresh cursor, while
 * the other actions close the screen. The database stays open until onDestroy.
 */
package com.belsarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsarex.bean.Game;
import com.belsarex.handler.GameHandler;
import com.belsarex.utils.CloudTextUtils;
import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.GameDatabase;

public class PendingGameListActivity extends BaseListActivity {
	/**
	 * Owns the players cursor; changeCursor replaces it after a player is added, and onDestroy
	 * closes whichever one is current.
	 */
	PendingPlayerAdapter mAdapter;
	/**
	 * User id from shared preferences, 0 when none is saved.
	 */
	private int uid = 0;
	private int gameid = 0;
	/**
	 * This user's player id in the game, taken from the details row; resigning sends it rather
	 * than uid.
	 */
	private int playerid = 0;
	/**
	 * Empty until the details row is read, then compared case-insensitively with pending, ready
	 * and started.
	 */
	private String gameStatus = "";
	/**
	 * Shares the value 1 with DIALOG_SHOW_VERIFY_DISBAND without conflict, since request codes and
	 * dialog ids are separate namespaces.
	 */
	private final int ADD_USER_FOR_RESULT = 1;
	private final int DIALOG_SHOW_VERIFY_DISBAND = 1;
	private final int DIALOG_SHOW_VERIFY_START = 2;
	private final int DIALOG_SHOW_VERIFY_QUIT = 3;
	/**
	 * Opened in onCreate and kept open so the tasks can save and requery; closed in onDestroy.
	 */
	GameDatabase cGameDb = null;
	
    @Override
	protected String getTag() {
		return "game_user_list";
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try{
			// The null checks cover onCreate paths that finished before an adapter was created.
			if(mAdapter != null)
			mAdapter.getCursor().close();
			if(cGameDb != null)
			cGameDb.close();
		} catch (Exception ex){}
	}    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
		setContentView(R.layout.pending_game_list_actvity);
		uid = getApplicationContext().getSharedPreferences("instakiller", 0)
				.getInt("user_id", 0);

		// The activity must be started with extras, because getExtras() is dereferenced directly;
		// a missing game_id gives 0.
		gameid = getIntent().getExtras().getInt("game_id", 0);
		cGameDb = new GameDatabase(this);
		cGameDb.open();
		
		Cursor  cPlayers = null;

		Cursor gameDeets = cGameDb.getGameDetails(gameid, uid);

		// No details row for this game and user means there is nothing to show, so the activity
		// finishes.
		if (gameDeets.moveToFirst()) {

			gameStatus = gameDeets
					.getString(gameDeets
							.getColumnIndex("game_status"));
			Boolean isOwner = gameDeets.getInt(gameDeets.getColumnIndex("player_is_owner")) == 1;
			String playerStatus = gameDeets.getString(gameDeets.getColumnIndex("player_status"));
			playerid = gameDeets.getInt(gameDeets.getColumnIndex("player_id"));
			
			//menu setup
			if(!  ( isOwner && (gameStatus.equalsIgnoreCase("pending") || gameStatus.equalsIgnoreCase("ready") ) ))
			{
				mActivityHelper.addMenuItemToIgnore(R.id.add_player);
				mActivityHelper.addMenuItemToIgnore(R.id.disband);
			}
			
			// Start remains only for the owner of a ready game.
			if(! ( gameStatus.equalsIgnoreCase("ready") && isOwner ))
			{
				mActivityHelper.addMenuItemToIgnore(R.id.start);
			}
			
			// Quit remains only while the game is started and this player's status is alive.
			if(! ( gameStatus.equalsIgnoreCase("started") && playerStatus.equalsIgnoreCase("alive") ))
			{
				mActivityHelper.addMenuItemToIgnore(R.id.quit);
			}

			// Before the game starts, players are sorted by status so the adapter's section
			// headers group them; once started, the other query is used and headers are hidden
			// anyway.
			if(!gameStatus.equalsIgnoreCase("started")){
				cPlayers = cGameDb.getPlayersForGameIdSortByStatus(gameid, uid);
			}
			else{
				cPlayers = cGameDb.getPlayersForGameId(gameid, uid);				
			}

			if (cPlayers != null) {
				mAdapter = new PendingPlayerAdapter(this, cPlayers, false);
				setListAdapter(mAdapter);
			} else {
				finish();
			}
		} else {
			finish();
		}

		// Only the details cursor is closed here. The players cursor belongs to the adapter, and
		// onDestroy closes it.
		if(gameDeets != null)
			gameDeets.close();

		// Runs even on the paths that called finish above, since finish does not end onCreate.
		mActivityHelper.onPostCreate(savedInstanceState);
		mActivityHelper.setTitle("Players");    
		}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 
    	// A leading plus sign is stripped and flagged: "+441234" is sent as number "441234" with
    	// has_country_code "true".
    	if (requestCode == ADD_USER_FOR_RESULT && resultCode== RESULT_OK && data != null ){
			String number = data.getExtras().getString("number");
			String has_country_code = "false";
			if(number.startsWith("+"))
			{
				number = data.getExtras().getString("number").substring(1);
				has_country_code = "true";
			}

			String name = data.getExtras().getString("name");
			// Arguments go in name, number, flag order, matching params[0..2] in AddPlayerTask.
			new AddPlayerTask().execute(name, number,has_country_code);
    	}
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pending_game_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	Intent i = null;
        switch (item.getItemId()) {
        case R.id.start:
        	// The start item launches StartGameTask directly; the DIALOG_SHOW_VERIFY_START
        	// confirmation is not shown on this path.
        	new StartGameTask().execute();
            mFlurry.saveFlurryEvent("do_start_game", "activity", getTag());
            return true;
		case R.id.add_player:
			i = new Intent(this, ContactSelectionActivity.class);
			startActivityForResult(i, ADD_USER_FOR_RESULT);
			return true;
		case R.id.disband:
			PendingGameListActivity.this.showDialog(DIALOG_SHOW_VERIFY_DISBAND);
			return true;
		case R.id.quit:
			PendingGameListActivity.this.showDialog(DIALOG_SHOW_VERIFY_QUIT);
			return true;
        default:
            break;
        }
        // Unhandled items are also reported as handled.
        return true;
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == DIALOG_SHOW_VERIFY_DISBAND) {
			builder.setMessage(
					getApplicationContext()
							.getString(R.string.game_disband_verify))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									PendingGameListActivity.this.mFlurry.saveFlurryEvent("disband_game", "activity", getTag());
									new DisbandGameTask().execute();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		}
		else if (id == DIALOG_SHOW_VERIFY_START) {
			builder.setMessage(
					getApplicationContext()
							.getString(R.string.game_start_verity))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									new StartGameTask().execute();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		}
		else if (id == DIALOG_SHOW_VERIFY_QUIT) {
			builder.setMessage(
					getApplicationContext()
							.getString(R.string.game_resign_verify))
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									PendingGameListActivity.this.mFlurry.saveFlurryEvent("resign_game", "activity", getTag());
									new ResignFromGameTask().execute();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
		}
		return dialog;
	}
    
    /**
     * Adds the chosen contact to the game through GameHandler, then refreshes the list from the
     * local database.
     */
    private class AddPlayerTask extends
			AsyncTask<String, Void, Game> {
		private final ProgressDialog dialog = new ProgressDialog(
				PendingGameListActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Adding player...");
			dialog.show();
		}

		@Override
		protected Game doInBackground(final String... params) {
			try {
				// If any argument is null the call is skipped and null is returned, which shows
				// the failure toast.
				if(params[0] != null && params[1] != null && params[2] != null)
					return GameHandler.addPlayer(gameid, params[0], params[1], params[2], getApplicationContext());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Game result) {
			try{
				if(result != null){
					// The returned game is saved first, so the requery below already includes the
					// new player.
					cGameDb.saveGame(result, uid);
					if(!gameStatus.equalsIgnoreCase("started")){
						// changeCursor closes the previous cursor, so the old one needs no
						// separate close; the query choice mirrors onCreate.
						mAdapter.changeCursor(cGameDb.getPlayersForGameIdSortByStatus(gameid, uid));
					}
					else{
						mAdapter.changeCursor(cGameDb.getPlayersForGameId(gameid, uid));
					}
					mAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(PendingGameListActivity.this, "Oops! There was a problem adding the player. Try again!", Toast.LENGTH_SHORT).show();
				}
				dialog.hide();
			} catch (Exception e){
				
			}
		}
	}
    
    /**
     * Starts the game; any exception from GameHandler.startGame is reported as false.
     */
    private class StartGameTask extends
			AsyncTask<Integer, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(
				PendingGameListActivity.this);

		@Override
		protected void onPreExecute() {
			try{
			dialog.setMessage("Starting...");
			dialog.show();
			} catch(Exception ex)
			{
		
			}
		}

		@Override
		protected Boolean doInBackground(final Integer... params) {
			try {
				return GameHandler.startGame(gameid,getApplicationContext());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return false;

		}

		@Override
		protected void onPostExecute(final Boolean started) {

			try{
				dialog.dismiss();
			// Success closes this screen; failure keeps it open and shows a toast.
			if(started){
				finish();
			}
			else
			{
				Toast t =Toast.makeText(PendingGameListActivity.this, "Something went wrong. The game wasn't created :( Try again.", Toast.LENGTH_SHORT);
				t.show();
			}
			} catch (Exception e){
				
			}
		}
	}
    
    /**
     * Disbands the game and then closes the screen, even if disbandGame threw, since the task
     * returns no result.
     */
    private class DisbandGameTask extends
    			AsyncTask<Integer, Void, Void> {
    		private final ProgressDialog dialog = new ProgressDialog(
    				PendingGameListActivity.this);
    
    		@Override
    		protected void onPreExecute() {
    			try{
    			dialog.setMessage("Disbanding...");
    			dialog.show();
    			} catch(Exception ex){}
    		}
    
    		@Override
    		protected Void doInBackground(final Integer... params) {
    			try {
    				GameHandler.disbandGame(gameid,getApplicationContext());
    			} catch (Exception ex) {
    				ex.printStackTrace();
    			}
    			return null;
    
    		}
    
    		@Override
    		protected void onPostExecute(final Void result) {
    			try {
    				dialog.dismiss();
    				finish();
    			} catch (Exception ex){}
    		}
    	}
    
    /**
     * Leaves the game using playerid; an exception becomes false, which keeps the screen open with
     * a toast.
     */
    private class ResignFromGameTask extends AsyncTask<Integer, Void, Boolean> {
    	private final ProgressDialog dialog = new ProgressDialog(
    			PendingGameListActivity.this);
    
    	@Override
    	protected void onPreExecute() {
    		try{
    			dialog.setMessage("Resigning...");
    			dialog.show();
    		} catch (Exception e){}
    	}
    
    	@Override
    	protected Boolean doInBackground(final Integer... params) {
    		try {
    			return GameHandler.leaveGame(playerid, getApplicationContext());
    		} catch (Exception ex) {
    			ex.printStackTrace();
    		}
    		return false;
    	}
    
    	@Override
    	protected void onPostExecute(final Boolean left) {
    		try {
    			dialog.dismiss();
    			if (left) {
    				finish();
    			} else {
    				Toast.makeText(PendingGameListActivity.this, "Something went wrong. You didn't leave the game. Try again.", Toast.LENGTH_SHORT).show();
    			}
    		} catch (Exception ex) {}
    	}
    }

    /**
     * Column indexes are looked up once from the first cursor and reused for cursors passed to
     * changeCursor, so those must expose the same columns at the same positions.
     */
    private class PendingPlayerAdapter extends CursorAdapter implements FilterQueryProvider {
    	
    	private LayoutInflater mInflater;
    	private int clmPlayerStatus;
    	private int clmPlayerName;
    	private int clmPhotoUrl;
    	private DrawableManager dm = new DrawableManager();
    
    	public PendingPlayerAdapter(Context context, Cursor c, boolean autoRequery) {
    		super(context, c, autoRequery);
    
    		mInflater = LayoutInflater.from(context);
    		clmPlayerStatus = c.getColumnIndex("player_status");
    		clmPlayerName = c.getColumnIndex("player_name");
    		clmPhotoUrl = c.getColumnIndex("player_photo");
    	}
    	
    	@Override
    	public Cursor runQuery (CharSequence constraint){
    		// Returns no cursor for any filter constraint.
    		return null;
    	}
    	
    	
    	@Override
    	public void bindView(View v, Context context, Cursor cursor) {
    
    		TextView header = (TextView) v.findViewById(R.id.header);
    		ImageView icon = (ImageView) v.findViewById(R.id.user_icon);
    		TextView name = (TextView) v.findViewById(R.id.name);
    		header.setVisibility(View.GONE);
    
    		// The position is saved because the cursor is moved to read the row above, and it must
    		// be put back before the adapter continues.
    		final int position = cursor.getPosition();
    		String playerStatus = cursor.getString(clmPlayerStatus);
    		String playerName = cursor.getString(clmPlayerName);
    		String playerPhoto = cursor.getString(clmPhotoUrl);
    
    		// A header shows on row 0 and wherever the status differs from the row above: statuses
    		// alive, alive, dead put headers on rows 0 and 2.
    		if (position > 0) {
    
    			// the previous row's status is read from the cursor, which is then put back
    			cursor.moveToPosition(position - 1);
    			final String previousStatus = cursor.getString(clmPlayerStatus);
    			cursor.moveToPosition(position);
    			//If status of previous position in cursor is different, show the separator
    			if (!playerStatus.equals(previousStatus)) {
    				header.setVisibility(View.VISIBLE);
    				header.setText(CloudTextUtils.upperCaseFirst(playerStatus));
    			}
    		} else {
    			//First item is always marked
    			header.setVisibility(View.VISIBLE);
    			header.setText(CloudTextUtils.upperCaseFirst(playerStatus));
    		}
    		name.setText(playerName);
    		icon.setTag(playerPhoto);
    		dm.queueDrawableFetch(playerPhoto, icon, PendingGameListActivity.this);
    		// Started games hide every header, whatever the checks above decided.
    		if(gameStatus.equalsIgnoreCase("started"))
    			header.setVisibility(View.GONE);
    	}
    	
    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    		// Only inflates the row; bindView fills every field, so a recycled row is fully
    		// rebound.
    		return mInflater.inflate(R.layout.person_list_item, parent, false);
    	}
    	
    }    
}
