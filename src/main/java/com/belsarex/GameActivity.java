/*
 * Shows one game's details from the local database: a list header with the game title, the current
 * target's photo, map and last-seen place, and below it the stream of kills rendered by
 * KillListAdapter. onResume opens the database, builds the header once and fills it through
 * handleTopAreaKillDetails, then attaches the adapter and starts a location search.
 * handleTopAreaKillDetails stores playerid and gameStatus in fields; the location send and the row
 * styling read them later, so it must run first. The first location fix found is sent to the
 * server once per activity instance, with a ten-second timer that retries at lower accuracy when
 * no fix arrives.
 */
package com.belsarex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belsarex.handler.GameHandler;
import com.belsarex.handler.LocationHandler;
import com.belsarex.utils.DateUtil;
import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.GameDatabase;
import com.belsarex.utils.PurchaseHandler;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

/**
 * GameActivity displays information about the Game the user
 * is involved in. We get user info and game info primarily from the
 * local SQLLite database.
 */
public class GameActivity extends BaseListActivity implements LocationListener {
	
    /**
     * Returns the screen's name; it is also passed as the last argument of the analytics event
     * logged from the options menu.
     */
    @Override
    protected String getTag() {
        return "game_details";
    }
	/**
	 * Opened in onResume, reused on later resumes, and closed in onDestroy.
	 */
	GameDatabase cGameDb;
	/**
	 * Becomes true on the first fix received through onLocationChanged and is never reset, so
	 * later fixes only refresh mLocation.
	 */
	boolean hasFetched = false;
	LocationManager locationManager;
	String provider;
    private DrawableManager mDrawableManager = new DrawableManager();
    /**
     * Current user id read from shared preferences in onCreate; 0 when no id is stored.
     */
    private int uid = 0;
    private int gameid = 0;
    /**
     * Player id taken from the game details query; SendLocationTask reports the location under
     * this id.
     */
    private int playerid = 0;
    /**
     * The target's player id, passed to ConfirmKillActivity when the camera wrapper is tapped.
     */
    private int targetplayerid = 0;
    /**
     * gameStatus decides the finished layout and the polaroid row style; seenSince is read by
     * GetGoogleLocationTask after it completes.
     */
    private String gameStatus,seenSince;
    private Double targetLat = null;
    private Double targetLong = null;
    private Location mLocation;
    /**
     * Set true in onCreate and false once a SendLocationTask finishes, so later fixes in this
     * activity instance are not sent again.
     */
    private Boolean sendLocationUp = false;
    /**
     * List header view, kept across resumes so it is inflated and added only once.
     */
    private RelativeLayout topSection = null;
	
