/*
 * Shows the signed-in user's games from a local database, grouped by status, or on first launch a
 * three-page swipe tutorial in place of the list. onResume opens the database and builds the list
 * adapter on every visit. It then sends the user to login when there is no token and to
 * verification when the user is unverified; otherwise it shows the tutorial or the list, loads an
 * ad and starts a background refresh alongside a location search. GetGamesTask refreshes through
 * GameHandler and reloads the cursor, while AcceptDeclineGame sends a join or decline with the
 * latest location. The database lives from onResume until onPause or onDestroy closes it.
 */
package com.belsarex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.belsarex.bean.Game;
import com.belsarex.handler.GameHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.CloudTextUtils;
import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.GameDatabase;
import com.belsarex.utils.PurchaseHandler;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.ArrayList;

public class GameListActivity extends BaseListActivity implements LocationListener {
	
	/**
	 * Opened anew in each onResume and closed in onPause and onDestroy; every cursor the adapter
	 * shows comes from it.
	 */
	GameDatabase cGameDb;
	
	/**
	 * Shared image fetcher; bindView queues target, winner and kill photos on a row's image view
	 * through it.
	 */
	private DrawableManager mDrawableManager = new DrawableManager();
	
	private GamesAdapter mGamesAdapter;
	private ArrayList<Game> gameList;

	/**
	 * Latest position, taken from the provider's last known location or from onLocationChanged;
	 * AcceptDeclineGame sends 0,0 while it is still null.
	 */
	private Location mLocation;

	LocationManager locationManager;
	
	String provider;
	
	/**
	 * Set true by the first location update; while it stays false, the end of the countdown
	 * retries the search with no accuracy requirement.
	 */
	boolean hasFetched = false;
	
	private ViewFlipper vf;
	LinearLayout dotHolder;
	RelativeLayout gHolder;
	
	/**
	 * Index of the tutorial page on show, kept within 0 to 2 by the fling handler; prevCounter
	 * holds the page before the last swipe so swapDots can switch its dot off.
	 */
	private Integer counter = 0;
	private Integer prevCounter = 0;
	
	GestureDetector gestureDetector;
	
    /**
     * One on/off dot pair per tutorial page; swapDots shows one image of each pair it touches.
     */
    private ImageView on_dot_1;
    private ImageView off_dot_1;
    
    private ImageView on_dot_2;
    private ImageView off_dot_2;
    
    private ImageView on_dot_3;
    private ImageView off_dot_3;
	
	/**
	 * Read from the "user_id" preference on every resume, 0 when absent; it scopes the list
	 * queries and the refresh.
	 */
	int userId = 0;

	/**
	 * Screen label passed with the refresh analytics event.
	 */
	protected String getTag() {
		return "game_list_home";
	}
	
	/**
	 * Detaching the adapter's cursor lets CursorAdapter close it before the database closes;
	 * failures are swallowed so teardown always finishes.
	 */
	@Override
    public void onDestroy() {
        super.onDestroy();
        try {
        	if (mGamesAdapter != null) {
        		mGamesAdapter.changeCursor(null);
        	}
        	if (cGameDb != null) {
            	cGameDb.close();
        	}
        } catch (Exception ex) {}
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// The location search stops while the screen is away; onResume starts it again.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		// Cancelling the countdown keeps its onFinish from restarting a location search while the
		// screen is away.
		mGpsSearchCountdown.cancel();
    	try {
    		if (cGameDb != null) {
    			cGameDb.close();
    		}
    	} catch (Exception ex) {}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_list_activity);
    	

		mActivityHelper.onPostCreate(savedInstanceState);
        
