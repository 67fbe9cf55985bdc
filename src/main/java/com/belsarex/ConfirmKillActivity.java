/*
 * Lets the player confirm a kill with a photo and a message, then submit it. On first creation
 * LaunchCamTask starts the camera, which writes to a fixed temp file; onActivityResult decodes,
 * rotates and compresses that file into base64EncodedImage, which onSaveInstanceState keeps across
 * recreation. The yes button reveals the message panel, and submit hands the image, target player
 * id, coordinates and message to SendKillTask. That task calls GameHandler.SendKill off the UI
 * thread, saves the returned game locally and records the matching kill for sharing. A cancelled
 * camera, a photo error, or the no and cancel buttons close the screen.
 */
package com.belsarex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.belsarex.bean.Game;
import com.belsarex.bean.Kill;
import com.belsarex.handler.GameHandler;
import com.belsarex.utils.GameDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ConfirmKillActivity extends BaseActivity {
	
	/**
	 * The camera writes the full photo to this one fixed path and onActivityResult reads it back,
	 * so each capture overwrites the last.
	 */
	private static final String TEMP_PHOTO_FILE = Environment.getExternalStorageDirectory() + "/TEMP_CLOUD_KILL_PHOTO.JPG"; 
	/**
	 * Request code that onActivityResult must see before it processes a photo.
	 */
	private final int CAMERA_PIC_REQUEST = 1;
	private Button yes_button;
	private Button no_button;
	private ImageView confirm_pick;
	private Button cancel_button;
	private Button submit_button;
	private EditText kill_txt;
	private LinearLayout confirm_picture;
	private LinearLayout confirm_message;
	private ScrollView scrollster;
	private ImageView cloud01;
	private ImageView cloud02;
	private ImageView cloud03;
	/**
	 * Base64 JPEG of the accepted photo; null until onActivityResult succeeds or saved state
	 * restores it. It is sent as the first SendKillTask argument.
	 */
	private String base64EncodedImage;
	private Uri mImageUri = null;
	private Double latitude;
    private Double longitude;
    /**
     * These three stay null when the starting intent carries no extras at all.
     */
    private Integer playerId;

	@Override
	protected String getTag() {
		return "confirm_kill";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.confirm_kill_activity);
		
		mActivityHelper.setTitle("Take Someone Out");
		
		yes_button = (Button) findViewById(R.id.yes_button);
		no_button = (Button) findViewById(R.id.no_button);
		confirm_pick = (ImageView) findViewById(R.id.confirm_pick);
		cancel_button = (Button) findViewById(R.id.cancel_button);
		submit_button = (Button) findViewById(R.id.submit_button);
		confirm_picture = (LinearLayout) findViewById(R.id.confirm_picture);
		confirm_message = (LinearLayout) findViewById(R.id.confirm_message);
		kill_txt = (EditText) findViewById(R.id.kill_txt);
		scrollster = (ScrollView) findViewById(R.id.scrollster);
		
		
		/////// Sets up the clouds///////////////
		cloud01 = (ImageView) findViewById(R.id.cloud0_1);
		cloud02 = (ImageView) findViewById(R.id.cloud0_2);
		cloud03 = (ImageView) findViewById(R.id.cloud0_3);
		
		// Animate Clouds
		Animation trans = new TranslateAnimation(
		    Animation.RELATIVE_TO_PARENT, -.5f,       // fromXType,fromXValue
		    Animation.RELATIVE_TO_PARENT, 1f,       // toXType,toXValue
		    Animation.ABSOLUTE, 0,       // fromYType,fromYValue
		    Animation.ABSOLUTE, 0);      // toYType,toYValue
		 
		// RESTART jumps each cloud back to its start after every pass, so the clouds drift one way
		// only. The ranges and durations differ: 1.5 widths in 11 s, 1.7 in 15 s and 2.4 in 13 s,
		// so the three move at different speeds.
		trans.setDuration(11000);
		trans.setRepeatCount(Animation.INFINITE);  //use -1 to make it run forever
		trans.setRepeatMode(Animation.RESTART);
		
		cloud01.setAnimation(trans);
		
		Animation trans2 = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -.5f,       // fromXType,fromXValue
				Animation.RELATIVE_TO_PARENT, 1.2f,       // toXType,toXValue
				Animation.ABSOLUTE, 0,       // fromYType,fromYValue
				Animation.ABSOLUTE, 0);      // toYType,toYValue
		
			trans2.setDuration(15000);
			trans2.setRepeatCount(Animation.INFINITE);  //use -1 to make it run forever
			trans2.setRepeatMode(Animation.RESTART);
			
		cloud02.setAnimation(trans2);
		
		Animation trans3 = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -.8f,       // fromXType,fromXValue
				Animation.RELATIVE_TO_PARENT, 1.6f,       // toXType,toXValue
				Animation.ABSOLUTE, 0,       // fromYType,fromYValue
				Animation.ABSOLUTE, 0);      // toYType,toYValue
		
			trans3.setDuration(13000);
			trans3.setRepeatCount(Animation.INFINITE);  //use -1 to make it run forever
			trans3.setRepeatMode(Animation.RESTART);
			
		cloud03.setAnimation(trans3);

		Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // When the bundle exists but a key is missing, coordinates default to 0.0 and
            // player_id to 0.
            latitude = extras.getDouble("latitude", 0.0);
            longitude = extras.getDouble("longitude", 0.0);
            playerId = extras.getInt("player_id");
        }

		// Replaces the clouds and photo panel with the message panel, focuses the text field and
		// asks for the soft keyboard.
		yes_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				cloud01.setVisibility(View.GONE);
				cloud02.setVisibility(View.GONE);
				cloud03.setVisibility(View.GONE);
				confirm_picture.setVisibility(View.GONE);
				confirm_message.setVisibility(View.VISIBLE);
				kill_txt.requestFocus();
			    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    mgr.showSoftInput(kill_txt, InputMethodManager.SHOW_IMPLICIT);	
			    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				
			    // One-shot 500 ms timer; onTick is unused. post() queues fullScroll on the
			    // ScrollView's UI thread, so the scroll to the bottom happens after the keyboard
			    // request above.
			    new CountDownTimer(500, 500) {

				     public void onTick(long millisUntilFinished) {
				         // not used
				     }

				     public void onFinish() {
				    	  scrollster.post(new Runnable() {
							        @Override
							        public void run() {
							            scrollster.fullScroll(ScrollView.FOCUS_DOWN);
							        }
							    });
				         
				     }
				}.start();

			}// ON CLICK
		});// YES BUTTON

		no_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logs the cancel and closes without sending anything.
				mFlurry.saveFlurryEvent("cancel_kill_no_message", "activity", getTag());
				finish();
			}
		});// NO BUTTON

		submit_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendKillTask kill = new SendKillTask();
				// A null Editable falls back to an empty message.
				String kill_msg = (kill_txt.getText() != null) ? kill_txt
						.getText().toString() : "";
				// The argument order must match the args[0]..args[4] indices SendKillTask passes
				// to GameHandler.SendKill: image, player id, latitude, longitude, message.
				kill.execute(base64EncodedImage, playerId.toString(), latitude.toString(), longitude.toString(),
						kill_msg);
            	// Logged right after the task is queued, before its result is known.
            	mFlurry.saveFlurryEvent("send_kill", "activity", getTag());
			}
		});// SUBMIT BUTTON

		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFlurry.saveFlurryEvent("cancel_kill", "activity", getTag());
				finish();
			}
		});// CANCEL BUTTON

		// A recreated screen keeps its photo and does not open the camera again.
		if (savedInstanceState == null) {
			launchCameraIntent();
		} else if ((base64EncodedImage = savedInstanceState.getString("photo")) != null) {
			byte[] photo = Base64.decode(base64EncodedImage, Base64.DEFAULT);
			confirm_pick.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length));
		}
	}//ON CREATE
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores null when no photo was taken yet.
		outState.putString("photo", base64EncodedImage);
	}
	
	private void launchCameraIntent() {
		new LaunchCamTask().execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	  // Any other request code, or a cancelled capture, closes the screen.
	  if (requestCode == CAMERA_PIC_REQUEST && resultCode == Activity.RESULT_OK )
	  {
	      try {  	              	    
	    	    // A missing or non-numeric orientation makes Integer.valueOf throw; the empty
	    	    // catch then leaves exifOInt null, and the photo is used unrotated.
	    	    String orientation = (new ExifInterface(TEMP_PHOTO_FILE)).getAttribute(ExifInterface.TAG_ORIENTATION);
	    	    Integer exifOInt = null;
	    	    try {
	    	    	exifOInt = Integer.valueOf(orientation); 
	    	    } catch (Exception e) { }
	    	    
	    	    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	    	    // The decoder rounds inSampleSize down to a power of two, so 6 acts as 4: a
	    	    // 3264x2448 photo decodes at 816x612.
	    	    bitmapOptions.inSampleSize = 6;
	    	    Bitmap imgBitmap = BitmapFactory.decodeFile(TEMP_PHOTO_FILE, bitmapOptions);
	    	    Bitmap bMapRotate = imgBitmap; 
	    	    if(exifOInt != null) {
	    	    	
	    	    	// Matrix used to rotate image if needed
		    	    Matrix mat = new Matrix();
	    	    	
		    	    // Orientation values other than these four leave the matrix at identity, and
		    	    // createBitmap still runs with no rotation.
		    	    switch(exifOInt){
		    	    
		    	    case ExifInterface.ORIENTATION_NORMAL:{
		    	    	mat.postRotate(0);
		    	    	break;
		    	    }
		    	    case ExifInterface.ORIENTATION_ROTATE_90:{
		    	    	mat.postRotate(90);
		    	    	break;
		    	    }
		    	    case ExifInterface.ORIENTATION_ROTATE_180:{
		    	    	mat.postRotate(180);
		    	    	break;
		    	    }
		    	    case ExifInterface.ORIENTATION_ROTATE_270:{
		    	    	mat.postRotate(270);
		    	    	break;
		    	    }
		    	    }
		    	       
		    	       // With ROTATE_90, an 816x612 bitmap becomes 612x816; filter true smooths
		    	       // the transformed pixels.
		    	       bMapRotate = Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), mat, true);
	    	    }
	    	    
	    	    confirm_pick.setImageBitmap(bMapRotate);
	    	    
	    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	    // JPEG quality 60. Base64.DEFAULT inserts line breaks, and the restore path
	    	    // decodes with the same flag.
	    	    bMapRotate.compress(Bitmap.CompressFormat.JPEG, 60, baos);
	    	    base64EncodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

    	} catch (Exception e) {
    		// Any exception from the EXIF read, the decode or the compress shows this toast and
    		// closes the screen.
    		Toast.makeText(this, "There was a problem with the photo. Try again.", Toast.LENGTH_SHORT).show();
    		finish();
        }

	  } else {
	    finish();  
	  }
	}//ON ACTIVITY RESULT
	
	/**
	 * EXTRA_OUTPUT makes the camera save the full photo to TEMP_PHOTO_FILE, which onActivityResult
	 * reads instead of the returned data. doInBackground returns 0, or null on an exception, but
	 * onPostExecute ignores that value and only dismisses the progress dialog.
	 */
	private class LaunchCamTask extends AsyncTask<String, Void, Integer> {

        private final ProgressDialog dialog = new ProgressDialog(ConfirmKillActivity.this);

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Launching Camera...");
            this.dialog.show();
        }
        
        @Override
        protected Integer doInBackground(final String... args) {
               
        	Integer success = null;
        	try {
        		
        	    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        	    
        	    //File to which the picture data will be stored
        	    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_PHOTO_FILE)));
        	    
        	    startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        	    success = 0;
    	
            } catch (Exception e) {
            }

            return success;
            
        }//DO IN BACKGROUND

        @Override
        protected void onPostExecute(Integer result) {
            
        	try {
        	    this.dialog.dismiss();
        	} catch (Exception e) { }
                   
        }//ON POST EXECUTE

    }//LAUNCH CAM TASK
	
	private class SendKillTask extends AsyncTask<String, Void, Game> {

        private final ProgressDialog dialog = new ProgressDialog(ConfirmKillActivity.this);
        
        @Override
        protected void onPreExecute() {
            this.dialog.setMessage("Submitting Kill Shot...");
            this.dialog.show();
            // Clears the share id first, so it is set only if this submission succeeds and finds
            // the kill.
            GameHandler.setCurrentKillToShareId(null);
        }
        
        @Override
        protected Game doInBackground(final String... args) {
               
        	Game success = null;
        	try {       	    
        	    
        	    // Any exception is swallowed and leaves null, which onPostExecute treats as a
        	    // failure.
        	    success = GameHandler.SendKill(getApplicationContext(), args[0], args[1], args[2], args[3], args[4]);
    
            } catch (Exception e) {
            }

            return success;
            
        }//DO IN BACKGROUND

        @Override
        protected void onPostExecute(Game result) {
            try {
	            this.dialog.dismiss();
	            // On failure the screen stays open, so the player can submit again.
	            if(result == null) {
	                
	                Toast t = Toast.makeText(ConfirmKillActivity.this, "There was a problem completing the kill. Try again.", Toast.LENGTH_SHORT);
	                t.show();

	            } else {
	                // Now save the game
	            	int uid = ConfirmKillActivity.this.getApplicationContext()
                			.getSharedPreferences("instakiller", 0).getInt("user_id", 0);
	            	try {
	            		Kill theKill = null;
	            		// The loop has no break, so when several kills name this player the last
	            		// one wins. equals compares the Integer values.
	            		for (Kill k : result.getKills()) {
							if (k.getDeadGuy().getPlayerId().equals(playerId)) {
								theKill = k;
							}			                		
		                }
		                // Share data is set only when a matching kill is found; the game is saved
		                // either way.
		                if (theKill != null) {
		                	GameHandler.setCurrentKillPhotoUrl(theKill.getKillPhoto());
		                	GameHandler.setCurrentKillToShareId(theKill.getKillId());
		                	GameHandler.setShowKillText(true);
		                }
	            		// Any exception while matching or saving is swallowed, so the screen still
	            		// finishes.
	            		GameDatabase cGameDb = new GameDatabase(ConfirmKillActivity.this);					
						cGameDb.open();
						cGameDb.saveGame(result, uid);
						cGameDb.close();
	            	} catch (Exception e) { }
	            	
	            	ConfirmKillActivity.this.finish();
	            	
	            }
    	} catch (Exception e) { }
                   
        }//ON POST EXECUTE

    }//SEND KILL TASK

}//ACTIVITY
