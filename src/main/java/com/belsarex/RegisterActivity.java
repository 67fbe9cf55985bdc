/*
 * Registers a new account from a form holding country code, phone, name, password and a camera
 * photo, then opens the game list. The photo goes through a fixed external-storage file:
 * launchCameraIntent has the camera write there, and onActivityResult reads it back, rotates it by
 * its EXIF orientation, compresses it and keeps it as base64 in base64EncodedImage. checkValues
 * accepts the form only after a photo has been stored, and only then does the submit button start
 * RegisterTask. RegisterTask sends every field and the photo through LoginHandler.Signup, saves
 * the returned token in preferences and hands the reply to LoginHandler.parseLogin. Views and
 * listeners are bound in onResume, not onCreate.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belsarex.handler.LoginHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    /**
     * Request code that onActivityResult checks, so that only results from launchCameraIntent are
     * decoded.
     */
    private final int CAMERA_PIC_REQUEST = 1;

    /**
     * One path shared by both ends of the photo flow: the camera is told to write here, and
     * onActivityResult reads the EXIF data and pixels from it. Each new photo overwrites the last.
     */
    private static final String TEMP_PHOTO_FILE = Environment.getExternalStorageDirectory() + "/TEMP_CLOUD_PROFILE_PHOTO.JPG";


    private ImageButton take_photo;

    private Uri mImageUri = null;


    private EditText country_code;
    private EditText phone;
    private EditText pass;
    private EditText name;

    private Button go;
    /**
     * Set only after a photo decodes and compresses without error; checkValues needs it to be
     * non-null, and RegisterTask sends it as the picture.
     */
    private String base64EncodedImage;


    private Animation trans;

    private ImageView cloud01,cloud02;
    private ImageView cloud11,cloud12;
    private ImageView cloud21,cloud22;

    private LinearLayout loginHolder;
    private RelativeLayout actionBar;

    protected CountDownTimer mCountdownTimer = new CountDownTimer(1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
        }
    };


    @Override
    protected String getTag() {
        return "registration";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called right after super.onCreate so the screen slides up from the bottom while the
        // previous one holds still.
        overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
        setContentView(R.layout.register_activity);

    }
    @Override
    public void onResume() {
        super.onResume();
        // grabLayout runs on every resume, including the return from the camera, so views are
        // looked up again and listeners and the cloud animation are set again each time.
        grabLayout();
    }

    private void grabLayout(){
        phone = (EditText)findViewById(R.id.phone_number);
        country_code = (EditText)findViewById(R.id.country_code);
        pass = (EditText)findViewById(R.id.pass);
        name = (EditText)findViewById(R.id.name);
        go = (Button)findViewById(R.id.register_submit);
        take_photo = (ImageButton)findViewById(R.id.take_photo);
        loginHolder  = (LinearLayout)findViewById(R.id.login_holder);
        actionBar = (RelativeLayout)findViewById(R.id.actionbar);

        // Brings the form and the action bar above the cloud images, which would otherwise draw
        // over them.
        loginHolder.bringToFront();
        actionBar.bringToFront();

        cloud01 = (ImageView)findViewById(R.id.cloud0_1);
        cloud02 = (ImageView)findViewById(R.id.cloud0_2);

        cloud11 = (ImageView)findViewById(R.id.cloud1_1);
        cloud12 = (ImageView)findViewById(R.id.cloud1_2);

        cloud21 = (ImageView)findViewById(R.id.cloud2_1);
        cloud22 = (ImageView)findViewById(R.id.cloud2_2);
        // Moves each cloud horizontally from half its own width left to half its width right, with
        // no vertical movement. It takes 12 seconds each way and reverses forever.
        trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -.5f, Animation.RELATIVE_TO_SELF, .5f,
                Animation.ABSOLUTE,0, Animation.ABSOLUTE, 0);
        trans.setDuration(12000);
        trans.setRepeatCount(Animation.INFINITE);
        trans.setRepeatMode(Animation.REVERSE);
        // All six clouds share one Animation instance, so they move in step.
        cloud01.setAnimation(trans);
        cloud02.setAnimation(trans);
        cloud11.setAnimation(trans);
        cloud12.setAnimation(trans);
        cloud21.setAnimation(trans);
        cloud22.setAnimation(trans);


        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // checkValues returns "1" when the form is valid and otherwise returns the
                    // message to show. On failure it is called a second time to get that text.
                    if(checkValues().equals("1")){
                        new RegisterTask().execute();
                    }else{
                        Toast.makeText(RegisterActivity.this,checkValues(),Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }
        });

        take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCameraIntent();
            }
        });

        // Runs when focus is gained and when it is lost, and adds a missing "+": "44" becomes
        // "+44", "+44" is left as it is, and an empty field stays empty.
        country_code.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText e = (EditText)v;
                if(e.getText().toString().startsWith("+")==false && e.getText().toString().equals("")==false){
                    e.setText("+"+e.getText().toString());
                }
            }
        });
    }

    /**
     * The checks run in a fixed order and the first failure decides the message. The password must
     * be longer than 3 characters, so "abc" fails and "abcd" passes. The photo is checked last.
     */
    private String checkValues(){
        String ret = "";
        if(phone.getText().toString()==null || phone.getText().toString().equals("")){
            ret = "There seems to be a problem with the phone number you entered.";
        }else{
            if(country_code.getText().toString()==null || country_code.getText().toString().equals("")){
                ret = "please enter a country code.";
            }else{
                if(name.getText().toString()==null || name.getText().toString().equals("")){
                    ret = "There seems to be a problem with the name you entered. You should probably know this one :P";
                }else{
                    if(pass.getText().toString()==null || pass.getText().toString().equals("")||pass.getText().toString().length()<=3){
                        ret = "There seems to be a problem with your password. Please make it a reasonable length. k thx bai.";
                    }else{
                        if(base64EncodedImage!=null){
                            ret = "1";
                        }else{
                            ret = "You need to have a picture to play cloud assassins. How else will people find you ?";
                        }
                    }
                }
            }
        }
        return ret;
    }

    private class RegisterTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Built with the task, shown in onPreExecute and dismissed in onPostExecute whatever the
         * outcome.
         */
        private final ProgressDialog dialog = new ProgressDialog(RegisterActivity.this);
        protected void onPreExecute() {
            this.dialog.setMessage("Registering...");
            this.dialog.show();
        }


        /**
         * The token is stored under "token" in the "instakiller" preferences only when the reply
         * has success == 1, and only then is true returned. Any exception, including the null
         * reply of a refused sign-up, is only printed.
         */
        protected Boolean doInBackground(final String... args) {
            try{

                // Sends the current text of all four fields plus the encoded photo, and waits on
                // the reply in this background thread.
                String ret = LoginHandler.Signup(getApplicationContext(), country_code.getText().toString(), phone.getText().toString(), name.getText().toString(), pass.getText().toString(),base64EncodedImage);
                JSONObject retObj = new JSONObject(ret);
                if(retObj.has("success")&& retObj.getInt("success")==1){
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("instakiller", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("token", retObj.getString("oauth_key"));
                    editor.commit();
                    // saveUserJson also calls finish(); onPostExecute then starts the game list
                    // and calls finish again.
                    saveUserJson(retObj);
                    return true;
                }

            }catch(Exception e){
                e.printStackTrace();
            }
            return false;
        }
        /**
         * Opens the game list once signed up; otherwise the user stays on the form and is told.
         */
        protected void onPostExecute(final Boolean success) {
            try{
                this.dialog.dismiss();
                // doInBackground returns only true or false, so the unboxing here never sees null.
                if(!success){
                    Toast.makeText(RegisterActivity.this,"Registration failed. Please check your number and try again.",Toast.LENGTH_LONG).show();
                    return;
                }
                Intent go = new Intent(RegisterActivity.this,GameListActivity.class);
                startActivity(go);
                finish();
            }catch(Exception e){

            }
        }
    }

    /**
     * A parse failure is swallowed, and finish() is called either way.
     */
    private void saveUserJson(JSONObject obj){
        try{
            LoginHandler.parseLogin(obj,getApplicationContext());
        }catch(Exception e){
        }
        finish();
    }



    /**
     * EXTRA_OUTPUT makes the camera write the full-size image to TEMP_PHOTO_FILE. For that reason
     * onActivityResult reads the file and ignores the returned Intent's data.
     */
    private void launchCameraIntent(){
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TEMP_PHOTO_FILE)));
        try {
            // If no activity can take the capture intent, the exception ends in the toast and
            // nothing is stored.
            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
        } catch (Exception e) {
            Toast.makeText(RegisterActivity.this,"The camera could not be opened.",Toast.LENGTH_LONG).show();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            // A cancelled capture (resultCode not RESULT_OK) skips everything, so any earlier
            // photo and its base64 stay in place.
            if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {
                ExifInterface exif = new ExifInterface(TEMP_PHOTO_FILE);
                String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                Integer exifOInt = null;
                try{
                    // A missing orientation tag gives a null string, and Integer.valueOf(null)
                    // throws NumberFormatException. exifOInt then stays null and the bitmap is
                    // used unrotated.
                    exifOInt = Integer.valueOf(exifOrientation);
                }catch (Exception e){

                }

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Decodes at reduced size to keep memory low. The decoder may round 6 down to a
                // power of two, 4, so a 3264×2448 photo comes out about 816×612.
                bitmapOptions.inSampleSize = 6;
                Bitmap b=BitmapFactory.decodeFile(TEMP_PHOTO_FILE,bitmapOptions);
                Bitmap bMapRotate;
                if(exifOInt!=null){
                    Matrix mat = new Matrix();
                    // Other EXIF values, such as flips or undefined, match no case. The matrix
                    // stays identity and createBitmap only copies the bitmap.
                    switch(exifOInt){
                        case ExifInterface.ORIENTATION_NORMAL:
                            mat.postRotate(0);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mat.postRotate(90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mat.postRotate(180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            mat.postRotate(270);
                            break;
                    }
                    // Passing true filters the pixels, so the rotated image is smoothed.
                    bMapRotate=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
                }else{
                    bMapRotate=b;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG quality 60 keeps the upload small; the rotated bitmap is what gets encoded,
                // so the server gets an upright image.
                bMapRotate.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                byte[] image = baos.toByteArray();
                // DEFAULT wraps lines. The text is about 4/3 the size of the JPEG bytes.
                base64EncodedImage = Base64.encodeToString(image, Base64.DEFAULT);
                // The preview on the photo button shows the same rotated bitmap that was encoded.
                take_photo.setImageBitmap(bMapRotate);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // A missing file or an image that can't be decoded (a null bitmap fails in
            // createBitmap or compress) ends here. base64EncodedImage keeps its earlier value
            // because it is assigned only after compress succeeds.
            Toast.makeText(RegisterActivity.this,"The picture could not be read. Please take it again.",Toast.LENGTH_LONG).show();
        }
    }
}
