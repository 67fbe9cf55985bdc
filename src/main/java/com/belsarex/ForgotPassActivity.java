/*
 * Drives a two-step password reset screen: one form takes a phone number and asks for a
 * verification code, and a second form takes a phone number, that code and a new password and
 * submits the reset. Each button click first runs a validator, which returns "1" when the input
 * passes and an error message otherwise, shown as a toast. On success the click starts an
 * AsyncTask that shows a progress dialog, calls LoginHandler off the main thread and reports the
 * result in a toast. onCreate sets the layout, and every resume looks up the views again and
 * attaches the listeners and the cloud animation.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsarex.handler.LoginHandler;

public class ForgotPassActivity extends BaseActivity {

	private EditText phone;
	private EditText pass;
	private EditText code;
	private EditText phone2;
	private Button resetPass;
	private Button sendCode;
	private LinearLayout loginHolder;
	private LinearLayout loginHolder2;
	private RelativeLayout actionBar;
	private ImageView cloud01;
	private ImageView cloud02;
	private ImageView cloud11;
	private ImageView cloud12;
	private ImageView cloud21;
	private ImageView cloud22;
	private Animation trans;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_pass_activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This runs on each resume, so views are looked up and listeners replaced whenever the
		// screen returns to the foreground. It depends on onCreate having already set the content
		// view.
		grabLayout();
	}

	private void grabLayout()
	{
		phone = (EditText)findViewById(R.id.phone_number);
		code = (EditText)findViewById(R.id.verify_code);
		pass = (EditText)findViewById(R.id.pass);
		phone2 = (EditText)findViewById(R.id.phone_number2);
		sendCode = (Button)findViewById(R.id.code_submit);
		resetPass = (Button)findViewById(R.id.reset_pass_submit);
		loginHolder = (LinearLayout)findViewById(R.id.login_holder);
		loginHolder2 = (LinearLayout)findViewById(R.id.login_holder2);
		actionBar = (RelativeLayout)findViewById(R.id.actionbar);
		// bring the layout to the top
		loginHolder.bringToFront();
		loginHolder2.bringToFront();
		actionBar.bringToFront();

		cloud01 = (ImageView)findViewById(R.id.cloud0_1);
		cloud02 = (ImageView)findViewById(R.id.cloud0_2);
		cloud11 = (ImageView)findViewById(R.id.cloud1_1);
		cloud12 = (ImageView)findViewById(R.id.cloud1_2);
		cloud21 = (ImageView)findViewById(R.id.cloud2_1);
		cloud22 = (ImageView)findViewById(R.id.cloud2_2);
		// Each cloud moves sideways from half the parent's width left of its place to half the
		// parent's width right, with no vertical movement. One pass takes 12 seconds, then the
		// motion reverses and repeats forever.
		trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.5f,
				Animation.RELATIVE_TO_PARENT, 0.5f,
				Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f);
		trans.setDuration(12000);
		trans.setRepeatCount(Animation.INFINITE);
		trans.setRepeatMode(Animation.REVERSE);
		// All six clouds share this one Animation instance, so they share one timing.
		cloud01.setAnimation(trans);
		cloud02.setAnimation(trans);
		cloud11.setAnimation(trans);
		cloud12.setAnimation(trans);
		cloud21.setAnimation(trans);
		cloud22.setAnimation(trans);
		// this will handle the click on the send code button
		sendCode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				// check values
				try
				{
					// In the else branch the validator is called a second time to get the message
					// text. Any exception from either branch is swallowed, so the click then has
					// no visible effect.
					if(checkSendCodeValues().equals("1"))
					{
						new SendCodeTask().execute();
					}
					else
					{
						Toast.makeText(ForgotPassActivity.this, checkSendCodeValues(), Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e){}
			}
		});
		// this will handle the click on the reset button.
		resetPass.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				try
				{
					if(checkResetValues().equals("1"))
					{
						new ResetTask().execute();
					}
					else
					{
						Toast.makeText(ForgotPassActivity.this, checkResetValues(), Toast.LENGTH_LONG).show();
					}
				}
				catch(Exception e){}
			}
		});
	}

	/**
	 * The check passes with the sentinel "1" only when the phone field is non-empty. Otherwise it
	 * returns the message the click handler shows.
	 */
	private String checkSendCodeValues()
	{
		String ret = "1";
		if(phone.getText().toString() == null || phone.getText().toString().equals(""))
		{
			ret = "There seems to be a problem with the phone number you entered.";
		}
		return ret;
	}

	/**
	 * Fields are checked in the order phone, code, password, and the first failure's message is
	 * returned. The password needs at least four characters: "abc" (length 3) fails, while "abcd"
	 * passes.
	 */
	private String checkResetValues()
	{
		String ret = "1";
		if(phone2.getText().toString() == null || phone2.getText().toString().equals(""))
		{
			ret = "There seems to be a problem with the phone number you entered.";
		}
		else if(code.getText().toString() == null || code.getText().toString().equals(""))
		{
			ret = "There seems to be a problem with the name you entered. You should probably know this one :P";
		}
		else if(pass.getText().toString() == null || pass.getText().toString().equals("") || pass.getText().toString().length() <= 3)
		{
			ret = "There seems to be a problem with your password. Please make it a reasonable length. k thx bai.";
		}
		return ret;
	}

	/**
	 * Success means SendVerifyCode returned a non-null value. Any exception is printed and counts
	 * as false.
	 */
	private class SendCodeTask extends AsyncTask<String, Void, Boolean>
	{

		/**
		 * The dialog is built with the activity as its context when the task is created.
		 * onPostExecute dismisses it after the toast is shown.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ForgotPassActivity.this);
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Sending code...");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args)
		{
			try
			{
        // The phone field is read here on the background thread. The application context is
        // passed, not the activity.
        return LoginHandler.SendVerifyCode(ForgotPassActivity.this.getApplicationContext(), phone.getText().toString()) != null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			try
			{
				Toast t = Toast.makeText(ForgotPassActivity.this, success ? "Verification code sent, "
						+ "you should receive a text message shortly." : "The verification code could not be sent. Please check the phone number.", Toast.LENGTH_LONG);
				t.show();
				dialog.dismiss();
			}
			catch(Exception e){}
		}
	}

	/**
	 * This task follows the same pattern as SendCodeTask but sends the second form's phone, the
	 * code and the new password. A non-null result from ResetPassword counts as success.
	 */
	private class ResetTask extends AsyncTask<String, Void, Boolean>
	{

		private final ProgressDialog dialog = new ProgressDialog(ForgotPassActivity.this);
		@Override
		protected void onPreExecute()
		{
			dialog.setMessage("Re-setting password...");
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... args)
		{
			try
			{
        return LoginHandler.ResetPassword(ForgotPassActivity.this.getApplicationContext(), phone2.getText().toString(), 
      		  code.getText().toString(), pass.getText().toString()) != null;
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(final Boolean success)
		{
			try
			{
				// This toast is short, unlike the long one shown after sending the code.
				Toast t = Toast.makeText(ForgotPassActivity.this, success ?
						"Your password was successfully reset, please login with the new one." : "Your password could not be reset. Please check the phone number and code.", Toast.LENGTH_SHORT);
				t.show();
				dialog.dismiss();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Overrides BaseActivity's getTag with this screen's fixed name.
	 */
	@Override
	String getTag()
	{
		return "ForgotPassActivity";
	}
}