	// UI elements
	private ImageView img, img_map, img_cam;
	private RelativeLayout img_cam_wrapper;
	private RelativeLayout gameTitleWrapper, imgWrapper, mapWrapper, winner_wrapper;
	private TextView name, gameTitle, gameSubTitle, locationText;
	private ImageView winnerBanner, winner_photo;
    
    
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	
    	// Closing errors are swallowed so the destroy path always completes.
    	try {
    		if(cGameDb != null ) {
    			cGameDb.close();
    		}
    		
    	} catch (Exception e) {
    		
    	}
    }
    
    @Override
    public void onPause(){
    	super.onPause();
    	// The location search stops while the screen is away; onResume starts it again.
    	if (locationManager != null) {
    		locationManager.removeUpdates(this);
    	}
    	// The timer is cancelled as well; if it were left running, its onFinish would register for
    	// location updates again while paused.
    	mGpsSearchCountdown.cancel();
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assignment_activity);
        
        // The helper is inherited from BaseListActivity and must be called after setContentView,
        // because it sets the title on the inflated layout.
        mActivityHelper.onPostCreate(savedInstanceState);
        mActivityHelper.setTitle("Game Details");
        
        
        // The stored user id is needed later by getGameDetails to select this user's row for the
        // game.
        SharedPreferences settings = getApplicationContext().getSharedPreferences("instakiller", Context.MODE_PRIVATE);
        uid = settings.getInt("user_id", 0);
				
        sendLocationUp = true;
	      

    }
    
    /**
     * onResume fires when the user returns to the activity
     */
    @Override
    public void onResume(){
    	super.onResume();
    	
        //clear cache so we know we are up to date
        ListView lv = getListView();
        // Drops the list's current child views so the rows are rebuilt from fresh database data on
        // each resume.
        lv.removeAllViewsInLayout();
    	
    	
		//Get intent extras
		Bundle extras = getIntent().getExtras();
		// Re-read on every resume; when the extra is missing the id is 0.
		gameid = extras.getInt("game_id", 0);
		
		// One database serves every resume and is closed in onDestroy.
		if (cGameDb == null) {
			cGameDb = new GameDatabase(this);
		}
        

		// Any exception in this block, such as a failed open or query, ends the activity through
		// finish().
		grabLayout();
		
		try {
			cGameDb.openReadOnly();

			// The cursor is handed to the adapter, which registers it with the activity through
			// startManagingCursor.
			Cursor cKills = cGameDb.getKillStream(gameid);

			KillListAdapter kla = new KillListAdapter(this, cKills, false);
            getListView().setFastScrollEnabled(true);
			
			// the top game section is a list header built from the kill list item layout
	        LayoutInflater mInflater = LayoutInflater.from(this);
	        
        	// addHeaderView is called only on the first resume, before setListAdapter attaches the
        	// adapter; adding it on every resume would stack duplicate headers.
        	if (topSection == null){
	        	topSection = (RelativeLayout) mInflater.inflate(
		                R.layout.kill_list_item, getListView(), false);
		        getListView().addHeaderView(topSection);        		
        	}
        	final RelativeLayout top_of_game_section = (RelativeLayout) topSection.findViewById(R.id.top_of_game_section);
        	top_of_game_section.setVisibility(View.GONE);
        	
        	// The header reuses the kill row layout. It ends up showing only the top game section,
        	// with the kill row part hidden.
        	final RelativeLayout kill_list_container = (RelativeLayout) topSection.findViewById(R.id.kill_list_container);
        	top_of_game_section.setVisibility(View.VISIBLE);
        	kill_list_container.setVisibility(View.GONE);
        	
        	// Must run before startLocationWithAccuracy, because it loads playerid, the id the
        	// location send uses.
        	handleTopAreaKillDetails(topSection);
	        setListAdapter(kla);
			
			// Fine accuracy is tried first; the countdown falls back to no requirement if no fix
			// arrives in ten seconds.
			startLocationWithAccuracy(Criteria.ACCURACY_FINE);
			
			
		} catch (Exception e) {
			// close the screen on failure
			finish();
		}
		
		final TextView shareMe = (TextView)findViewById(R.id.share_text_display);
		shareMe.setVisibility(View.GONE);
		// The share prompt appears only when GameHandler has its show flag set and holds both a
		// kill id and a photo url. The flag is cleared right after, so the prompt shows on this
		// one resume.
		if (GameHandler.getShowKillText() && GameHandler.getCurrentKillToShareId()!= null && GameHandler.getCurrentKillPhotoUrl()!= null){
			shareMe.setVisibility(View.VISIBLE);
			shareMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(GameActivity.this, ShareKillActivity.class);
					
					// The url is read when the prompt is tapped, not when the listener is created.
					i.putExtra("url", GameHandler.getCurrentKillPhotoUrl());
					startActivity(i);
				}
				
			});
			GameHandler.setShowKillText(false);
			
		}		
    }

    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    /**
     * Switches the header to the ended-game look, for a finished game or for a player who is dead
     * or has quit. Winner details appear only when the winner query returns a row. The camera, map
     * and say-cheese areas are hidden, and an ad loads unless "no_ads" was purchased.
     */
    private void handleKilledOrFinishedGame(){
		Cursor cursorRankings = cGameDb.getWinnerForGameId(gameid);
		
		if (cursorRankings != null){
			if (cursorRankings.moveToFirst()){
				winner_wrapper.setVisibility(View.VISIBLE);
				// The avatar placeholder shows until the fetched winner photo arrives. The url is
				// stored as the view's tag before the fetch is queued.
				winner_photo.setImageResource(R.drawable.icon_avatar);
					winner_photo.setTag(cursorRankings.getString(cursorRankings.getColumnIndex("player_image")));
					mDrawableManager.queueDrawableFetch(cursorRankings.getString(cursorRankings.getColumnIndex("player_image")), winner_photo, this);
					// Overwrites any subtitle set by the caller. A dead player's "You got taken
					// out!" becomes, for example, "Sam won" when a winner row exists.
					gameSubTitle.setText(cursorRankings.getString(cursorRankings.getColumnIndex("player_name")) + " won");
					winnerBanner.setVisibility(View.VISIBLE);
			}
				
		}
		
		locationText.setText("This will be permanently recorded in the cloud!");
			mapWrapper.setVisibility(View.GONE);
			img_cam_wrapper.setVisibility(View.GONE);
			RelativeLayout rltohide = (RelativeLayout)findViewById(R.id.say_cheese_wrapper);
			rltohide.setVisibility(View.GONE);
			if (!PurchaseHandler.getItemPurchased("no_ads", this)){
				AdView adv = ((AdView)findViewById(R.id.adView));
				adv.setVisibility(View.VISIBLE);
				adv.loadAd(new AdRequest());
			}

		
		// Closed only after every column has been read, including in the path where no row was
		// found.
		if (cursorRankings != null){
			cursorRankings.close();
		}
    }
    
    
    
    // Start lightweight location updates if we haven't already gotten one
	// *** We run this every time the user views this page just in case it's an outdated location ***
	private void startLocationWithAccuracy(int accuracy) {
		// Get the location manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Medium power is requested together with the accuracy the caller asks for, either fine or
		// no requirement.
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		criteria.setAccuracy(accuracy);
		// Only enabled providers count; with none, nothing is requested and the countdown is not
		// started.
		provider = locationManager.getBestProvider(criteria, true);

		if (provider != null) {
			mLocation = locationManager.getLastKnownLocation(provider);

			// A cached fix is used at once and sent without waiting. Without one, updates are
			// requested every 1000 ms with no minimum distance, and the timer is started to limit
			// the wait.
			if (mLocation == null) {
				mGpsSearchCountdown.start();				
				
				locationManager.requestLocationUpdates(provider, 1000, 0, this);
			} else {
				if (sendLocationUp) {
					new SendLocationTask().execute(mLocation);
				}
			}

		}
	}
    
    private void grabLayout(){
 
    }
    
    
    
	/**
	 * Opens ConfirmKillActivity for the current target. Coordinates are attached only when a fix
	 * is known; otherwise the extras are absent.
	 */
	private void launchCameraIntent(){
				
		Intent i = new Intent(this, ConfirmKillActivity.class);
		if(mLocation != null){
			i.putExtra("latitude",  mLocation.getLatitude());
			i.putExtra("longitude", mLocation.getLongitude());			
		}		
	
		i.putExtra("player_id", targetplayerid);
		
		GameActivity.this.startActivityForResult(i, CAMERA_PIC_REQUEST);
	}
      
	
	/**
     * Location manager listener. Stops updates after the first fix
     * and sends it up if needed.
     */
    public void onLocationChanged(Location location) {
    	// Every fix refreshes mLocation, so launchCameraIntent always sends the newest
    	// coordinates.
    	mLocation = location;
    	if (!hasFetched){
    		// Only the first fix stops updates and the timer; later registrations stay active
    		// until onPause removes them.
    		locationManager.removeUpdates(GameActivity.this);
    		hasFetched = true;
    		mGpsSearchCountdown.cancel();
			if (sendLocationUp){
				new SendLocationTask().execute(location);
			}
    	}
    	
	}
    
    /**
     * Force stop the GPS search after ten seconds and retry with no accuracy requirement
     */
	CountDownTimer mGpsSearchCountdown = new CountDownTimer(10000, 10000) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
    		locationManager.removeUpdates(GameActivity.this);
			if(!hasFetched){
				startLocationWithAccuracy(Criteria.NO_REQUIREMENT);
			}
		}
	};
	
	
    
    /**
     * Request code passed to startActivityForResult for the kill confirmation screen.
     */
    private final int CAMERA_PIC_REQUEST = 1;
    
    public void onProviderDisabled(String provider) {
	}
	
	public void onProviderEnabled(String provider) {
		
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
    
    /**
     * OPTION MENU RELATED
     *
     * onCreateOptionsMenu(), onOptionsItemSelected() - Option Menu Inflators
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}    
	
	/**
	 * Every selection returns true, so the menu treats all items as handled, including ids without
	 * a case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent createIntent;
					
		// Handle item selection
		switch (item.getItemId()) {						
			case R.id.assassin_list:
				createIntent = new Intent(GameActivity.this, PendingGameListActivity.class);
				// The game id is forwarded so the pending list opens on this same game.
				createIntent.putExtra("game_id", gameid);
				startActivity(createIntent);		
				mFlurry.saveFlurryEvent("from_game_details_view_list", "activity", getTag());
				break;
	
			
		}
		return true;
	}

	
    /**
     * Binds the header's views and fills them from the game details row for (gameid, uid). The
     * camera button and its wrapper come from the activity layout, not the header. When the query
     * returns no row, the header keeps its unfilled views.
     */
    private void handleTopAreaKillDetails(View view){
        img = (ImageView) view.findViewById(R.id.img);
        img_map = (ImageView) view.findViewById(R.id.img_map);
        img_cam = (ImageView) findViewById(R.id.say_cheese_button);
        img_cam_wrapper = (RelativeLayout) findViewById(R.id.say_cheese_img_wrapper);
        name = (TextView) view.findViewById(R.id.name);

        gameTitle = (TextView) view.findViewById(R.id.game_title);
        gameSubTitle = (TextView) view.findViewById(R.id.game_subtitle);
        
        // for the top photo and background drop, we pass in the entire view to manipulate them
        gameTitleWrapper = (RelativeLayout) view.findViewById(R.id.game_title_wrapper);
        imgWrapper = (RelativeLayout) view.findViewById(R.id.img_wrap);

        locationText = (TextView) view.findViewById(R.id.location);

		mapWrapper = (RelativeLayout) view.findViewById(R.id.map_wrapper);
		winner_wrapper = (RelativeLayout) view.findViewById(R.id.winner_wrapper);
        winner_photo = (ImageView) view.findViewById(R.id.winner_photo);
        winnerBanner = (ImageView) view.findViewById(R.id.winner_banner);
        
        // The header's views are raised above their siblings so the overlapping photo, camera
        // button and title stay visible.
        gameTitleWrapper.bringToFront();
        imgWrapper.bringToFront();
        img.bringToFront();
        img_cam.bringToFront();
        img_cam_wrapper.bringToFront();
		img_cam_wrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				launchCameraIntent();				
			}
		});
		
		winner_wrapper.bringToFront();


        // customize the font face of the gameTitle TextView
        Typeface tf = Typeface.createFromAsset(
            getAssets(),
            "fonts/Bello_Pro.otf"
            );

        gameTitle.setTypeface(tf);
        
        
        Cursor cGame = cGameDb.getGameDetails(gameid, uid);
        if (cGame.moveToFirst()){
        	// retrieve all the values for the display
            String gameName = cGame.getString(cGame.getColumnIndex("game_name"));
            int totalplayers = cGame.getInt(cGame.getColumnIndex("total_players"));
            int joinedplayers = cGame.getInt(cGame.getColumnIndex("joined_players"));
            int deadplayers = cGame.getInt(cGame.getColumnIndex("dead_players"));
            int aliveplayers = cGame.getInt(cGame.getColumnIndex("alive_players"));
            gameStatus = cGame.getString(cGame.getColumnIndex("game_status"));
            String playerStatus = cGame.getString(cGame.getColumnIndex("player_status"));
            
            String targetPlayerImage = cGame.getString(cGame.getColumnIndex("target_image"));
            Double playerLat = cGame.getDouble(cGame.getColumnIndex("target_latitude"));
            Double playerLong = cGame.getDouble(cGame.getColumnIndex("target_longitude"));
            Date lastUpdated = new Date(cGame.getLong(cGame.getColumnIndex("target_last_update")));
            String targetGeocode = cGame.getString(cGame.getColumnIndex("target_geocode"));
            String targetName = cGame.getString(cGame.getColumnIndex("target_name"));
                        
            // Both ids are stored in fields so the location send and the camera launch can use
            // them later.
            playerid = cGame.getInt(cGame.getColumnIndex("player_id"));
            targetplayerid = cGame.getInt(cGame.getColumnIndex("current_target_id"));
            

            gameTitle.setText(gameName);
            // The player is counted among the alive players. For example, 5 alive players gives
            // "You versus 4 other Assassins.".
            gameSubTitle.setText("You versus " + String.valueOf(aliveplayers - 1) + " other Assassins.");
            
            
            
            // Check game status for killed or game finished
            if (gameStatus == null || !gameStatus.equalsIgnoreCase("started")){
            	handleKilledOrFinishedGame();
            } 
            // game is running, so we check for killed status
            else if(playerStatus.equals("dead")) {
	        	gameSubTitle.setText("You got taken out!");
	        	handleKilledOrFinishedGame();
	        } else if(playerStatus.equalsIgnoreCase("quit")) {
	        	gameSubTitle.setText("You resigned from this game!");
	        	handleKilledOrFinishedGame();
	        } else {
	            // set up our top level 'display' UI first.
	            try{ 
		            img.setTag(targetPlayerImage);
		            mDrawableManager.queueDrawableFetch(targetPlayerImage, img, this);
		    	    img.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    			    Intent i = new Intent(GameActivity.this, ViewImageSimpleActivity.class);
		    			    i.putExtra("url", (String)v.getTag());
		    	            GameActivity.this.startActivity(i);	
		    			}
		    		});
		    	    
		    	    // Builds a static map image request centred on the target's stored
		    	    // coordinates, with one red marker at the same point.
		    	    String url = "http://maps.google.com/maps/api/staticmap?center="+playerLat+","+playerLong+"&zoom=15&size=240x240&maptype=roadmap&markers=color:red%7Clabel:S%7C"+playerLat+","+playerLong+"&sensor=true";
		    	    img_map.setTag(url);
		    	    img_map.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				// The tapped map opens the full map view at the target's coordinates.
		    				if (playerLat != null && playerLong != null){
			    			    Intent i = new Intent(GameActivity.this, MapViewingActivity.class);
			    			    i.putExtra("latitude", playerLat);
			    			    i.putExtra("longitude", playerLong);
			    	            GameActivity.this.startActivity(i);	
		    				}
		    			}
		    		});

		            mDrawableManager.queueDrawableFetch(url, img_map, this);
	            } catch (Exception e) {
	           
	            }
	            // Must be set before the geocode task starts, because that task's onPostExecute
	            // reads seenSince for its text.
	            seenSince = (lastUpdated != null? DateUtil.formatDateForStream(lastUpdated, true):"");
	            

	            // A stored geocode that is null, empty or the literal string "null" is fetched
	            // again by reverse geocoding the target's coordinates; any other value is shown
	            // directly.
	            if(targetGeocode == null || targetGeocode.equals("") || targetGeocode.equals("null")) 
	            	new GetGoogleLocationTask().execute(playerLat, playerLong);
	            
	            else
	            	locationText.setText(getBaseContext().getString(R.string.last_seen) + "\n" + targetGeocode + "\n" + seenSince);
	            
	            
	            // The target name is wrapped in bold markup and rendered with Html.fromHtml.
	            name.setText(Html.fromHtml("Your Target: <b>" + targetName + "</b>"));
	        }
        }
    	

        
            
            if (cGame != null){
            	cGame.close();
            }
    }
    
    /**
     * GetGoogleLocationTask asynchronously gets the  Google reverse geocoded location and
     * updates the locationText string
     *
     */
    private class GetGoogleLocationTask extends AsyncTask<Double, Void, String> {
    	/*
         * This method will, in a separate thread, get the reverse geocoded location.
         */
    	@Override
		protected String doInBackground(Double... params) {
    		// An empty string is returned when the lookup throws, so the text then shows only the
    		// label and the seen-since time.
    		String result = "";
			try {
				result = LocationHandler.getGoogleData(params[0], params[1], GameActivity.this);
			} catch (Exception e) { }
    	 
    		
    		
    		return result;    	 
		}
    	/*
         * This method is called in the UI thread so will update 
         * the locationText string with the reverse geolocation data.
         */
        @Override
	    protected void onPostExecute(String result){
	    	try {
	    		// The header view may not be bound yet, so the text is set only when locationText
	    		// exists; any error is printed and ignored.
	    		if (locationText != null){
	    			locationText.setText(getBaseContext().getString(R.string.last_seen) + "\n" + result + "\n" + seenSince);
	    		}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}

	    } 
    }
    
    // Tag object for a kill row: the photo url and the kill id
    public class KillPhotoObj{
    	private String imgurl;
    	private Integer killId;
    	public KillPhotoObj(){}
    	public KillPhotoObj(String imgUrl,Integer id){
    		imgurl = imgUrl;
    		killId = id;
    	}
    	public String getImgurl() {
    		return imgurl;
    	}
    	public void setImgurl(String imgurl) {
    		this.imgurl = imgurl;
    	}
    	public Integer getKillId() {
    		return killId;
    	}
    	public void setKillId(Integer killId) {
    		this.killId = killId;
    	}
    	
    }
    
    /**
     * Renders each kill row from the kill stream cursor. Column indexes are looked up once in the
     * constructor, so every cursor it binds must have the same columns.
     */
    private class KillListAdapter extends CursorAdapter implements
    		FilterQueryProvider {

		private final LayoutInflater mInflater;
		
		private int clmKillId, clmKillerId, clmDeadGuyId, clmLatitude, clmLongitude, clmGeocode,
		clmStatus, clmKillPhoto, clmMessage, clmCreated, clmKillerName, clmKillerPhoto,
		clmDeadGuyName, clmDeadGuyPhoto;
		
		public KillListAdapter(Context context, Cursor c, boolean autoRequery) {
			// The cursor is handed to the activity, which manages it from here.
			super(context, c, autoRequery);		startManagingCursor(c);

			mInflater = LayoutInflater.from(context);
			
			// set our column map for quick ref.
			clmKillId = c.getColumnIndex("kill_id");
			clmKillerId = c.getColumnIndex("killer_id");
			clmDeadGuyId = c.getColumnIndex("dead_guy_id");
			clmLatitude = c.getColumnIndex("kill_lat");
			clmLongitude = c.getColumnIndex("kill_long");
			clmGeocode = c.getColumnIndex("kill_geocode");
			clmStatus = c.getColumnIndex("kill_status"); 
			clmKillPhoto = c.getColumnIndex("kill_photo");
			clmMessage = c.getColumnIndex("kill_message");
			clmCreated = c.getColumnIndex("kill_create_date");
			clmKillerName = c.getColumnIndex("killer_name");
			clmKillerPhoto = c.getColumnIndex("killer_photo");
			clmDeadGuyName = c.getColumnIndex("dead_guy_name");
			clmDeadGuyPhoto = c.getColumnIndex("dead_guy_photo");
		}
		
	
		@Override
		public Cursor runQuery(CharSequence constraint) {
			// Returns null for any constraint, so a filter query yields no new cursor.
			return null;
		}
		
		/**
		 * Rows are recycled, so each bind resets every styled view to its default before applying
		 * the position-based style. Without the reset, a reused row would keep the colours and
		 * images of its previous position.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// Position counts rows in the cursor, so the header is not included: the first kill is
			// 0.
			int position = cursor.getPosition();
			
			RelativeLayout top_of_game_section = (RelativeLayout) view.findViewById(R.id.top_of_game_section);
			top_of_game_section.setVisibility(View.GONE);
			final RelativeLayout kill_list_container = (RelativeLayout) view.findViewById(R.id.kill_list_container);
        	kill_list_container.setVisibility(View.VISIBLE);
			
			// pull out all the values and associate them to our UI objects			
			int killId = cursor.getInt(clmKillId);
			String killphoto = cursor.getString(clmKillPhoto);

			String deadGuyPhoto = cursor.getString(clmDeadGuyPhoto);
			
			String deadGuyName = cursor.getString(clmDeadGuyName);
			String message = cursor.getString(clmMessage);
			Date created = new Date(cursor.getLong(clmCreated));
			String killerPhoto = cursor.getString(clmKillerPhoto);
			String killerName = cursor.getString(clmKillerName);
			String geocode = cursor.getString(clmGeocode);
			
			ImageView deadImage = (ImageView) view.findViewById(R.id.dead_img);
			ImageView aliveImage = (ImageView) view.findViewById(R.id.alive_img);
			TextView deadName = (TextView) view.findViewById(R.id.dead_name);
			TextView killMessage = (TextView) view.findViewById(R.id.kill_message);
			RelativeLayout skullWrapper = (RelativeLayout) view.findViewById(R.id.skull_wrapper);
			ImageView circleContainer = (ImageView) view.findViewById(R.id.circle_container);
			RelativeLayout killInfoContainer = (RelativeLayout) view.findViewById(R.id.kill_info_container);
			ImageView skullImg = (ImageView) view.findViewById(R.id.skull_bones_img);
			TextView divider2 = (TextView) view.findViewById(R.id.divider2);
			ImageView headProf = (ImageView) view.findViewById(R.id.head_profile);
			TextView time = (TextView) view.findViewById(R.id.time);
			TextView deadLoc = (TextView) view.findViewById(R.id.dead_loc);
			String locationTxt = "";	
			KillPhotoObj koj = new KillPhotoObj(killphoto,killId);
			
			view.setTag(koj);
			
			view.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    			    Intent i = new Intent(GameActivity.this, ViewImageActivity.class);
    			    KillPhotoObj koj = (KillPhotoObj) v.getTag();
    			    
    			    i.putExtra("url", koj.getImgurl());
    			    // Records the kill id in GameHandler before opening the photo, the same id the
    			    // share prompt in onResume checks.
    			    GameHandler.setCurrentKillToShareId(koj.getKillId());
    	            GameActivity.this.startActivity(i);	
    			}
    		});	
			
			// The skull and avatar placeholders show until the fetched photos replace them; each
			// url is stored as the view's tag before its fetch is queued.
			deadImage.setImageResource(R.drawable.skull_and_bones_2x);
			aliveImage.setImageResource(R.drawable.icon_avatar);
			deadImage.setTag(killphoto);
			mDrawableManager.queueDrawableFetch(killphoto, deadImage, GameActivity.this);
			aliveImage.setTag(deadGuyPhoto);
			mDrawableManager.queueDrawableFetch(deadGuyPhoto, aliveImage, GameActivity.this);

			deadName.setText(deadGuyName);
			// An empty message, a null one or the literal "null" falls back to "bang bang!".
			if (message == null || message.equals("") || message.equals("null")){
				killMessage.setText("bang bang!");
			} else {
				killMessage.setText(message);
			}
			time.setText(DateUtil.formatDateForStream(created, true));
			
			// A reused row view is first put back to the layout's look.
			skullWrapper.setBackgroundColor(Color.parseColor("#FFFFFF"));
			killInfoContainer.setBackgroundColor(Color.TRANSPARENT);
			circleContainer.setImageResource(R.drawable.light_brown_circle);
			skullImg.setImageResource(R.drawable.skull_and_bones_2x);
			divider2.setBackgroundColor(Color.parseColor("#BCAAA4"));
			headProf.setImageResource(R.drawable.icon_avatar);
			// The first row keeps the defaults. Later even positions, such as 2 and 4, get the
			// beige palette and a different head image. Odd positions, such as 1 and 3, change
			// only the wrapper colour and circle image.
			if (position != 0){
				if(position % 2 == 0){// change the bg for even numbers
						skullWrapper.setBackgroundColor(Color.parseColor("#E2E0DA"));
						killInfoContainer.setBackgroundColor(Color.parseColor("#EFEEEB"));
						circleContainer.setImageResource(R.drawable.light_brown_circle);
						skullImg.setImageResource(R.drawable.skull_and_bones_beige_2x);
						divider2.setBackgroundColor(Color.parseColor("#EFEEEB"));
						headProf.setImageResource(R.drawable.bridget_head_profile_2x);
				} else {// the old style for every other odd numbered row
					skullWrapper.setBackgroundColor(Color.parseColor("#EFEEEB"));
					circleContainer.setImageResource(R.drawable.dark_brown_circle);
				}
			}
			
			// Only for a complete game does the head image show the killer's photo, framed as a
			// polaroid.
			if (gameStatus != null && gameStatus.equals("complete")){
				headProf.setTag(killerPhoto);
				mDrawableManager.queueDrawableFetch(killerPhoto, headProf, GameActivity.this);
				
				
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				 
				float density = metrics.density;
				int height = 70;
				int width = 70;
				
				// get our height width on the fly
				height = (int) Math.floor(height * density);
				width = (int) Math.floor(width * density);
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
				
				
				int padding = (int) Math.floor(5.0f * density);
				rlp.setMargins(padding,padding*4,padding,0); 
				headProf.setLayoutParams(rlp);

				headProf.setBackgroundResource(R.drawable.polaroid);
				headProf.setPadding(padding,padding,padding,padding);
				
				
				
			}
			
			// show where the kill happened when we have a geocode
			if (geocode == null || geocode.equals("") || geocode.equals("null")) {
				locationTxt = "";
				deadLoc.setText(locationTxt);
			} else {
				locationTxt = geocode;
				deadLoc.setText("Taken out at: " + locationTxt);
			}
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without attaching to the parent; the list attaches the row itself.
			return mInflater.inflate(
		                R.layout.kill_list_item, parent, false);
		}
		
	}

    /**
     * SendLocationTask sends our local lat long up to the server
     *
     */
    private class SendLocationTask extends AsyncTask<Location, Void, Integer> {

	    @Override
		protected Integer doInBackground(Location... params) {
			try {
				
				// Runs off the UI thread. Any failure is swallowed and 0 is still returned, so
				// onPostExecute runs either way.
				LocationHandler.sendLocationToServer(playerid, params[0].getLatitude(), params[0].getLongitude(), GameActivity.this);
				
			} catch (Exception e) {
				
			}
			return 0;
	    }

	    @Override
	    protected void onPostExecute(Integer r) {
	    	// Cleared on the UI thread after the attempt, whether the send succeeded or failed,
	    	// which stops further sends from this activity instance.
	    	sendLocationUp = false;
	    }
	}
}
