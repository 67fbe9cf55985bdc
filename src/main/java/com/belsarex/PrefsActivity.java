/*
 * Runs the app's settings screen and acts on its rows. The rows cover signing out, opening the
 * about, help and tutorial screens, buying ad removal, linking or unlinking Facebook and Twitter,
 * and editing the cached user's name and phone. onCreate copies the cached user into the default
 * shared preferences, wires click and change listeners, and starts the billing service, whose
 * answers reach the inner purchase observer. Network work runs in AsyncTask subclasses, whose
 * onPostExecute updates a row's text or shows a toast. Edits only raise the changed flag;
 * onDestroy sends them to the server in one update, then closes the purchase database and unbinds
 * billing.
 */
package com.belsarex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belsarex.bean.User;
import com.belsarex.handler.TwitterHandler;
import com.belsarex.handler.UserHandler;
import com.belsarex.utils.PurchaseHandler;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.util.HashSet;
import java.util.Set;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class PrefsActivity extends PreferenceActivity {
	private String TAG = "PrefsActivity";
	private BillingService mBillingService;
	private BelsaRexPurchaseObserver mBelsaRexPurchaseObserver;
	private Handler mHandler;
	/**
	 * One client both starts authorization in the link dialog and finishes it in onActivityResult,
	 * so the same instance must serve both steps.
	 */
	Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private Set<String> mOwnedItems = new HashSet<String>();
	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Raised by the name or phone change listener and read once in onDestroy to decide whether an
	 * upload is needed.
	 */
	boolean changed = false;

	/**
	 * Default shared preferences holding the name and phone values; assigned in onCreate and read
	 * again in onDestroy.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private User u;
	private Preference logoutpref, aboutpref, helppref, tutorialpref, removeadspref, namepref, phonepref, facebookpref, twitterpref;

	/**
	 * The stored strings are read when the task is started, so the task gets them as arguments.
	 * For example, if only the name was edited to "Ann", both "Ann" and the phone written in
	 * onCreate are sent.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (changed) {
			new UpdateUserTask().execute(prefs.getString(namepref.getKey(), null), prefs.getString(phonepref.getKey(), null));
		}

		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

	/**
	 * Keys must match those in R.xml.preferences, and this must run after
	 * addPreferencesFromResource, or findPreference finds no rows for the listeners below.
	 */
	private void grabPrefs() {
		logoutpref = findPreference("logoutpref");
		aboutpref = findPreference("about_pref");
		helppref = findPreference("help_pref");
		tutorialpref = findPreference("firstuse_pref");
		namepref = findPreference("name_pref");
		phonepref = findPreference("phone_pref");
		removeadspref = findPreference("remove_ads");
		facebookpref = findPreference("facebook_pref");
		twitterpref = findPreference("twitter_pref");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		u = UserHandler.getCachedUser(getApplicationContext());

		grabPrefs();

		logoutpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// CLEAR_TOP drops activities above an existing LoginActivity in the task, and
				// finish removes this screen as well.
				UserHandler.logout(getApplicationContext());
				Intent loginIntent = new Intent(PrefsActivity.this, LoginActivity.class);
				loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(loginIntent);
				finish();
				return true;
			}
		});

		aboutpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent aboutIntent = new Intent(PrefsActivity.this, AboutActivity.class);
				startActivity(aboutIntent);
				return true;
			}
		});

		tutorialpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The first-use mark is reset through UserHandler before the game list opens.
				UserHandler.setHasNotUserSeenFirstUse(getApplicationContext());
				Intent tutIntent = new Intent(PrefsActivity.this, GameListActivity.class);
				startActivity(tutIntent);
				finish();
				return true;
			}

		});

		helppref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent helpIntent = new Intent(PrefsActivity.this, HelpActivity.class);
				startActivity(helpIntent);
				finish();
				return true;
			}
		});
		
		removeadspref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The outcome does not come back here; a completed purchase arrives later in the
				// observer's onPurchaseStateChange.
				mBillingService.requestPurchase("no_ads", null);
				return false;
			}
		});

		facebookpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The same row toggles: the dialog is picked from the link state stored at click
				// time.
				if (UserHandler.isFacebookLinked(PrefsActivity.this)) {
					showDialog(DIALOG_UNLINK_FACEBOOK);
				} else {
					showDialog(DIALOG_LINK_FACEBOOK);
				}
				return false;
			}
		});

		twitterpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                if (UserHandler.isTwitterLinked(PrefsActivity.this)) {
                    showDialog(DIALOG_UNLINK_TWITTER);
                } else {
                    showDialog(DIALOG_LINK_TWITTER);
                }
				return false;
			}
		});

		// With no cached user, the rows keep the summaries from the XML and no values are written.
		if (u != null) {
			namepref.setSummary(u.getName());
			namepref.setDefaultValue(u.getName());
		}
		if (u != null) {
			phonepref.setSummary(u.getPhoneNumber());
			phonepref.setDefaultValue(u.getPhoneNumber());
		}

		// The user's values are copied into the default preferences so the edit fields open with
		// them. This happens before the change listeners are attached, so it never sets changed.
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		editor = prefs.edit();

		// Put the values in.
		if (u != null) {
			editor.putString(namepref.getKey(), u.getName());
			editor.putString(phonepref.getKey(), u.getPhoneNumber());
		}
		// Commits even when nothing was put, which leaves the stored values unchanged.
		editor.commit();

		// Returning true lets the new value be stored; only the name row's summary follows the
		// edit, while the phone summary stays as set above.
		namepref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				namepref.setSummary((String) newValue);
				changed = true;
				return true;
			}
		});

		phonepref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				changed = true;
				return true;
			}
		});

		// The handler is created here on the main thread and handed to the observer.
		mHandler = new Handler();
		mBelsaRexPurchaseObserver = new BelsaRexPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);

		// Check if billing is supported.
		mPurchaseDatabase = new PurchaseDatabase(this);
		// Registering before checkBillingSupported gives the support answer, which may lead to
		// restoreDatabase, an observer to reach.
		ResponseHandler.register(mBelsaRexPurchaseObserver);
		mBillingService.checkBillingSupported();
		
		// Row texts reflect the link state at creation; the save tasks below update them after a
		// successful link.
		if (UserHandler.isFacebookLinked(this)) {
		    facebookpref.setTitle("Facebook Linked");
		    facebookpref.setSummary("Your account is linked");
		} else {
		    facebookpref.setSummary("Click to link your Facebook account");
		}
		
        if (UserHandler.isTwitterLinked(this)) {
            twitterpref.setTitle("Twitter Linked");
            twitterpref.setSummary("Your account is linked");
        } else {
            twitterpref.setSummary("Click to link your twitter account");
        }

	}

	public void onResume() {
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Together with onStop, this keeps the observer registered only while the screen is
		// visible.
		ResponseHandler.register(mBelsaRexPurchaseObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mBelsaRexPurchaseObserver);
	}

	/**
	 * The flag lives in this activity's private preferences, not the default ones. It is set only
	 * after a restore answers RESULT_OK, so a restore is requested every time billing is reported
	 * supported until one succeeds.
	 */
	private void restoreDatabase() {
		boolean initialized = getPreferences(MODE_PRIVATE).getBoolean("db_initialized", false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	private class BelsaRexPurchaseObserver extends PurchaseObserver {
		public BelsaRexPurchaseObserver(Handler handler) {
			super(PrefsActivity.this, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// in-app purchasing is supported
			if (supported) {
				restoreDatabase();
			}
		}

		@Override
		public void onPurchaseStateChange(Constants.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			if (purchaseState == Constants.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				if ("no_ads".equals(itemId)) {
					PurchaseHandler.setItemPurchased("no_ads", PrefsActivity.this);
				}
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Constants.ResponseCode responseCode) {
			// Neither branch does anything, and other response codes are ignored too, so the user
			// sees no message from this callback.
			if (responseCode == Constants.ResponseCode.RESULT_OK) {
				// the request was sent; the item is recorded when its purchase state changes
			} else if (responseCode == Constants.ResponseCode.RESULT_USER_CANCELED) {
				// if they canceled the request, don't show an error
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Constants.ResponseCode responseCode) {
			if (responseCode == Constants.ResponseCode.RESULT_OK) {
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
			}
		}
	};

	private final int DIALOG_LINK_FACEBOOK = 1;
	private final int DIALOG_UNLINK_FACEBOOK = 2;

	private final int DIALOG_LINK_TWITTER = 3;
	private final int DIALOG_UNLINK_TWITTER = 4;

	/**
	 * Android calls this on the first showDialog for an id and reuses the built dialog afterwards;
	 * an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		String yes = getBaseContext().getString(R.string.yes);
		String no = getBaseContext().getString(R.string.no);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_LINK_FACEBOOK:
			builder.setMessage(getBaseContext().getString(R.string.pref_link_facebook_question)).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// On completion the access token is sent to the server by a background task.
					// Facebook errors, dialog errors and cancel do nothing, so the row keeps its
					// old text.
					facebook.authorize(PrefsActivity.this, new String[] { "email", "offline_access", "publish_stream" }, new Facebook.DialogListener() {

						@Override
						public void onComplete(Bundle values) {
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
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_UNLINK_FACEBOOK:
			builder.setMessage(getBaseContext().getString(R.string.pref_unlink_facebook_question)).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					new UnlinkFacebookTask().execute();
				}
			}).setNegativeButton(no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			dialog = builder.create();
			break;
	case DIALOG_LINK_TWITTER:
		builder.setMessage(getBaseContext().getString(R.string.pref_link_twitter_question)).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// Fetches a request token and the page to visit. The second argument is the
					// callback prefix that onActivityResult checks for. Any exception here ends in
					// the toast below.
					String authURL = TwitterHandler.provider.retrieveRequestToken(TwitterHandler.consumer, "cloudassassins://twitt");
					// Open the Twitter authorization page; the result comes back in onActivityResult
					Intent i = new Intent().setClass(PrefsActivity.this,
							WebViewActivity.class);
					i.putExtra("url", authURL);
					startActivityForResult(i, REQUEST_TWITTER_TAG);
				} catch (Exception ex) {
					Toast.makeText(PrefsActivity.this, "Twitter linking failed. Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
		}).setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;

	case DIALOG_UNLINK_TWITTER:
		builder.setMessage(getBaseContext().getString(R.string.pref_unlink_twitter_question)).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new UnlinkTwitterTask().execute();
			}
		}).setNegativeButton(no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		dialog = builder.create();
		break;
		default:
			break;
		}
		return dialog;
	}
	
	private final int REQUEST_TWITTER_TAG = 5;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 5 with RESULT_OK takes the Twitter path. Every other result, including
		// a canceled Twitter page, goes to the Facebook client so it can finish a pending
		// authorize call.
		if (requestCode == REQUEST_TWITTER_TAG && resultCode == RESULT_OK) {
			// WebViewActivity is expected to return the final address under the "url" extra.
			Uri uri = Uri.parse(data.getExtras().getString("url"));
			if (uri != null && uri.toString().startsWith("cloudassassins://twitt")) {
				String verifier = uri.getQueryParameter(oauth.signpost.OAuth.OAUTH_VERIFIER);
				try {
					// This must run before getToken and getTokenSecret, since it is what fills the
					// consumer with the access token and secret.
					TwitterHandler.provider.retrieveAccessToken(TwitterHandler.consumer, verifier);
					new SaveTwitterTokenTask().execute(TwitterHandler.consumer.getToken(), TwitterHandler.consumer.getTokenSecret());
				} catch (OAuthMessageSignerException e) {
					e.printStackTrace();
				} catch (OAuthNotAuthorizedException e) {
					e.printStackTrace();
				} catch (OAuthExpectationFailedException e) {
					e.printStackTrace();
				} catch (OAuthCommunicationException e) {
					e.printStackTrace();
					Toast.makeText(PrefsActivity.this, "Twitter linking failed. Please try again later.", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	/**
	 * Sends the edited name and phone to the server in one call.
	 */
	private class UpdateUserTask extends AsyncTask<String, Void, Integer> {
		/**
		 * The result is 1 when the server saved the name and phone, else 0 and the user is told.
		 */
		@Override
		protected Integer doInBackground(String... params) {
			// Any exception from the update is treated the same as a false answer, giving 0.
			try {
				return UserHandler.updateUser(params[0], params[1], getApplicationContext()) ? 1 : 0;
			} catch (Exception e) {
			}
			return 0;
		}

		protected void onPostExecute(Integer result) {
			if (result == 0)
				Toast.makeText(getApplicationContext(), "Your name and phone number could not be saved. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The progress dialog is built with the activity, shown before the upload, and dismissed after
	 * it on both outcomes.
	 */
	private class SaveFacebookTokenTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(PrefsActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Linking Facebook Account...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			// The string is only a marker: null means the server did not accept the token.
			return UserHandler.saveFacebookToken(arg0[0], getApplicationContext()) ? "success" : null;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				facebookpref.setTitle("Facebook Linked");
		        facebookpref.setSummary("Your account is linked");
			} else
				Toast.makeText(PrefsActivity.this, "Facebook linking failed. Please try again later.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}

	/**
	 * Same pattern as the Facebook task; the arguments arrive as token then secret, matching the
	 * order used in onActivityResult.
	 */
	private class SaveTwitterTokenTask extends AsyncTask<String, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(PrefsActivity.this);

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Linking Twitter Account...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			return UserHandler.saveTwitterTokenSecret(arg0[0], arg0[1], getApplicationContext()) ? "success" : null;
		}

		protected void onPostExecute(String result) {
			if (result != null) {
				twitterpref.setTitle("Twitter Linked");
				twitterpref.setSummary("Your account is linked");
			} else
				Toast.makeText(PrefsActivity.this, "Twitter linking failed. Please try again later.", Toast.LENGTH_LONG).show();
			dialog.dismiss();
		}
	}

	/**
	 * Success is judged from the link state read after the call, not from the call itself. An
	 * exception is swallowed so that this check decides.
	 */
	private class UnlinkFacebookTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UserHandler.unlinkFacebook(getApplicationContext());
			} catch (Exception e) {
			}

			return UserHandler.isFacebookLinked(getApplicationContext()) ? 0 : 1;
		}

		/**
		 * On success nothing is shown and the row text is left unchanged.
		 */
		protected void onPostExecute(Integer result) {
			if (result == 0)
				Toast.makeText(PrefsActivity.this, "Unlinking failed; your Facebook account is still linked.", Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Mirrors the Facebook unlink task: the exception is ignored and the result comes from
	 * isTwitterLinked, giving 0 while still linked.
	 */
	private class UnlinkTwitterTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				UserHandler.unlinkTwitter(getApplicationContext());
			} catch (Exception e) {
			}

			return UserHandler.isTwitterLinked(getApplicationContext()) ? 0 : 1;
		}

		protected void onPostExecute(Integer result) {
			if (result == 0)
				Toast.makeText(PrefsActivity.this, "Unlinking failed; your Twitter account is still linked.", Toast.LENGTH_LONG).show();
		}

	}

}
