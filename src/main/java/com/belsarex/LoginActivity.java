/*
 * Runs the sign-in screen. On every resume it checks shared preferences for a saved token. With a
 * token, it closes the screen, first starting VerifyActivity if the user is not yet verified.
 * Without one, it binds the form and its listeners. Both the login button and the keyboard's Done
 * action on the password field start a LoginTask with the phone and password. LoginTask calls
 * LoginHandler.Login off the UI thread, then opens GameListActivity or VerifyActivity depending on
 * verification status.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.belsarex.handler.LoginHandler;
import com.belsarex.handler.UserHandler;

public class LoginActivity extends BaseActivity {
	/**
	 * Phone and password inputs; their text at the moment of the tap or Done action becomes
	 * LoginTask's two arguments, in that order.
	 */
	private EditText phone;
	private EditText pass;
	private RelativeLayout hairyTopWrapper;
	private RelativeLayout hairyBottomWrapper;
	private ImageView hairyTop;
	private ImageView hairyBottom;
	private LinearLayout loginHolder;
	private Button login;
	private RelativeLayout cloud1;
	private ImageView cloud0;
	private ImageView cloud2;
	private Button register;
	private Button forgot_pass;
	private Button login_button;
	
	@Override
	protected String getTag() {
		return "login";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A stored token means a session already exists; null means no login yet, so the form is
		// wired up instead of leaving the screen.
		String token = getApplicationContext().getSharedPreferences("instakiller", 0).getString("token", null);
		if(token != null) 
		{
			if(UserHandler.isUserVerified(getApplicationContext()))
			{
				// Verified users need nothing from this screen, so it just closes without starting
				// another activity.
				finish();
			}
			else
			{
				Intent gameIntent = new Intent(this, VerifyActivity.class);
				startActivity(gameIntent);
				finish();
			}
		}
		else{ 
			// Views and listeners are bound on each resume that finds no token, not once in
			// onCreate, so coming back here rebuilds the listeners and the animation.
			grabLayout();
		}
	}
	
	private void grabLayout() {
		phone = (EditText) findViewById(R.id.phone_field);
		pass = (EditText) findViewById(R.id.pass_field);
		hairyTop = (ImageView) findViewById(R.id.hairy_top);
		hairyTopWrapper = (RelativeLayout) findViewById(R.id.hairy_top_wrapper);
		hairyBottomWrapper = (RelativeLayout) findViewById(R.id.hairy_bottom_wrapper);
		hairyBottom = (ImageView) findViewById(R.id.hairy_bottom);
		hairyTopWrapper.bringToFront();
		hairyBottomWrapper.bringToFront();
		loginHolder = (LinearLayout) findViewById(R.id.login_holder);
		login_button = (Button) findViewById(R.id.login_button);
		forgot_pass = (Button) findViewById(R.id.forgot_pass_button);
		
        // Rotates between 0 and 5 degrees about a pivot at the view's horizontal centre and bottom
        // edge (0.5 and 1.0 of its own size); INFINITE with REVERSE swings it back and forth, one
        // second each way.
        RotateAnimation anim_rotate = new RotateAnimation(0, 5,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF,
                1f);
        anim_rotate.setDuration(1000);
        anim_rotate.setRepeatCount(Animation.INFINITE);
        anim_rotate.setRepeatMode(Animation.REVERSE);
		
        pass.setOnEditorActionListener(new OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				
				// Only the Done action logs in, but true is returned for every action, so the
				// editor event always counts as handled.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					new LoginTask()
					.execute(
					phone.getText().toString(),
					pass.getText().toString()
							);

				}
				return true;
			}        	
		});
        
        forgot_pass.setOnClickListener(new OnClickListener(){
        	@Override
        	public void onClick(View v){
				Intent forgotPass = new Intent(LoginActivity.this, ForgotPassActivity.class);
				startActivity(forgotPass);

        	}
        });
        
        login_button.setOnClickListener(new OnClickListener(){
        	@Override
		    public void onClick(View v){
				// Arguments go in phone, password order; doInBackground reads them as params[0]
				// and params[1].
				new LoginTask()
				.execute(
				phone.getText().toString(),
				pass.getText().toString()
						);
		    }
        });
        
        cloud1 = (RelativeLayout) findViewById(R.id.cloud1);
        cloud1.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View arg0) {
		        Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
		        startActivity(registerIntent);                
		    }
		});

        // The rocking animation is attached only to cloud1, the view that opens registration.
        cloud1.setAnimation(anim_rotate);
	}
	
	@Override
	public void onBackPressed(){
		// Back leads to GameListActivity with a quit extra; CLEAR_TOP removes activities above an
		// existing instance of it, and this screen finishes itself.
		Intent gameIntent = new Intent(LoginActivity.this,GameListActivity.class);
		gameIntent.putExtra("quit", "quit");
		gameIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(gameIntent);
		finish();
	}

	/**
	 * A null result from doInBackground is the only failure signal; any exception thrown by
	 * LoginHandler.Login is swallowed and also yields null.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {
		private final ProgressDialog dialog = new ProgressDialog(
				LoginActivity.this);

		@Override
		protected void onPreExecute() {
			// Showing the dialog is wrapped so a failure to display it does not stop the login.
			try{
				this.dialog.setMessage("Loggingin in...");
				this.dialog.show();
			} catch (Exception ex)
			{
				
			}
		}

		@Override
		protected Integer doInBackground(final String... params) {
			Integer result = null;
			try {
				result = LoginHandler.Login(getApplicationContext(),
						params[0], params[1]);
			} catch (Exception ex) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			try{
			if (result == null) {
				this.dialog.dismiss();
				Toast t =Toast.makeText(LoginActivity.this, "Login failed. Check your password and user name.", Toast.LENGTH_LONG);
				t.show();
			} else {
				this.dialog.dismiss();
				// Any non-null result counts as success without its value being inspected;
				// verification status alone picks the next screen.
				if (UserHandler.isUserVerified(getApplicationContext())) {
					Intent gameIntent = new Intent(LoginActivity.this,GameListActivity.class);
					startActivity(gameIntent);
					finish();
				} else {
					Intent gameIntent = new Intent(LoginActivity.this,
							VerifyActivity.class);
					startActivity(gameIntent);
					finish();

				}
			}
			} catch (Exception ex)
			{
				
			}
		}
	}
}