        // Any non-null "quit" extra finishes the screen as soon as it is created.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("quit") != null) {
				finish();
			}
		}
    }

    @Override
    public void onResume() {
        super.onResume();
        
    	// Mode 0 is the private mode; the same "instakiller" file supplies the user id, token and
    	// push registration key.
    	SharedPreferences settings = getApplicationContext().getSharedPreferences("instakiller", 0);
    	userId = settings.getInt("user_id", 0);
    	
    	// A new database object is opened because onPause closed the previous one.
    	cGameDb = new GameDatabase(this);
    	cGameDb.open();
    	
    	// The cursor of the adapter being replaced is closed.
    	if (mGamesAdapter != null) {
    		mGamesAdapter.changeCursor(null);
    	}
    	// autoRequery is false, and the constructor reads its column indexes from this cursor, so
    	// the query result must be non-null.
    	mGamesAdapter = new GamesAdapter(this, cGameDb.getGamesList(userId), false);
    	
    	setListAdapter(mGamesAdapter);
    	
		// No token leads to login, a token with an unverified user leads to verification, and only
		// a verified user reaches the list setup below.
		String token = settings.getString("token", null);
		// check if this user has auth token
		if (token != null) {
			// user is authorized
			if (UserHandler.isUserVerified(getApplicationContext())) {
				AdView adView = (AdView) findViewById(R.id.adView);
				
		        on_dot_1 = (ImageView) findViewById(R.id.marker_on_1);
		        off_dot_1 = (ImageView) findViewById(R.id.marker_off_1);
		        on_dot_2 = (ImageView) findViewById(R.id.marker_on_2);
		        off_dot_2 = (ImageView) findViewById(R.id.marker_off_2);
		        on_dot_3 = (ImageView) findViewById(R.id.marker_on_3);
		        off_dot_3 = (ImageView) findViewById(R.id.marker_off_3);
				
				gHolder = (RelativeLayout)findViewById(R.id.games_holder);
				dotHolder =(LinearLayout)findViewById(R.id.swipe_dot_holder);
				
				vf = (ViewFlipper) findViewById(R.id.fue_holder);
				
				// The first-use flag is stored before the tutorial shows, so leaving midway still
				// skips it next time; the list and ad stay hidden and no fetch runs until the last
				// swipe calls fetchGames(true).
				if(!UserHandler.hasUserSeenFirstUse(getApplicationContext())){
					UserHandler.setHasUserSeenFirstUse(getApplicationContext());
					gHolder.setVisibility(View.GONE);
					adView.setVisibility(View.GONE);
					
					RelativeLayout actionbar = (RelativeLayout) findViewById(R.id.actionbar);
					
					// Raises the action bar above its siblings so the flipper shown below does not
					// cover it.
					actionbar.bringToFront();
					
					gestureDetector = new GestureDetector(new MyGestureDetector());
					
					vf.setVisibility(View.VISIBLE);
					dotHolder.setVisibility(View.VISIBLE);
					
					// Returning true consumes every touch on the flipper, so the gesture detector
					// receives the whole down-move-up sequence it needs to recognise a fling.
					vf.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent event) {
							// the flipper always consumes the touch
							gestureDetector.onTouchEvent(event);
							return true;
						}});

				} else {
					gHolder.setVisibility(View.VISIBLE);
					vf.setVisibility(View.GONE);
					
			    	// A recorded "no_ads" purchase hides the banner; otherwise a new ad request is
			    	// made on each resume.
			    	if (PurchaseHandler.getItemPurchased("no_ads", this)) {
			    		adView.setVisibility(View.GONE);
			    	} else {
			    		adView.setVisibility(View.VISIBLE);
			    		AdRequest request = new AdRequest();
						adView.loadAd(request);
			    	}
					
					dotHolder.setVisibility(View.GONE);
				
					// fetch games
					boolean forceGet = false;
					Bundle extras = getIntent().getExtras();
					if (extras != null) {
						String action = extras.getString("extra_action");
						
						if (action != null) {
							if (action.equals("refresh_cache")) {
								forceGet = true;
							}
						}
					}
					fetchGames(forceGet);
				}
				
				// Registration runs when the handler asks for the device token to be sent or no
				// key is stored yet; the broadcast PendingIntent identifies this app to the
				// registration service.
				if (UserHandler.shouldSendDeviceToken(getApplicationContext()) || settings.getString("c2dm_reg_key", null) == null) {
					// register C2DM service
			        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
			        registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
			        registrationIntent.putExtra("sender", "sender@push.example");
			        // C2DM's registration service lives in Google Services Framework; naming its
			        // package makes the intent explicit, which the host (Android 5 and later) requires.
			        registrationIntent.setPackage("com.google.android.gsf");
			        startService(registrationIntent);
				}
			} else {
				Intent gameIntent = new Intent(this, VerifyActivity.class);
				startActivity(gameIntent);
			}
		} else {
			Intent gameIntent = new Intent(this, LoginActivity.class);
			startActivity(gameIntent);
		}
    }
    
    /**
     * The location search and the background refresh start together and run independently; the
     * refresh never waits for a fix.
     */
    private void fetchGames(boolean forceGet) {
    	startLocationWithAccuracy(Criteria.ACCURACY_FINE);
		new GetGamesTask().execute(forceGet);
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.prefs_menu, menu);
        return true;
    }
    
    /**
     * Returns true for every item, including ones not matched below.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	Intent createIntent;
    	
        switch (item.getItemId()) {
        case R.id.prefs:
            // Launch preferences activity
            createIntent = new Intent(this, PrefsActivity.class);
            startActivity(createIntent);
            break;
        case R.id.refresh:
        	mFlurry.saveFlurryEvent("refresh_game_list", "activity", getTag());
        	
        	// The refresh state is cleared here on the main thread, and the task, given true,
        	// clears it again before refreshing.
        	GameHandler.clearRefresh(this);
        	
        	new GetGamesTask().execute(true);
            break;
        case R.id.new_game:
            createIntent = new Intent(this, CreateGameActivity.class);
            startActivity(createIntent);
            break;
        }
        return true;
    }
    
    /**
     * Picks the best enabled provider for the given accuracy at medium power and does nothing when
     * none qualifies; a last known fix is used as is, otherwise a 10 s countdown starts and
     * updates are requested every 1000 ms with no minimum distance.
     */
    private void startLocationWithAccuracy(int accuracy) {
		
		// Replaced on each call, so removeUpdates elsewhere acts on whichever manager was fetched
		// most recently.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		
		crit.setPowerRequirement(Criteria.POWER_MEDIUM);
		crit.setAccuracy(accuracy);
		
        provider = locationManager.getBestProvider(crit, true);
        if(provider!=null){

            // Get the location from the given provider
        	mLocation = locationManager.getLastKnownLocation(provider);
            
            if (mLocation == null) {
            	mGpsSearchCountdown.start();
            	locationManager.requestLocationUpdates(provider, 1000, 0, this);
            }
        }
	}
	
	// count down timer for gps scans
	CountDownTimer mGpsSearchCountdown = new CountDownTimer(10000, 10000) {
		
		public void onTick(long millisUntilFinished) {
			// do nothing
		}

		public void onFinish() {
			locationManager.removeUpdates(GameListActivity.this);
			
			if (!hasFetched) {
				startLocationWithAccuracy(Criteria.NO_REQUIREMENT);
			}
		}
	};

	/**
	 * Every update replaces mLocation; only the first stops further updates, marks the fetch done
	 * and cancels the retry countdown.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		
		if (!hasFetched) {
			locationManager.removeUpdates(this);
			hasFetched = true;
			
			mGpsSearchCountdown.cancel();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
	
	/**
	 * The Boolean parameter forces a refresh; the result is 0 on success and null on any
	 * exception, and onPostExecute reloads the list only for a non-null result.
	 */
	private class GetGamesTask extends  AsyncTask<Boolean, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			// Switches the action bar's refresh button to its busy state; onPostExecute switches
			// it back.
			mActivityHelper.setRefreshActionButtonCompatState(true);
		}

        @Override
        protected Integer doInBackground(Boolean... params) {
        	Integer refreshResult = null;
        	
        	try {
        		if (params[0]) {
        			GameHandler.clearRefresh(getApplicationContext());
        		}
        		GameHandler.refreshGames(userId, getApplicationContext());
        	} catch (Exception ex) {
        		return refreshResult;
        	}
        	refreshResult = 0;
        	
			return refreshResult;
        }

        @Override
        protected void onPostExecute(Integer result) {
			try {

				mActivityHelper.setRefreshActionButtonCompatState(false);
				
				if (result != null) {
					// The user id is read again from preferences and shadows the field for this
					// reload.
					SharedPreferences settings = getApplicationContext().getSharedPreferences("instakiller", 0);
					Integer userId = settings.getInt("user_id", 0);
					
					// changeCursor closes the previous cursor; any failure while querying or
					// swapping, for instance after the database has been closed, is logged rather
					// than thrown.
					Cursor c = cGameDb.getGamesList(userId);
					mGamesAdapter.changeCursor(c);
					mGamesAdapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				Log.e("GameListActivity", "GetGamesTask", ex);
			}
		}
	}

	/**
	 * Tag attached to each row's container so the shared click listener can route by id and status
	 * without going back to the cursor.
	 */
	public class ClickGame {
		private int gameId;
		private String gameStatus;
		
		public ClickGame(int gameId, String gameStatus) {
			this.gameId = gameId;
			this.gameStatus = gameStatus;
		}

		public int getGameId() {
			return gameId;
		}

		public void setGameId(int gameId) {
			this.gameId = gameId;
		}

		public String getGameStatus() {
			return gameStatus;
		}

		public void setGameStatus(String gameStatus) {
			this.gameStatus = gameStatus;
		}
	}
	
	/**
	 * Rows whose status equals "started" or "complete" exactly open GameActivity; every other
	 * status opens PendingGameListActivity, both carrying the game id.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
			public void onClick(View v) {
				ClickGame cg = (ClickGame)v.getTag();
				
				if (cg != null && (cg.getGameStatus().equals("started") || cg.getGameStatus().equals("complete"))) {
					Intent gameIntent = new Intent(GameListActivity.this, GameActivity.class);
					gameIntent.putExtra("game_id", cg.getGameId());
				
					startActivity(gameIntent);
				} else {
					Intent gameIntent = new Intent(GameListActivity.this, PendingGameListActivity.class);
					gameIntent.putExtra("game_id", cg.getGameId());
				
					startActivity(gameIntent);
				}
				
			}
	};
	
	/**
	 * Binds one row per game; it keeps a list of statuses parallel to cursor positions so each row
	 * can compare its status with its neighbours to decide on headers, dividers and end-of-group
	 * decoration.
	 */
	private class GamesAdapter extends CursorAdapter implements FilterQueryProvider {
        private final LayoutInflater mInflater;
        private Context ctx;
        /**
         * Status of each cursor position as bound so far, indexed by position.
         */
        private ArrayList<String> statuses;

		public void notifyDataSetChanged() {
		    super.notifyDataSetChanged();
		}
		
		public GamesAdapter(Context context, Cursor c, boolean autoRequery) {
		    super(context, c, autoRequery);
		    ctx = context;
		    mInflater = LayoutInflater.from(ctx);
		    statuses = new ArrayList<String>();
		    
	        // Indexes are cached once from the first cursor, so every cursor given later through
	        // changeCursor must have the same column layout; getColumnIndex gives -1 for a missing
	        // column.
	        clmGameId = c.getColumnIndex("game_id");
	        clmGameName = c.getColumnIndex("game_name");
	        clmGameCreated = c.getColumnIndex("game_created");
	        clmGameStatus = c.getColumnIndex("game_status");
	        clmTargetPicture = c.getColumnIndex("target_picture");
	        
	        clmUserPlayerStatus = c.getColumnIndex("player_status");
	        clmPlayersTotal = c.getColumnIndex("total_players");
	        clmPlayersJoined = c.getColumnIndex("joined_players");
	        clmPlayersAlive = c.getColumnIndex("alive_players");
			clmPlayersDead = c.getColumnIndex("dead_players");
	        
	        clmWinnerPlayerId = c.getColumnIndex("winner_player_id");
	        clmWinnerImageUrl = c.getColumnIndex("winner_picture");
	        
	        clmUserPlayerId = c.getColumnIndex("player_id");
	        clmYouGotKilledPhotoUrl = c.getColumnIndex("kill_photo");
		}
		
		/**
		 * Filtering produces no cursor.
		 */
		@Override
		public Cursor runQuery(CharSequence constraint) {
		    return null;
		}

		private int clmGameId;
        private int clmGameName;
        private int clmGameCreated;
        private int clmGameStatus;
        private int clmTargetPicture;
        
        private int clmPlayersDead;
        private int clmUserPlayerStatus;
		private int clmPlayersTotal;
        private int clmPlayersJoined;
        private int clmPlayersAlive;
        
        private int clmWinnerPlayerId;
        private int clmWinnerImageUrl;
        
        private int clmUserPlayerId;
        private int clmYouGotKilledPhotoUrl;
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    // Inflate a new view here and return it...
		    return mInflater.inflate(R.layout.game_list_item, parent, false);
		}
		
		@Override
		public void bindView(View convertView, Context ctx, Cursor cursor) {
			int position = cursor.getPosition();

			TextView tv = (TextView) convertView.findViewById(R.id.game_name);
			TextView status = (TextView) convertView.findViewById(R.id.status);
			RelativeLayout buttons = (RelativeLayout) convertView.findViewById(R.id.buttons_section);
			TextView game_id = (TextView) convertView.findViewById(R.id.game_id);
			ImageView targetImg = (ImageView) convertView.findViewById(R.id.target_img);
			ImageView winnerBanner = (ImageView) convertView.findViewById(R.id.winner_banner);
			
			TextView header = (TextView) convertView.findViewById(R.id.title_header);
			
			ImageView clouds_top = (ImageView) convertView.findViewById(R.id.clouds_top);
			ImageView rolled_paper = (ImageView) convertView.findViewById(R.id.rolled_paper);
			
			TextView divider = (TextView) convertView.findViewById(R.id.divider);
			
			TextView title_sub_header = (TextView) convertView.findViewById(R.id.title_sub_header);
			
			RelativeLayout container = (RelativeLayout) convertView.findViewById(R.id.container);
			container.setOnClickListener(mClickListener);
			
			Integer gameId = cursor.getInt(clmGameId);
			String gameName = cursor.getString(clmGameName);
			Long created = cursor.getLong(clmGameCreated);
			String statusStr = cursor.getString(clmGameStatus);
			String targetPicUrl = cursor.getString(clmTargetPicture);
			Integer playersTotal = cursor.getInt(clmPlayersTotal);
			Integer playersDead = cursor.getInt(clmPlayersDead);
			Integer playersAlive = cursor.getInt(clmPlayersAlive);
			Integer playersJoined = cursor.getInt(clmPlayersJoined);
			String userPlayerStatus = cursor.getString(clmUserPlayerStatus);
			Integer playerId = cursor.getInt(clmUserPlayerId);
			Integer winnerPlayerId = cursor.getInt(clmWinnerPlayerId);
			String winnerUrl = cursor.getString(clmWinnerImageUrl);
			String youGotKilledPhoto = cursor.getString(clmYouGotKilledPhotoUrl);
			
			header.setVisibility(View.GONE);
			
			// The tag is replaced on every bind because list rows are recycled for other games.
			container.setTag(new ClickGame(gameId, statusStr));
			
			// prob a better way of doing this
			if (statuses.size() == position) {
				statuses.add(position, statusStr);
			} else {
				statuses.remove(position);
				statuses.add(position, statusStr);
			}
			
			divider.setVisibility(View.VISIBLE);
			rolled_paper.setVisibility(View.GONE);
			title_sub_header.setVisibility(View.GONE);
			winnerBanner.setVisibility(View.GONE);
			
			targetImg.setBackgroundResource(R.drawable.target_2x);
			
			// A row ends its status group, showing rolled paper instead of the divider, when the
			// next row's status is already known and differs, or when it is the last row; if the
			// next row has not been bound yet the divider stays.
			if (cursor.getCount() > (position + 1)) {
				if (statuses.size() > (position + 1)) {
					if (!statuses.get((position + 1)).equals(statusStr)) {
						rolled_paper.setVisibility(View.VISIBLE);
						divider.setVisibility(View.GONE);
					}
				}
			} else {
				rolled_paper.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
			}
			
			clouds_top.setVisibility(View.GONE);
			
			// Clouds appear only above the first row.
			if (position == 0) {
				clouds_top.setVisibility(View.VISIBLE);
			}
			
			// A header with the capitalised status and its subtitle opens each group: with
			// statuses [started, started, pending], row 0 always gets one, row 1 does not, and row
			// 2 shows a header for pending.
			if ((position - 1) >= 0) {
				try {
					if(statuses.get((position - 1)).equals(statusStr)){
						header.setVisibility(View.GONE);
					} else {
						header.setVisibility(View.VISIBLE);
						String head = "Status: <b>" + CloudTextUtils.upperCaseFirst(statusStr) + "</b>";
						header.setText(Html.fromHtml(head));
				        title_sub_header.setVisibility(View.VISIBLE);
				        title_sub_header.setText(getText(statusStr));
					}
				} catch (Exception ex) {}
				
			} else {
				header.setVisibility(View.VISIBLE);
				String head = "Status: <b>" + CloudTextUtils.upperCaseFirst(statusStr) + "</b>";
				header.setText(Html.fromHtml(head));
		        title_sub_header.setVisibility(View.VISIBLE);
		        title_sub_header.setText(getText(statusStr));
			}
			
			game_id.setText(gameId.toString());
			tv.setText(gameName);

			// Player status decides the buttons: "pending" shows join and decline, "alive" keeps
			// the section with those two hidden and tags the control button, and anything else
			// hides the section.
			Boolean showPending = false;
			Boolean showReady = false;

			if (userPlayerStatus.equals("pending")) {
				showPending = true;
			} else if (userPlayerStatus.equals("alive")) {
				showReady = true;
			}

			// Default message for statuses not handled below, e.g. 3 joined of 6 gives "3 of 6
			// Assassins joined".
			String msg = String.valueOf(playersJoined) + " of " +  playersTotal + " Assassins joined";
			
			// The tag is the URL whose image was last queued for this view and is emptied until
			// one is queued; even positions get one sticker and odd positions the other as a
			// placeholder.
			targetImg.setTag("");
			
			targetImg.setBackgroundResource(R.drawable.target_2x);
			
			if ((position % 2) == 0) {
				targetImg.setImageResource(R.drawable.bridget_sticker_head_2x);
			} else {
				targetImg.setImageResource(R.drawable.hairy_sticker_head_2x);
			}
			
			// Started games are matched case-insensitively; a living player sees the target
			// picture and, say, 4 joined with 3 alive and 1 dead gives "4 of 4 remaining".
			if (statusStr.equalsIgnoreCase("started")) {
				if (userPlayerStatus.equals("alive")) {
					try {
						targetImg.setTag(targetPicUrl);
						mDrawableManager.queueDrawableFetch(targetPicUrl, targetImg, GameListActivity.this);
					} catch (Exception ex) {}
					
					msg = playersJoined + " of " + (playersAlive + playersDead) + " remaining";
					
				} else {
					// A player no longer alive in a started game sees the skull in place of a
					// target.
					targetImg.setImageResource(R.drawable.skull_and_bones_2x);
					
					msg = "you got taken out!\n" + playersJoined + " remaining";
				}
			} else if (statusStr.equalsIgnoreCase("complete")) {
				// The winner's picture is queued first; a user who did not win gets the kill photo
				// queued after it on the same view, and the tag moves to that photo.
				if (winnerPlayerId != null) {
					try {
						targetImg.setTag(winnerUrl);
						mDrawableManager.queueDrawableFetch(winnerUrl, targetImg, GameListActivity.this);
						
						if (winnerPlayerId.equals(playerId)) {
							winnerBanner.setVisibility(View.VISIBLE);
							
							msg = "You won this assignment!\ntap to see story...";
						} else {
							msg = "You have been retired.\ntap to see story...";
							
							targetImg.setTag(youGotKilledPhoto);
							mDrawableManager.queueDrawableFetch(youGotKilledPhoto, targetImg, GameListActivity.this);
						}
					} catch (Exception ex) {}
				}
			}

			status.setText(msg);

			// Listeners are set on every bind because recycled rows carry another game's id in the
			// button tags.
			if (showPending) {
				buttons.setVisibility(View.VISIBLE);
				
				Button join = (Button) convertView.findViewById(R.id.join);
				join.setTag(gameId);
				
				Button decline = (Button) convertView.findViewById(R.id.decline);
				decline.setTag(gameId);
				
				// Join sends the acceptance in the background and marks the game joined locally at
				// once; a failure in either call start or local update shows the toast.
				join.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
					try {
						Integer id = (Integer)v.getTag();
						
		                new AcceptDeclineGame().execute(0, id);
		                
		                cGameDb.setJoinedGame(id, userId);
					} catch (Exception ex) {
						Toast t = Toast.makeText(GameListActivity.this, "Oops. There was a problem joining the game. Try again!", Toast.LENGTH_SHORT);
						t.show();
					}
	                }
	            });
	            
	            // Decline starts its task outside the try, so only a failing local update shows
	            // the toast.
	            decline.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	Integer id = (Integer)v.getTag();
	                	
	                	new AcceptDeclineGame().execute(1, id);
	                	
	                	try {
	                    	cGameDb.setDeclinedGame(id, userId);
	                    } catch (Exception ex) {
	                    	Toast t = Toast.makeText(GameListActivity.this, "Oops. There was a problem declining the game. Try again!", Toast.LENGTH_SHORT);
	                		t.show();
	                    }
	                }
	            });

				join.setVisibility(View.VISIBLE);
				decline.setVisibility(View.VISIBLE);

			} else if (showReady) {
				buttons.setVisibility(View.VISIBLE);
	            
	            Button join = (Button) convertView.findViewById(R.id.join);
				Button decline = (Button) convertView.findViewById(R.id.decline);
				Button control = (Button) convertView.findViewById(R.id.control);

				join.setVisibility(View.GONE);
				decline.setVisibility(View.GONE);

				control.setTag(gameId);
			} else {
				buttons.setVisibility(View.GONE);
			}
		}

		/**
		 * Lowercases the status and maps it to its subtitle resource; "timeout" uses the expired
		 * text and any unknown status gives an empty string.
		 */
		private String getText(String type) {
			return "started".equals(type.toLowerCase()) ?
				ctx.getString(R.string.subtitle_text_started) :
				"ready".equals(type.toLowerCase()) ?
						ctx.getString(R.string.subtitle_text_ready) :
				"pending".equals(type.toLowerCase()) ?
						ctx.getString(R.string.subtitle_text_pending) :
				"complete".equals(type.toLowerCase()) ?
						ctx.getString(R.string.subtitle_text_complete) :
				"timeout".equals(type.toLowerCase()) ?
						ctx.getString(R.string.subtitle_text_expired) :
					"";
		}

	}
	
	/**
	 * The first parameter chooses the action, 0 to accept and anything else to decline, and the
	 * second is the game id; failures are printed and onPostExecute runs either way.
	 */
	private class AcceptDeclineGame extends  AsyncTask<Integer, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			mActivityHelper.setRefreshActionButtonCompatState(true);
		}

        @Override
        protected Void doInBackground(Integer... params) {
        	try {
        		if (params[0] == 0) {
        			// Acceptance sends coordinates 0,0 when no location has been found yet.
        			Double lat = 0.0;
        			Double lng = 0.0;
        			if (mLocation != null) {
        				lat = mLocation.getLatitude();
        				lng = mLocation.getLongitude(); 
        			}
        			GameHandler.acceptGame(params[1], lat, lng, getApplicationContext());
        		} else {
        			GameHandler.declineGame(params[1], getApplicationContext());
        		}
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
			return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        	mActivityHelper.setRefreshActionButtonCompatState(false);
        	
        	// The screen's database is closed while it is paused; onResume reads the list again.
        	if (cGameDb.isDbOpen()) {
        		mGamesAdapter.changeCursor(cGameDb.getGamesList(userId));
				mGamesAdapter.notifyDataSetChanged();
        	}
		}
	}
	
	/**
	 * Switches off the dot for prevCounter and on the dot for counter; a value outside 0 to 2
	 * changes nothing.
	 */
	private void swapDots() {
    	if(prevCounter == 0){
			on_dot_1.setVisibility(View.GONE);
			off_dot_1.setVisibility(View.VISIBLE);
    	} else if (prevCounter == 1){
    		on_dot_2.setVisibility(View.GONE);
    		off_dot_2.setVisibility(View.VISIBLE);
    	} else if (prevCounter == 2){
    		on_dot_3.setVisibility(View.GONE);
			off_dot_3.setVisibility(View.VISIBLE);
    	}
    	
		if(counter == 0){
    		on_dot_1.setVisibility(View.VISIBLE);
    		off_dot_1.setVisibility(View.GONE);
    	} else if (counter == 1){
    		on_dot_2.setVisibility(View.VISIBLE);
    		off_dot_2.setVisibility(View.GONE);
    	} else if (counter == 2){
    		on_dot_3.setVisibility(View.VISIBLE);
			off_dot_3.setVisibility(View.GONE);
    	} 

    }
    /**
     * Each animation moves the view horizontally by one full parent width over 300 ms with
     * acceleration; this one starts one width to the right and ends in place.
     */
    private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
    }

    private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    /**
     * The reverse pair for backward swipes: entering from one width to the left, and below,
     * leaving one width to the right.
     */
    private Animation inFromLeftAnimation() {
        Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
    }

    private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
    }

	/**
	 * A fling counts only if vertical drift is at most 250 px, horizontal travel exceeds 120 px
	 * and horizontal speed exceeds 200 px/s: a swipe from x=400 to x=200 at 500 px/s with 30 px
	 * drift turns the page.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;
            // right to left swipe
            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                vf.setInAnimation(inFromRightAnimation());
                vf.setOutAnimation(outToLeftAnimation());
                // A left swipe on the last page closes the tutorial, shows the list and forces a
                // refresh; the ad view stays hidden until the next resume decides on it.
                if(counter==2){
                	counter = 2;
                	vf.setVisibility(View.GONE);
                	dotHolder.setVisibility(View.GONE);
                	gHolder.setVisibility(View.VISIBLE);
                	
                	fetchGames(true);
                	
                } else {
                	prevCounter = counter;
                	counter++; 
                	vf.showNext();
                	swapDots();
                }
                
            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                vf.setInAnimation(inFromLeftAnimation());
                vf.setOutAnimation(outToRightAnimation());
                // A right swipe on the first page does nothing.
                if(counter==0){
                	counter = 0;
                } else {
                	prevCounter = counter;
                	counter--;
                	vf.showPrevious();
                	swapDots();
                }
            } 
            // The result does not matter, because the flipper's touch listener always returns true
            // itself.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
