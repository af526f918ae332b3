/*
 * Runs a location-aware people search: at start, on query submit, on refresh and on retry it reads
 * the last known location and posts it with the stored email and password. Only when the server
 * accepts that post does it send the search query. postLatLong.onPostExecute chains into
 * postSearch. postSearch parses the JSON reply into static arrays and a list of maps, which
 * addToList binds to the ListView through MySimpleAdapter and MyViewBinder, while DownloadTask
 * fetches missing photos into a memory cache and a private image directory. Static fields carry
 * results and error codes from each background step to the UI step that follows it. A drawer, the
 * options menu and location dialog 1 lead to other screens or to system settings.
 */
package com.miraro.newclient2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class search extends AppCompatActivity implements SearchView.OnQueryTextListener, LocationListener {
	/**
	 * Parallel arrays filled by postSearch for a multi-user reply: index i holds the user stored
	 * under JSON key "i", and all of them are reallocated together at the reply's top-level key
	 * count.
	 */
	private static String[] names;

	private static String[] surnames;
	private static double[] ratings;
	private static String[] searches;
	private static int[] ages;
	private static String[] genders;
	private static String[] genderonlines;
	private static String[] emails;
	private static int[] ids;

	/**
	 * Single-user fields, filled when the reply's "1" object has error 0; they build the one-row
	 * data list.
	 */
	protected static String names1;
	protected static String surnames1;
	private static double ratings1;
	protected static String searches1;

	protected static String distance1;
	protected static String isTotal1;
	private static String[] distances;
	private static String[] isTotals;
	protected static int ages1;

	protected static String genderonline;
	protected static String gender;
	protected static String emails1;
	protected static int id;

	/**
	 * Code left by postSearch.doInBackground for its onPostExecute: 7 means no people were found,
	 * 92 means no reply body, and 3 covers any other server code or a JSON parse failure.
	 */
	private static int error;
	/**
	 * Stored password and email read from the "userdetails" preferences in onCreate; they are sent
	 * with every request and handed to the item dialog.
	 */
	private static String sp;
	private static String su;

	// the search query
	protected static String searchQuery;

	// otherProfile intent
	protected static Intent intentOProfile;
	protected LinearLayout llRetry;

	protected static Intent intentMyProfile;

	/**
	 * Set to 91 by postLatLong when the server gave no body, so onPostExecute shows the retry
	 * layout instead of an error toast; it is reset to 0 at each run.
	 */
	private static int latLongError;

	// my GPS latitude:longitude
	private static String myLatitudeLongitude = "200:200";

	// SimpleAdapter
	private static MySimpleAdapter sAdapter;

	private ImageHelper imageHelper;
	protected static ListView lvSimple;
	private ProgressBar bar;

	private cacheFile CacheFile;

	// dialog shown when an item of the list is clicked
	private DialogFragment dlg;
	// filter dialog, shown when no users were found
	private DialogFragment filterDlg;

	private SearchView etSearch;
	protected ImageView userPhoto;

	private Location location;
	private static LocationManager lm;
	private String provider;
	/**
	 * Rows built by postSearch and handed to addToList; each map holds the keys named in
	 * addToList's from array.
	 */
	private static ArrayList<Map<String, Object>> data;
	private TextView tvError;
	private String[] mDrawerTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar toolbar;

	// default user photos, chosen by gender and online status

	private final int[] mphotos = { R.drawable.muserinfo1,
			R.drawable.muserinfo2, R.drawable.muserinfo3 };
	/**
	 * Both photo arrays are indexed by online status in reverse: status 0 uses index 2, status 1
	 * uses index 1, status 2 uses index 0. setViewImage falls back to them only when no saved
	 * photo exists.
	 */
	private final int[] fphotos = { R.drawable.fuserinfo1,
			R.drawable.fuserinfo2, R.drawable.fuserinfo3 };

	/**
	 * Stays 0 until the filter dialog is first shown, so that dialog appears at most once per
	 * activity instance.
	 */
	private int filterDialogCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		// get the MESSAGE from the search intent
		searchQuery = getIntent().getStringExtra("search");

		// setting up my location manager
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// With no cached GPS fix, a low power requirement lets getBestProvider prefer a cheaper
		// provider; passing false allows a disabled provider to be returned too.
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		provider = lm.getBestProvider(crit, false);

		// May be null when the chosen provider has no cached fix, and then location dialog 1 is
		// shown instead of searching.
		location = lm.getLastKnownLocation(provider);

		// retry layout shows up if there's no internet
		llRetry = (LinearLayout) findViewById(R.id.RetryLayout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		userPhoto = (ImageView) findViewById(R.id.itemphoto);

		// dialog shown when an item of the list is clicked
		dlg = new DialogFragment1();

		bar = (ProgressBar) findViewById(R.id.progressBarSearch1);

		// close keyboard
		closeKeyboard();

		// etSearch === searching bar
		etSearch = (SearchView) findViewById(R.id.etSearch);
		etSearch.setOnQueryTextListener(this);

		// show search which user typed before
		etSearch.setQuery(getIntent().getStringExtra("search"), false);

		// otherProfile.java intent
		intentOProfile = new Intent(this, otherProfile.class);
		// myProfile.java intent
		intentMyProfile = new Intent(this, profile.class);

		imageHelper = new ImageHelper();

		CacheFile = new cacheFile();

		// LISTVIEW initialization

		lvSimple = (ListView) findViewById(R.id.listView11);
		tvError = (TextView) findViewById(R.id.tvSearchError);

		// get both su and sp of the user
		SharedPreferences sPref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		// Empty strings are sent to the server when these keys were never saved.
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");

		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			// Kept as "latitude:longitude" text for the map screen opened from the drawer; until a
			// fix is read here it keeps its initial value.
			myLatitudeLongitude = latitude + ":" + longitude;
			if (isConnected()) {
				bar.setVisibility(View.VISIBLE);
				// Latitude goes first and longitude second, matching postLatLong reading params[0]
				// as latitude and params[1] as longitude.
				new postLatLong().execute(latitude, longitude);
			} else {
				llRetry.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();
			}
		} else {
			// showDialog(1) builds the location dialog through onCreateDialog.
			showDialog(1);
		}

		mDrawerTitles = new String[] { "Smart search", "Profile", "My list",
				"Messages", "Map", "Requests", "Settings", "Help",
				"Introduction" };

		int[] mDrawerImages = { R.drawable.d_action_search,
				R.drawable.d_action_person, R.drawable.d_action_cc_bcc,
				R.drawable.d_action_email, R.drawable.d_action_place,
				R.drawable.d_action_add_group, R.drawable.d_action_settings,
				R.drawable.d_action_help, R.drawable.ic_action_intro, };

		String[] fromD = { "titles", "images" };
		int[] toD = { R.id.textViewDrawer, R.id.imageDrawer };
		ArrayList<Map<String, Object>> dataD = new ArrayList<Map<String, Object>>(
				mDrawerTitles.length);
		Map<String, Object> mD;
		// Titles and images are paired by index, so both arrays must keep the same length and
		// order; selectItem switches on the same positions.
		for (int i = 0; i < mDrawerTitles.length; i++) {
			mD = new HashMap<String, Object>();
			mD.put("titles", mDrawerTitles[i]);
			mD.put("images", mDrawerImages[i]);
			dataD.add(mD);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		SimpleAdapter sAdapterD = new SimpleAdapter(this, dataD,
				R.layout.drawer_list_item, fromD, toD);
		mDrawerList.setAdapter(sAdapterD);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
				R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Aligns the toolbar toggle icon with the drawer's current open or closed state.
		mDrawerToggle.syncState();

	}

	/**
	 * True only when an active network exists and reports itself connected; checked before every
	 * request.
	 */
	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	private void closeKeyboard() {
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}

		// Also keeps the soft keyboard hidden when the window gains focus, even though the search
		// view is given the earlier query as text.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Creates a new adapter over listData on each call and replaces the list's adapter and click
	 * listener. The from keys map in order onto the view ids. "gender-online" appears twice, so
	 * one "gender-onlineaway-id" string drives both the photo view and the status view.
	 */
	private void addToList(ArrayList<Map<String, Object>> listData) {

		String[] from = { "names", "surnames", "ages", "emails", "ratings",
				"searches", "ids", "distance", "gender-online", "isTotal",
				"gender-online" };
		sAdapter = new MySimpleAdapter(this, listData, R.layout.item, from,
				new int[] { R.id.itemtvName, R.id.itemtvSurname, R.id.itemtvAge,
						R.id.itememail, R.id.ratingBar11, R.id.idWant,
						R.id.itemid2, R.id.tvKm, R.id.itemphoto,
						R.id.tvIsTotal, R.id.imageViewOnlineAway });
		sAdapter.setViewBinder(new MyViewBinder());
		lvSimple.setAdapter(sAdapter);

		// The click handler reads values back from the clicked row's views rather than from data,
		// configures the single shared dlg, and shows it.
		lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// this is listener for clicking on the item of listview; when user
				// click on item, will pop up this alert dialog

				// get the id of the clicked item (xmpp takes it as "oid")
				final String oId = ((TextView) view.findViewById(R.id.itemid2))
						.getText().toString();
				// get the name of the clicked item
				final String oName = ((TextView) view
						.findViewById(R.id.itemtvName)).getText().toString();

				// get the surname of the clicked item
				final String oSurname = ((TextView) view
						.findViewById(R.id.itemtvSurname)).getText().toString();

				final String oFullName = oName + " " + oSurname;

				final String oDistance = ((TextView) view.findViewById(R.id.tvKm))
						.getText().toString();

				((DialogFragment1) dlg).setOEmail(oId);

				((DialogFragment1) dlg).setDistance(oDistance);
				((DialogFragment1) dlg).setWant(getIntent().getStringExtra(
						"search"));
				((DialogFragment1) dlg).setNameSurname(oFullName);
				((DialogFragment1) dlg).setRating(((RatingBar) view.findViewById(R.id.ratingBar11)).getRating());
				((DialogFragment1) dlg).setIsTotal(((TextView) view.findViewById(R.id.tvIsTotal)).getText().toString());
				((DialogFragment1) dlg).getsu(su);
				((DialogFragment1) dlg).getsp(sp);

				// show dialog
				dlg.show(getFragmentManager(), "dlg");
			}
		});
	}

	/**
	 * Overrides only image binding; text views and the rating bar go through SimpleAdapter and
	 * MyViewBinder.
	 */
	private class MySimpleAdapter extends SimpleAdapter {
		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/*
		 * value is "gender-onlineaway-id": sets the user photo (cached or
		 * default) and the online status color
		 */
		@Override
		public void setViewImage(ImageView v, String value) {
			super.setViewImage(v, value);

			// For "m-2-15" the parts are "m", "2" and "15": the id "15" looks up a saved photo,
			// and "m" with "2" selects mphotos[0]. The value needs two dashes, or parts[2] throws.
			String[] parts = value.split("-");
			Bitmap newBitmap = loadImageFromStorage(parts[2]);
			if (v.getId() == R.id.itemphoto) {
				if (newBitmap != null) {
					v.setImageBitmap(newBitmap);
				} else if (parts[0].matches("m")) {
					// male photos
					if (parts[1].matches("0")) {
						v.setImageResource(mphotos[2]);
					} else if (parts[1].matches("1")) {
						v.setImageResource(mphotos[1]);
					} else if (parts[1].matches("2")) {
						v.setImageResource(mphotos[0]);
					} else {
						// An unknown status falls back to mphotos[0] for males; the female branch
						// below falls back to fphotos[2] instead.
						v.setImageResource(mphotos[0]);
					}

				} else if (parts[0].matches("f")) {
					// female photos
					if (parts[1].matches("0")) {
						v.setImageResource(fphotos[2]);
					} else if (parts[1].matches("1")) {
						v.setImageResource(fphotos[1]);

					} else if (parts[1].matches("2")) {
						v.setImageResource(fphotos[0]);
					} else {
						v.setImageResource(fphotos[2]);

					}
				}
			} else if (v.getId() == R.id.imageViewOnlineAway) {
				if (parts[1].matches("0")) {
					// greysh
					v.setBackgroundColor(Color.GRAY);
				} else if (parts[1].matches("1")) {
					// yellow
					v.setBackgroundColor(Color.YELLOW);
				} else if (parts[1].matches("2")) {
					// green
					v.setBackgroundColor(getResources().getColor(
							android.R.color.holo_green_light));
				}
			}
		}
	}

	/**
	 * Handles only the rating bar: it parses the bound Double through its text form and makes the
	 * bar display-only. Returning false for every other view lets SimpleAdapter bind it.
	 */
	private class MyViewBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean result = false;
			if (view.getId() == R.id.ratingBar11) {
				String ratingText = data.toString();

				double ratingValue = Double.valueOf(ratingText);
				float rating = (float) ratingValue;

				((RatingBar) view).setRating(rating);
				((RatingBar) view).setOnTouchListener(new View.OnTouchListener() {

					// Consuming every touch keeps the user from changing the displayed rating.
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				((RatingBar) view).setFocusable(false);
				result = true;
			}
			return result;

		}
	}

	// in some cases user can't find units he is interested in. This dialogFilter
	// will show him/her a few ones.
	private void showFilterDialog() {
		// Shows the filter dialog only when the error text equals the no-people string and the
		// count is still 0. The count is set to 1 before showing, so later empty results skip the
		// dialog.
		if (isConnected()) {
			filterDlg = new FilterDialog();

			// App start == 0
			if (filterDialogCount == 0) {
				if (tvError.getText().equals(
						getResources().getString(R.string.no_people_search))) {
					filterDialogCount = 1;
					filterDlg.show(getFragmentManager(), "dlg2");
					Toast noInetToast = Toast.makeText(getApplicationContext(),
							R.string.no_people_search2, Toast.LENGTH_LONG);
					noInetToast.setGravity(Gravity.CENTER, 0, 0);
					noInetToast.show();
				}

			}
		} else {
			Toast noInetToast = Toast.makeText(getApplicationContext(),
					R.string.no_internet, Toast.LENGTH_SHORT);
			noInetToast.setGravity(Gravity.CENTER, 0, 0);
			noInetToast.show();
		}

	}

	// retry handler, used when the user had no internet connection
	public void onRetry(View v) {
		// Repeats onStart's provider choice and location post, starting the same postLatLong and
		// postSearch chain.
		Criteria crit = new Criteria();
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		provider = lm.getBestProvider(crit, false);

		location = lm.getLastKnownLocation(provider);

		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			if (isConnected()) {
				bar.setVisibility(View.VISIBLE);
				new postLatLong().execute(latitude, longitude);
			} else {
				llRetry.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();

			}
		} else {
			showDialog(1);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning false leaves typing to the SearchView; searches run only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Criteria crit = new Criteria();
		// The submitted text replaces searchQuery, which postLatLong.onPostExecute later passes to
		// postSearch.
		searchQuery = query;
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		provider = lm.getBestProvider(crit, false);

		location = lm.getLastKnownLocation(provider);

		if (location != null) {

			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			if (isConnected()) {
				bar.setVisibility(View.VISIBLE);
				new postLatLong().execute(latitude, longitude);
			} else {
				llRetry.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();

			}
		} else {
			showDialog(1);
		}
		// Returning false lets the SearchView also run its default submit handling.
		return false;
	}

	/**
	 * Posts email, password, longitude and latitude as a form to postcoarselocation.php under the
	 * url string resource, and returns the reply's "truefalse" boolean. Every search starts here,
	 * and a true result starts postSearch.
	 */
	private class postLatLong extends AsyncTask<Double, String, Boolean> {

		// sends the user's location to the server and returns whether
		// the server accepted it

		@Override
		protected Boolean doInBackground(Double... params) {

			// NameValuePair is used to pack some data into one object and then
			// send to the server.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			// Coordinates are sent as decimal text, for example 51.5 becomes "51.5".
			nameValuePairs.add(new BasicNameValuePair("longitude", params[1] + ""));
			nameValuePairs.add(new BasicNameValuePair("latitude", params[0] + ""));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());

			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "postcoarselocation.php");
			try {

				// nvp() needs to be set in entity and this enity will be
				// executed as httpPost
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			} catch (UnsupportedEncodingException e) {

				// If encoding fails, the post is still executed, without a body.
				e.printStackTrace();

			}
			InputStream inputStream = null;
			String result = null;// need this object for return
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// result will contain our JSON text
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception ex) {
				// Any network failure leaves result null, which is recorded as code 91 below.
				ex.printStackTrace();

			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception ignored) {
				}
			}
			// error is server-side checking.Specific number from server-side is
			// put in the try block, and all these if/else blocks
			// check which numbers server side checking returned and what needs
			// to be done.
			boolean trueFalse = false;
			latLongError = 0;
			try {

				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);

					// If "truefalse" is missing or not a boolean, the catch leaves trueFalse false
					// and latLongError 0, so the UI shows a toast rather than the retry layout.
					trueFalse = jsonObject.getBoolean("truefalse");

				} else {
					// result is null.It happens when user has an internet but
					// no anwser from webserver
					latLongError = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return trueFalse;

		}

		protected void onPostExecute(Boolean result) {
			// onPostExecute from AsyncTask class is executing on ui thread and
			// needs to be parameterized with the AsyncTask<first,second,third>
			// third parameter == return type of doInBackground(
			llRetry.setVisibility(View.GONE);

			if (result) {

				if (isConnected()) {

					// Reads the static searchQuery at this moment, so a submit made while the
					// location post ran changes what is searched.
					new postSearch().execute(searchQuery);

				} else {
					llRetry.setVisibility(View.VISIBLE);
					bar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(),
							R.string.no_internet, Toast.LENGTH_SHORT).show();

				}
			} else {

				bar.setVisibility(View.GONE);
				if (latLongError == 91) {
					llRetry.setVisibility(View.VISIBLE);
				} else {
					Toast.makeText(getApplicationContext(),
							R.string.just_error_later, Toast.LENGTH_LONG).show();
				}

			}

		}
	}

	/**
	 * Posts search, password and email to onsearch2.php. The reply's "1" object carries "error":
	 * with 100 and more than one key, each key "0", "1", ... is a user; with 0, one user is read
	 * from top-level fields; any other code is a failure.
	 */
	private class postSearch extends AsyncTask<String, String, Boolean> {

		// sends the search query to the server and fills the data list
		// from the returned JSON
		@Override
		protected Boolean doInBackground(String... params) {

			// NameValuePair is used to pack some data into one object and then
			// send to the server.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("search", params[0]));

			nameValuePairs.add(new BasicNameValuePair("password", sp));

			nameValuePairs.add(new BasicNameValuePair("email", su));
			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());

			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "onsearch2.php");
			try {

				// nvp() needs to be set in entity and this enity will be
				// executed as httpPost
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();

			}
			InputStream inputStream = null;
			String result = null;// need this object for return
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// result will contain our JSON text
				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = in.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception ex) {
				ex.printStackTrace();

			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception ignored) {
				}
			}
			// error is server-side checking.Specific number from server-side is
			// put in the try block, and all these if/else blocks
			// check which numbers server side checking returned and what needs
			// to be done.
			boolean trueFalse = false;
			try {

				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);

					// length() counts all top-level keys; keys "0", "1" and "2" give length 3 and
					// three users. Keys must run from "0" without gaps, or getJSONObject throws
					// and the catch records error 3.
					if (jsonObject.length() > 1
							&& jsonObject.getJSONObject("1").getInt("error") == 100) {

						trueFalse = true;

						names = new String[jsonObject.length()];
						surnames = new String[jsonObject.length()];
						emails = new String[jsonObject.length()];
						ages = new int[jsonObject.length()];
						ratings = new double[jsonObject.length()];
						searches = new String[jsonObject.length()];
						ids = new int[jsonObject.length()];
						genders = new String[jsonObject.length()];
						genderonlines = new String[jsonObject.length()];
						distances = new String[jsonObject.length()];
						isTotals = new String[jsonObject.length()];

						for (int i = 0; i < jsonObject.length(); i++) {
							String key = i + "";
							names[i] = jsonObject.getJSONObject(key).getString(
									"name");

							emails[i] = jsonObject.getJSONObject(key).getString(
									"email");
							ages[i] = jsonObject.getJSONObject(key)
									.getInt("age");

							ratings[i] = jsonObject.getJSONObject(key).getDouble(
									"rating");
							surnames[i] = jsonObject.getJSONObject(key)
									.getString("surname");

							searches[i] = jsonObject.getJSONObject(key).getString(
									"fullwant");

							ids[i] = jsonObject.getJSONObject(key).getInt("id");

							genders[i] = jsonObject.getJSONObject(key).getString(
									"gender");

							// For gender "f", onlineaway 1 and id 42 this builds "f-1-42", the
							// string setViewImage splits.
							genderonlines[i] = jsonObject.getJSONObject(key)
									.getString("gender")
									+ "-"
									+ jsonObject.getJSONObject(key).getInt(
									"onlineaway")
									+ "-"
									+ jsonObject.getJSONObject(key).getInt(
									"id");

							distances[i] = jsonObject.getJSONObject(key)
									.getString("distance");

							// A true "is_total" shows the total_ratings text in the row; otherwise
							// the label is empty.
							if (jsonObject.getJSONObject(key).getBoolean(
									"is_total")) {
								isTotals[i] = getResources().getString(
										R.string.total_ratings)
										+ "";
							} else {
								isTotals[i] = "";
							}

						}

						// add names, ages, ratings and surnames to the data
						data = new ArrayList<Map<String, Object>>(names.length);
						Map<String, Object> m;
						for (int i = 0; i < names.length; i++) {
							m = new HashMap<String, Object>();
							m.put("names", names[i]);
							m.put("surnames", surnames[i]);
							m.put("ratings", ratings[i]);
							m.put("ages", ages[i]);
							m.put("ids", ids[i]);
							m.put("emails", emails[i]);
							m.put("searches", searches[i]);
							m.put("gender-online", genderonlines[i]);
							m.put("distance", distances[i]);
							m.put("isTotal", isTotals[i]);
							data.add(m);
						}

						// one user
					} else if (jsonObject.getJSONObject("1").getInt("error") == 0) {
						// only one item in the list
						ids = new int[1];
						// take values from server
						names1 = jsonObject.getString("name");
						emails1 = jsonObject.getString("email");
						ages1 = jsonObject.getInt("age");
						id = jsonObject.getInt("id");
						ids[0] = jsonObject.getInt("id");
						gender = jsonObject.getString("gender");
						ratings1 = jsonObject.getDouble("rating");
						surnames1 = jsonObject.getString("surname");
						searches1 = jsonObject.getString("fullwant");
						distance1 = jsonObject.getString("distance");
						genderonline = jsonObject.getString("gender") + "-"
								+ jsonObject.getInt("onlineaway") + "-"
								+ jsonObject.getInt("id");

						if (jsonObject.getBoolean("is_total")) {
							isTotal1 = getResources().getString(
									R.string.total_ratings)
									+ "";
						} else {
							isTotal1 = "";
						}

						// add names, ages, ratings to the data

						data = new ArrayList<Map<String, Object>>(1);
						Map<String, Object> m;
						m = new HashMap<String, Object>();
						m.put("names", names1);

						m.put("surnames", surnames1);

						m.put("ratings", ratings1);
						m.put("ages", ages1);
						m.put("emails", emails1);
						m.put("searches", searches1);
						m.put("gender-online", genderonline);
						m.put("distance", distance1);
						m.put("ids", id);
						m.put("isTotal", isTotal1);
						// add that "one of the list" to the data

						data.add(m);
						trueFalse = true;
					} else {
						trueFalse = false;

						// Only code 7 means no people were found; every other code becomes 3.
						if (jsonObject.getJSONObject("1").getInt("error") == 7) {
							error = 7;
						} else {
							error = 3;
						}

					}

				} else {
					// 92 marks a missing body, which shows the retry layout instead of a toast.
					error = 92;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				trueFalse = false;
				error = 3;
			}

			return trueFalse;

		}

		protected void onPostExecute(Boolean results) {
			// onPostExecute from AsyncTask class is executing on ui thread and
			// needs to be parameterized with the AsyncTask<first,second,third>
			// third parameter == return type of doInBackground(
			bar.setVisibility(View.GONE);
			llRetry.setVisibility(View.GONE);
			if (results) {

				// Runs on the thread pool rather than the default serial executor. The task copies
				// the static ids when it is constructed here, so a later search does not change
				// its list.
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				tvError.setText("");

				// The list is bound before photos finish downloading; a row bound after its photo
				// is saved shows it through the cache or file, while rows already on screen keep
				// the default photo until rebound.
				addToList(data);
			} else if (!results) {
				if (error == 7) {

					tvError.setText(R.string.no_people_search);
					// The filter dialog is considered only when the list shows no rows, so an
					// earlier result still on screen suppresses it.
					if (lvSimple.getCount() < 1) {
						showFilterDialog();
					}
				} else {

					if (error == 92) {
						llRetry.setVisibility(View.VISIBLE);
					} else {
						Toast.makeText(getApplicationContext(),
								R.string.just_error, Toast.LENGTH_SHORT).show();
					}

				}

			}

		}
	}

	/**
	 * Puts the bitmap in the memory cache under the id text, then writes it as PNG at quality 100
	 * to imageDir under "<id>.jpg", the name loadImageFromStorage and checkImageExist look for; it
	 * returns the directory path.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, int theId) {
		if (bitmapImage != null) {
			CacheFile.addBitmapToMemoryCache(theId + "", bitmapImage);
		}
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath = new File(directory, theId + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directory.getAbsolutePath();
	}

	/**
	 * Checks the memory cache first and then imageDir/<id>.jpg, caching any decoded file. A
	 * missing file returns null, which makes setViewImage use a default photo.
	 */
	private Bitmap loadImageFromStorage(String idString) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = null;
		Bitmap lruImage = CacheFile.getBitmapFromMemCache(idString);
		if (lruImage == null) {
			try {

				directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
				File f = new File(directory, idString + ".jpg");
				FileInputStream fis = new FileInputStream(f);
				Bitmap b = BitmapFactory.decodeStream(fis);
				try {
					fis.close();
				} catch (Exception ignored) {
				}
				if (b != null) {
					CacheFile.addBitmapToMemoryCache(idString, b);
				}
				lruImage = b;

			} catch (FileNotFoundException ignored) {

			}
		}
		return lruImage;
	}

	/**
	 * Decodes the whole file to test it, so a file that exists but cannot be decoded counts as
	 * missing and DownloadTask fetches it again.
	 */
	private Boolean checkImageExist(int idCheck) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory;
		Boolean exists = false;
		try {

			directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			File f = new File(directory, idCheck + ".jpg");
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis);
			try {
				fis.close();
			} catch (Exception ignored) {
			}
			if (b != null) {
				exists = true;
			} else {
				exists = false;
			}

		} catch (FileNotFoundException ignored) {
			exists = false;
		}
		return exists;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_action2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		// Refresh repeats the same location lookup and postLatLong chain as onStart.
		switch (item.getItemId()) {
			case R.id.action_settings:
				Intent intentSettings = new Intent(this, settings.class);
				startActivity(intentSettings);
				break;
			case R.id.help:
				Intent helpIntent = new Intent(this, help.class);
				startActivity(helpIntent);
				break;
			case R.id.action_refresh:
				Criteria crit = new Criteria();
				if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
					crit.setPowerRequirement(Criteria.POWER_LOW);
				}
				provider = lm.getBestProvider(crit, false);

				location = lm.getLastKnownLocation(provider);

				if (location != null) {

					double longitude = location.getLongitude();
					double latitude = location.getLatitude();
					if (isConnected()) {
						bar.setVisibility(View.VISIBLE);
						new postLatLong().execute(latitude, longitude);
					} else {
						llRetry.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(),
								R.string.no_internet, Toast.LENGTH_SHORT).show();

					}
				} else {
					showDialog(1);
				}
				break;
			case R.id.my_profile_icon:
				// my profile
				Intent profileIntent = new Intent(this, profile.class);
				startActivity(profileIntent);
				break;

			default:
				break;
		}
		// Every item, including those handled above, is also offered to the drawer toggle, which
		// consumes the home button press.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			selectItem(position);
		}
	}

	/**
	 * Positions match the indexes of mDrawerTitles and mDrawerImages built in onCreate.
	 */
	private void selectItem(int position) {
		Intent intent;
		switch (position) {
			case 0:
				// search
				intent = new Intent(this, dashBoard.class);
				startActivity(intent);
				break;
			case 1:
				// profile
				startActivity(intentMyProfile);
				break;
			case 2:
				// watch list
				Intent intentWatch = new Intent(this, watchList.class);
				startActivity(intentWatch);
				break;
			case 3:
				// messages
				Intent intentMessage = new Intent(this, messages.class);
				startActivity(intentMessage);
				break;
			case 4:
				// map
				Intent intentMap = new Intent(this, mapaccepteds.class);
				// The map screen gets "no" for oEmail and the latitude:longitude text last written
				// in onCreate.
				intentMap.putExtra("oEmail", "no");
				intentMap.putExtra("myLatLongs", myLatitudeLongitude);
				startActivity(intentMap);
				break;
			case 5:
				// requests
				Intent intentreqs = new Intent(this, requestslist.class);
				startActivity(intentreqs);
				break;
			case 6:
				// settings
				Intent intentSet = new Intent(this, settings.class);
				startActivity(intentSet);
				break;
			case 7:
				// help
				Intent intentHelp = new Intent(this, help.class);
				startActivity(intentHelp);
				break;
			case 8:
				// introduction
				Intent introIntent = new Intent(this, introduction.class);
				startActivity(introIntent);
				break;
		}

		// update selected item, then close the drawer
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public void setTitle(CharSequence title) {

		getActionBar().setTitle(title);
	}

	/**
	 * Receives updates registered in onResume and posts each new fix, which again chains into
	 * postSearch with the current searchQuery; the progress bar is not shown for these runs.
	 */
	@Override
	public void onLocationChanged(Location loc) {

		double latitudeU = loc.getLatitude();
		double longitudeU = loc.getLongitude();

		if (loc != null) {
			if (isConnected()) {
				new postLatLong().execute(latitudeU, longitudeU);
			} else {
				Toast.makeText(getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();

			}

		} else {
			showDialog(1);
		}

	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Id 1 is the location dialog; as an activity-managed dialog it is created once and reused by
	 * later showDialog(1) calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog adb;
		if (id == 1) {
			AlertDialog.Builder adb2 = new AlertDialog.Builder(this);
			adb2.setTitle(R.string.loc);
			adb2.setMessage(R.string.turn_loc_access);
			adb2.setIcon(android.R.drawable.ic_dialog_info);
			adb2.setPositiveButton(R.string.ok, myClickListener);
			adb2.setNegativeButton(R.string.cancel, myClickListener);
			adb = adb2.create();
		} else {
			adb = super.onCreateDialog(id);
		}
		return adb;

	}

	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				// Positive opens the system location settings; negative shows a toast and opens
				// the dashboard.
				case Dialog.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);

					break;

				case Dialog.BUTTON_NEGATIVE:
					Toast loc_toast = Toast.makeText(getApplicationContext(),
							R.string.no_location, Toast.LENGTH_SHORT);
					loc_toast.setGravity(Gravity.CENTER, 0, 0);
					loc_toast.show();
					Intent dashIntent = new Intent(getApplicationContext(),
							dashBoard.class);
					startActivity(dashIntent);

					break;
			}
		}
	};

	/**
	 * For each id whose saved file is missing or undecodable, among the first 60 indexes,
	 * downloads images/<id>.jpeg, passes it to ImageHelper.getRoundedCornerBitmap with 160, and
	 * saves it. Returns 1 if any photo was saved, else 0.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Integer> {
		Bitmap bitmap = null;
		// the ids of the search that started this task, which a newer search does not replace
		private final int[] ids = search.ids;

		private int newValueExist = 0;

		@Override
		protected Integer doInBackground(String... theIds) {
			InputStream iStream = null;
			try {
				// Any exception escapes to the outer catch, ending the loop, so later ids are not
				// tried in this run.
				for (int i = 0; i < ids.length; i++) {
					if (!checkImageExist(ids[i])) {
						// only the first 60 users get their photos downloaded
						if (i < 60) {
							URL url = new URL(getResources().getString(R.string.url) + "images/" + ids[i] + ".jpeg");
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

							urlConnection.connect();
							try {
								iStream = urlConnection.getInputStream();
							} catch (Exception ignored) {
							}
							bitmap = BitmapFactory.decodeStream(iStream);
							try {
								iStream.close();
							} catch (Exception ignored) {
							}
							urlConnection.disconnect();

							if (bitmap != null) {
								bitmap = ImageHelper.getRoundedCornerBitmap(
										bitmap, 160);
								newValueExist = 1;
								saveToInternalStorage(bitmap, ids[i]);

							}

						}
					}

				}
			} catch (Exception ignored) {
			} finally {
				try {
					iStream.close();
				} catch (Exception ignored) {
				}
			}

			return newValueExist;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while paused; onResume registers them again.
		lm.removeUpdates(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests updates at most every 650000 ms (about 10.8 minutes) and 1001 metres, on the
		// provider last chosen in onStart, onRetry, onQueryTextSubmit or refresh.
		lm.requestLocationUpdates(provider, 650000, 1001, this);
	}

	/**
	 * Runs after onCreate and on every return to the screen, so each visit posts the location
	 * again and reruns the search.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		Criteria crit = new Criteria();
		// The provider chosen here is the one onResume, which runs next, registers for updates.
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		provider = lm.getBestProvider(crit, false);

		location = lm.getLastKnownLocation(provider);

		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			if (isConnected()) {
				bar.setVisibility(View.VISIBLE);
				new postLatLong().execute(latitude, longitude);
			} else {
				llRetry.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
						R.string.no_internet, Toast.LENGTH_SHORT).show();

			}
		} else {
			showDialog(1);
		}

	}
}
