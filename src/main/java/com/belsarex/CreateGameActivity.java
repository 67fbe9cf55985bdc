/*
 * Collects at least two invitees and sends them, together with the device location, to
 * GameHandler.CreateGame to start a game. Invitees arrive from ContactSelectionActivity through
 * onActivityResult. They are deduplicated by number and shown in a list whose rows can remove
 * them, and the start button appears once two are listed. On creation a location search begins: if
 * there is no last-known fix it listens for updates and, after ten seconds without one, retries
 * with no accuracy requirement. Starting serializes the invitees to a JSON array and runs a
 * background task that reports the outcome and closes the screen on success.
 */
package com.belsarex;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belsarex.bean.Invitee;
import com.belsarex.handler.GameHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGameActivity extends BaseListActivity implements
		LocationListener {

	/**
	 * Shared by the adapter, the duplicate check, the counter text and createGame. It is created
	 * only when null, so it survives repeated onResume calls.
	 */
	private ArrayList<Invitee> people;
	private StreamAdapter mAdapter;
	private ListView playerHolder;
	private ImageButton invite;
	private TextView remaining;
	private Button start;
	LocationManager locationManager;
	/**
	 * Latest fix, or null. CreateGameTask reads it on its background thread and sends 0,0 when it
	 * is null.
	 */
	private Location mLocation;
	String provider;

	@Override
	protected String getTag() {
		return "create_game";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
		setContentView(R.layout.create_game_activity);
		mActivityHelper.onPostCreate(savedInstanceState);
		mActivityHelper.setTitle("Create Game");
		startLocationWithAccuracy(Criteria.ACCURACY_FINE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, building a fresh adapter over the same people list.
		grabLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The location search runs while invitees are picked, and ends with the screen.
		locationManager.removeUpdates(this);
		mGpsSearchCountdown.cancel();
	}

	public void grabLayout() {
		if (this.people == null) {
			this.people = new ArrayList<Invitee>();
		}

		this.mAdapter = new StreamAdapter(this, R.layout.invitee_item,
				this.people);
		setListAdapter(mAdapter);
		playerHolder = getListView();

		this.remaining = (TextView) findViewById(R.id.min_people_txt);

		this.start = (Button) findViewById(R.id.start);
		this.start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createGame();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled pick can come back with no data, and it is ignored.
		if (data != null) {
			if (resultCode == RESULT_OK) {

				String name = data.getExtras().getString("name");
				String number = data.getExtras().getString("number");
				Integer id = null;
				// ContactSelectionActivity sets contact_id only for address-book picks. A missing
				// extra reads as 0 and leaves id null, so no photo lookup happens for that row.
				if (data.getExtras().getInt("contact_id", 0) > 0) {
					id = data.getExtras().getInt("contact_id", 0);
				}
				addSelectedNumber(number, name, id);
			}
		}

	}

	public void addSelectedNumber(String number, String name, Integer id) {

		Invitee i = new Invitee(name, number);
		i.setContactId(id);

		// The comparison is an exact string match, so "+15550100" and "15550100" count as
		// different invitees.
		Boolean found = false;
		for (Invitee inv : people) {
			if (inv.getNumber() != null) {

				if (inv.getNumber().equals(number)) {
					found = true;
				}
			}
		}

		if (!found) {
			people.add(i);
		} else {
			Toast.makeText(this,
					getApplicationContext().getString(R.string.already_invited),
					Toast.LENGTH_SHORT).show();
		}

		// The list refresh and counter update also run when a duplicate was rejected.
		mAdapter.notifyDataSetChanged();
		updateInviteeText();

	}

	private void updateInviteeText() {
		// For example, one invitee shows "Invite 1 more assassins to play!" and hides start. Two
		// or more hide the text and show start.
		if (people.size() < 2) {
			this.remaining.setText("Invite " + (2 - people.size())
					+ " more assassins to play!");
			this.remaining.setVisibility(View.VISIBLE);
			this.start.setVisibility(View.GONE);
		} else {
			this.remaining.setVisibility(View.GONE);
			this.start.setVisibility(View.VISIBLE);
		}
	}

	private void createGame() {

		try {
			JSONArray a = new JSONArray();
			for (Invitee i : people) {

				JSONObject o = new JSONObject();
				String number = i.getNumber();
				// A leading "+" is stripped and flagged: "+15550100" is sent as number "15550100"
				// with has_country_code true.
				if (number.startsWith("+")) {
					number = i.getNumber().substring(1);
					o.put("has_country_code", true);
				} else {
					o.put("has_country_code", false);
				}
				o.put("number", number);
				o.put("name", i.getName());

				a.put(o);
			}
			mFlurry.saveFlurryEvent("try_create_game", "activity", getTag());
			CreateGameTask t = new CreateGameTask();
			// If building the JSON throws, the exception is printed and no task starts.
			t.execute(a.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_gme_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.add_player:
			Intent i = new Intent(this, ContactSelectionActivity.class);
			// onActivityResult does not check this request code, so any RESULT_OK with data is
			// taken as a pick.
			startActivityForResult(i, 1);
			break;
		}

		return true;
	}
	
	/**
	 * Set by the first location update. It stops the timeout from retrying with a looser provider.
	 */
	boolean hasFetched = false;

	private void startLocationWithAccuracy(int accuracy) {
		this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Define the criteria for selecting the location provider
		Criteria crit = new Criteria();
		crit.setAccuracy(accuracy);

		// Only enabled providers are considered. If none matches, no search starts and mLocation
		// stays null.
		this.provider = locationManager.getBestProvider(crit, true);

		if (provider != null) {

			// Use the last known location if there is one, otherwise
			// request updates
			this.mLocation = locationManager.getLastKnownLocation(provider);
			if (this.mLocation == null) {
				// The timer starts together with updates requested every 1000 ms with no minimum
				// distance.
				mGpsSearchCountdown.start();
				locationManager.requestLocationUpdates(provider, 1000, 0,
						this);
			}
		}
	}

	/**
	 * A single ten-second window in which onTick does nothing and only onFinish acts.
	 */
	CountDownTimer mGpsSearchCountdown = new CountDownTimer(10000, 10000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {
			// Listening stops first. If no fix arrived, the search restarts with
			// Criteria.NO_REQUIREMENT, which can select a coarser provider.
			locationManager.removeUpdates(CreateGameActivity.this);
			if (!hasFetched) {
				startLocationWithAccuracy(Criteria.NO_REQUIREMENT);
			}
		}
	};

	@Override
	public void onLocationChanged(Location location) {
		// The first update also stops listening and cancels the timeout, so later updates do not
		// arrive.
		this.mLocation = location;
		if(!hasFetched){
			locationManager.removeUpdates(CreateGameActivity.this);
			hasFetched = true;			
			mGpsSearchCountdown.cancel();			
		}		
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}

	private class StreamAdapter extends ArrayAdapter<Invitee> {

		/**
		 * This is the same list object as people, so removals made through people show up here.
		 */
		ArrayList<Invitee> peeps;

		public StreamAdapter(Context context, int textViewResourceId,
				ArrayList<Invitee> streamList) {
			super(context, textViewResourceId, streamList);
			peeps = streamList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final Invitee s = peeps.get(position);
			// Each row is inflated fresh, so no state from an earlier row carries over.
			View v = vi.inflate(R.layout.invitee_item, null);
			TextView name_ = (TextView) v.findViewById(R.id.name);
			TextView number_ = (TextView) v.findViewById(R.id.phone);
			ImageView remove_ = (ImageView) v.findViewById(R.id.remove);
			ImageView contactImage = (ImageView) v
					.findViewById(R.id.invitee_icon);

			// The position tag tells the click which entry to remove. Tapping the remove icon on
			// row 1 of three removes the second invitee by index, then the list and counter
			// refresh.
			remove_.setTag(position);
			remove_.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					int remove = (Integer) view.getTag();
					people.remove(remove);
					mAdapter.notifyDataSetChanged();
					updateInviteeText();
				}
			});

			name_.setText(s.getName());
			number_.setText(s.getNumber());

			// The photo lookup runs only for address-book invitees. Typed numbers keep the
			// layout's default image.
			if (s.getContactId() != null) {
				Uri imgTmp = getPhotoUri(s.getContactId(),
						CreateGameActivity.this);
				if (imgTmp != null) {
					try {
						contactImage.setImageURI(imgTmp);
					} catch (Exception e) {
					}

					if (contactImage.getDrawable() == null) {
						contactImage.setImageResource(R.drawable.icon_avatar);
					}
				}
			}
			return v;
		}

		public Uri getPhotoUri(int id, Context ctx) {
			return Uri.withAppendedPath(
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
					ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		}
	}

	private class CreateGameTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(
				CreateGameActivity.this);

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Creating Game...");
			this.dialog.show();
		}

		@Override
		protected Boolean doInBackground(final String... strings) {
			// Any exception thrown while reading the location or inside CreateGame leaves false,
			// which onPostExecute reports with the error toast.
			Boolean b = false;
			try {
				Double lat = 0.0;
				Double lng = 0.0;
				if (mLocation != null) {
					lat = mLocation.getLatitude();
					lng = mLocation.getLongitude();
				}

				b = GameHandler.CreateGame(getApplicationContext(),
						strings[0], lat, lng);
			} catch (Exception e) {
			}
			return b;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			try {

				// Exceptions raised while dismissing the dialog or showing toasts are logged
				// rather than propagated.
				this.dialog.dismiss();

				if (!result) {
					Toast
							.makeText(CreateGameActivity.this,
									"Ooops! There was a problem creating the game. Try again!",
									Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "Game Created",
							Toast.LENGTH_SHORT).show();
					// The screen finishes only on success, so after a failure the user can retry
					// with the same invitees.
					CreateGameActivity.this.finish();
				}
			} catch (Exception ex) {
				Log.e("CreateGameActivity", "CreateGameTask", ex);
			}
		}
	}
}
