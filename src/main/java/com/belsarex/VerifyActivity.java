/*
 * Lets the user enter a verification code or ask for it to be sent again. DoVerifyTask checks the
 * code through UserHandler.doVerify off the UI thread; on success it marks the user verified and
 * closes the screen, and otherwise it shows a toast. ResendVerifyTask asks UserHandler for a new
 * text and reports the outcome in a toast. A user who is already verified is sent straight back.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belsarex.handler.UserHandler;

public class VerifyActivity extends BaseActivity {
    Button mVerifyButton;
    Button mResendVerifyText;
    EditText mVerifyCode;


    @Override
    protected String getTag() {
        return "verify";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() doesn't return from onCreate, so the layout and listeners are still set up
        // while the screen closes.
        if(UserHandler.isUserVerified(getApplicationContext())){
            finish();
        }
        setContentView(R.layout.verify_activity);

        mVerifyButton = (Button)findViewById(R.id.verify_button);
        mVerifyCode = (EditText)findViewById(R.id.verify_text);

        mResendVerifyText = (Button)findViewById(R.id.resend_verify_button);

        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String code = mVerifyCode.getText().toString();
                    // The code is sent exactly as typed, even if it is empty; UserHandler.doVerify
                    // alone decides whether it is accepted.
                    new DoVerifyTask().execute(code);
                } catch (Exception e) {
                }
            }
        });

        mResendVerifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ResendVerifyTask().execute();
            }
        });
    }

    private class DoVerifyTask extends AsyncTask<String, Void, Boolean> {
        private final ProgressDialog dialog = new ProgressDialog(VerifyActivity.this);
        protected void onPreExecute() {
            this.dialog.setMessage("Verifying...");
            this.dialog.show();
        }
        /**
         * True means the code was accepted; only then is the user marked verified locally. The
         * dialog then stays two seconds more, waited out here off the UI thread, before the
         * screen closes.
         */
        protected Boolean doInBackground(final String... args) {
            boolean verified = UserHandler.doVerify(args[0],getApplicationContext());
            try{
                if(verified) Thread.sleep(2000);
            }catch(Exception e){
            }
            return verified;
        }
        protected void onPostExecute(final Boolean verified) {
            try{
                if(verified) {
                    // The local verified flag is set only after the server has accepted the code,
                    // and before the screen closes.
                    UserHandler.setVerified(getApplicationContext());
                    finish();
                }else{
                    Toast t = Toast.makeText(VerifyActivity.this,"Verification didn't work. Are you sure thats the right code?",Toast.LENGTH_LONG);
                    t.show();
                }
                // The dialog is dismissed on both outcomes, after the screen has been closed or
                // the toast shown.
                this.dialog.dismiss();
            }catch(Exception e){

            }
        }
    }

    /**
     * Resend with no dialog; the toast tells whether the text was sent.
     */
    private class ResendVerifyTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean doInBackground(final Void... args) {
            // The Boolean returned here chooses which toast onPostExecute shows.
            return UserHandler.resendVerify(VerifyActivity.this);
        }
        protected void onPostExecute(final Boolean sent) {
            Toast t = Toast.makeText(VerifyActivity.this,sent ? "Verification text sent again. Please don't lose it this time." : "The verification text could not be sent again. Please try later.",Toast.LENGTH_LONG);
            t.show();
        }
    }

}
