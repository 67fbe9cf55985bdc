/*
 * Shows one kill image and shares it with a message to Facebook, Twitter or both. An image URL
 * passed in the "url" extra is loaded through DrawableManager. Ticking a box for an account that
 * isn't linked starts that service's authorization instead: Twitter through an OAuth request token
 * and WebViewActivity, and Facebook through the SDK's authorize dialog. Both flows come back in
 * onActivityResult, and the resulting tokens are saved by background tasks, which tick the boxes
 * once the save is done. The share button needs at least one box ticked and runs ShareKillTask,
 * which posts through GameHandler and closes the screen.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsarex.handler.GameHandler;
import com.belsarex.handler.TwitterHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.DrawableManager;
import com.belsarex.utils.PurchaseHandler;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdView;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class ShareKillActivity extends BaseActivity {
    /**
     * One client instance serves authorize in startFacebookPost and authorizeCallback in
     * onActivityResult; the callback must reach the same object that started the flow.
     */
    Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

    /**
     * Separates the Twitter web-view result from the results that are passed on to the Facebook
     * SDK.
     */
    private final int REQUEST_TWITTER_TAG = 1;
    private ImageView image;
    private DrawableManager mDrawableManager = new DrawableManager();

    private Button shareButton;
    private CheckBox facebookCheckbox;
    private CheckBox twitterCheckbox;
    private EditText shareKillText;


    @Override
    String getTag() {
        return "share_kill";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_kill_activity);
        mActivityHelper.onPostCreate(savedInstanceState);
        mActivityHelper.setTitle("Share Shot");

        image = (ImageView)findViewById(R.id.large_image_view);
        shareButton = (Button)findViewById(R.id.share_button);
        facebookCheckbox = (CheckBox)findViewById(R.id.facebook_share);
        twitterCheckbox = (CheckBox)findViewById(R.id.twitter_share);
        shareKillText = (EditText)findViewById(R.id.share_kill_text);
        image.bringToFront();

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Bello_Pro.otf");
        TextView sharekTxt = (TextView)findViewById(R.id.share_kill_title);
        sharekTxt.setTypeface(tf);


        Bundle extras = getIntent().getExtras();
        // An image is fetched only when the extras carry a url; the URL is set as the view's tag
        // before the fetch is queued.
        if(extras!=null){
            if(extras.getString("url")!=null){
                mDrawableManager.emptyPhotoQueue();
                image.setTag(extras.getString("url"));
                mDrawableManager.queueDrawableFetch(extras.getString("url"), image,this);
            }
        }
        // Buying the "no_ads" item hides the ad view on this screen.
        if(PurchaseHandler.getItemPurchased("no_ads",this)){
            AdView adView = (AdView)findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

        // These boxes are ticked before any listener is attached, so ticking them here starts no
        // authorization flow.
        if(UserHandler.isTwitterLinked(this)){
            twitterCheckbox.setChecked(true);
        }
        if(UserHandler.isFacebookLinked(this)){
            facebookCheckbox.setChecked(true);
        }

        twitterCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If Twitter is already linked, toggling only changes the box. If it isn't, the
                // box is cleared and stays clear until SaveTwitterTokenTask ticks it after the
                // token is saved.
                if(!UserHandler.isTwitterLinked(ShareKillActivity.this)){
                    try {
                        twitterCheckbox.setChecked(false);
                        // The callback URL given here is the prefix onActivityResult looks for to
                        // accept the returned URL.
                        String authURL = TwitterHandler.provider.retrieveRequestToken(TwitterHandler.consumer, "cloudassassins://twitt");
                        Intent i = new Intent().setClass(ShareKillActivity.this,WebViewActivity.class);
                        i.putExtra("url", authURL);
                        startActivityForResult(i, REQUEST_TWITTER_TAG);
                    } catch (OAuthMessageSignerException e) {
                        e.printStackTrace();
                    } catch (OAuthNotAuthorizedException e) {
                        e.printStackTrace();
                    } catch (OAuthExpectationFailedException e) {
                        e.printStackTrace();
                    } catch (OAuthCommunicationException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        facebookCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Works like the Twitter box: an unlinked account clears the box and starts
                // authorization, and the box is ticked only by SaveFacebookTokenTask.
                if(!UserHandler.isFacebookLinked(ShareKillActivity.this)){
                    try{
                        facebookCheckbox.setChecked(false);
                        startFacebookPost();
                    }catch(Exception e){
                    }
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing needs at least one service ticked, and a ticked box here always comes
                // from a linked account or a just-saved token.
                if(!facebookCheckbox.isChecked() && !twitterCheckbox.isChecked()) {
                    Toast t = Toast.makeText(ShareKillActivity.this, "You have to select either facebook or twitter to share kills", Toast.LENGTH_SHORT);
                    t.show();
                }else{
                    doPost();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    private void startFacebookPost(){
        // The listener methods for error and cancel do nothing, so on failure the box stays
        // unticked with no message.
        facebook.authorize(this, new String[]{ "email", "offline_access", "publish_stream"}, new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The access token is read once authorize completes and is passed to the task as
                // its only argument.
                new SaveFacebookTokenTask().execute(facebook.getAccessToken());
            }
            @Override
            public void onFacebookError(FacebookError e) {
            }
            @Override
            public void onError(DialogError e) {
            }
            @Override
            public void onCancel() {
            }
        });
    }

    private void doPost(){
        new ShareKillTask().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other request or result is passed to the Facebook SDK so its authorize flow can
        // finish.
        if(requestCode==REQUEST_TWITTER_TAG&&resultCode==RESULT_OK){
            // WebViewActivity returns the address it stopped at in the "url" extra.
            Uri uri = Uri.parse(data.getExtras().getString("url"));
            // Only the app's callback scheme is accepted; any other returned URL is ignored.
            if (uri != null&&uri.toString().startsWith("cloudassassins://twitt")) {
                String verifier = uri.getQueryParameter("oauth_verifier");
                try {
                    // This exchange stores the access token and secret on the consumer, which are
                    // then read back to be saved.
                    TwitterHandler.provider.retrieveAccessToken(TwitterHandler.consumer, verifier);
                    new SaveTwitterTokenTask().execute(TwitterHandler.consumer.getToken(),TwitterHandler.consumer.getTokenSecret());
                } catch (OAuthMessageSignerException e) {
                    e.printStackTrace();
                } catch (OAuthNotAuthorizedException e) {
                    e.printStackTrace();
                } catch (OAuthExpectationFailedException e) {
                    e.printStackTrace();
                } catch (OAuthCommunicationException e) {
                    e.printStackTrace();
                }
            }
        }else{
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }
    private class SaveFacebookTokenTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(ShareKillActivity.this);
        protected void onPreExecute() {
            this.dialog.setMessage("Linking Facebook Account...");
            this.dialog.show();
        }
        protected String doInBackground(final String... args) {
            // args[0] is the Facebook access token passed from startFacebookPost.
            UserHandler.saveFacebookToken(args[0],getApplicationContext());
            return null;
        }
        protected void onPostExecute(final String success) {
            // Ticking the box fires its listener again, which starts another authorize only if
            // isFacebookLinked still reports false.
            facebookCheckbox.setChecked(true);
            this.dialog.dismiss();
        }
    }
    private class SaveTwitterTokenTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(ShareKillActivity.this);
        protected void onPreExecute() {
            this.dialog.setMessage("Linking Twitter Account...");
            this.dialog.show();
        }
        protected String doInBackground(final String... args) {
            // The order matters: args[0] is the token and args[1] the secret, as passed from
            // onActivityResult.
            UserHandler.saveTwitterTokenSecret(args[0],args[1],getApplicationContext());
            return null;
        }
        protected void onPostExecute(final String success) {
            twitterCheckbox.setChecked(true);
            this.dialog.dismiss();
        }
    }

    private class ShareKillTask extends AsyncTask<String, Void, String> {
        private final ProgressDialog dialog = new ProgressDialog(ShareKillActivity.this);
        protected void onPreExecute() {
            this.dialog.setMessage("Sharing Kill...");
            this.dialog.show();
        }
        protected String doInBackground(final String... args) {
            // Shares the kill that GameHandler holds as current, with the typed message and the
            // current state of both boxes.
            GameHandler.shareKill(GameHandler.getCurrentKillToShareId(),shareKillText.getText().toString(),facebookCheckbox.isChecked(),twitterCheckbox.isChecked(),ShareKillActivity.this);
            return null;
        }
        protected void onPostExecute(final String result) {
            this.dialog.dismiss();
            // The screen closes once the call returns, whatever happened in shareKill.
            finish();
        }
    }
}
