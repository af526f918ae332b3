/*
 * Shows another user's profile loaded from the server and lets the signed-in user watch or unwatch
 * them, report them as spam, open a chat with them and open the rating screen. onCreate reads the
 * stored credentials, posts the last known location and starts getDatas. When getDatas succeeds,
 * it fills the views and then starts getRates, getAllowedRates and DownloadTask, which read the
 * static fields getDatas filled (id, theOEmail, rate, ratingCount, sex). Every network task posts
 * the stored email and password as form fields to a path under R.string.url and parses a JSON
 * reply. Location updates are requested in onResume and removed in onPause, so fixes reach
 * postLatLong only while the screen is in front.
 */
package com.miraro.newclient2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Implements LocationListener so onResume can register this activity for location updates and
 * onLocationChanged can forward each fix to the server.
 */
public class otherProfile extends Activity implements LocationListener {

	/**
	 * Rows for the ratings list: one map per category, plus a Total row when there are two or more
	 * categories. getRates builds them on a worker thread and hands them to addToList on the UI
	 * thread.
	 */
	private static ArrayList<Map<String, Object>> data;
	private TextView tvId, tvName, tvSurname, tvAge, tvSex, tvError, tvRatesCount;
	private ImageView image_view;
	private Button bWatch, bReq, bRateUser;
	private RatingBar rating;
	private ProgressBar bar;
	/**
	 * Static flags set by the tasks. trueFalse is set by getDatas and postSpam. isWatch is set by
	 * getDatas and flipped by addWatch and removeWatch on success. isAdded and aExist are set by
	 * addWatch, and isDeleted and dExist by removeWatch. onWatch decides which task to run from
	 * isWatch.
	 */
	private static Boolean trueFalse, isWatch, isAdded, isDeleted,
			aExist, dExist;
	private static Intent intent;
	/**
	 * sp, su and myid come from the userdetails preferences in onCreate, with missing keys read as
	 * empty strings. The profile strings come from the getDatas reply, and theOEmail is what
	 * getRates posts as oemail.
	 */
	private static String surname, name, age, sex, sp, theOEmail, myid;
	private static float rate;
	/**
	 * id is the viewed user's id from getDatas. It forms the image URL and the saved file name, is
	 * sent with the spam record and the chat intent, and is matched against the ids from
	 * getAllowedRates. error is set to 91 when a request returned no body.
	 */
	private static int id, error, ratingCount;
	private LinearLayout llRetry;
	private ImageHelper imageHelper;
	private Location location;
	private String provider;
	private static ListView lvSimple;
	/**
	 * Ids returned by getAllowedRates; its onPostExecute shows the rate button only when the
	 * viewed id is in this array.
	 */
	private String[] ids;
	/**
	 * categories, ratingCounts and ratings are parallel arrays filled by getRates: index i in each
	 * describes the same category.
	 */
	private String[] categories;
	private int[] ratingCounts;
	private double[] ratings;
	private static MySimpleAdapter sAdapter;
	private static String su;
	private static LocationManager lm;
	private static int onlineaway;
	/**
	 * Set by sendRequest to the reply's error code, or 91 when no body came back; its
	 * onPostExecute picks a toast or dialog from this value.
	 */
	private int requestError;
	private sqlData2 sql2;
	private final int[] mphotos = new int[] { R.drawable.muserinfo3, R.drawable.muserinfo2,
			R.drawable.muserinfo1 };
	private final int[] fphotos = new int[] { R.drawable.fuserinfo3, R.drawable.fuserinfo2,
			R.drawable.fuserinfo1 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.otherprofile);
		getActionBar().setTitle("Profile");
		tvError = (TextView) findViewById(R.id.textView1);
		tvRatesCount = (TextView) findViewById(R.id.tvORatingsCount);
		SharedPreferences sPref = getSharedPreferences("userdetails",
				MODE_PRIVATE);
		// Credentials stored under userdetails; each request posts them as the email and password
		// fields.
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");
		myid = sPref.getString("id", "");

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// Without a GPS fix the criteria ask for a low-power provider. getBestProvider then
		// chooses by these criteria, and passing false lets it return a provider that is currently
		// disabled.
		Location gpsLocation = lm.getLastKnownLocation("gps");
		if (gpsLocation == null) {
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		llRetry = (LinearLayout) findViewById(R.id.RetryLayout);
		llRetry.setVisibility(View.GONE);
		// Kept in a field because onResume registers for updates from the same provider.
		provider = lm.getBestProvider(crit, false);
		location = lm.getLastKnownLocation(provider);
		lvSimple = (ListView) findViewById(R.id.listView111222333);
		imageHelper = new ImageHelper();
		// The last known position is sent right away, before any update arrives. postLatLong
		// expects latitude first and longitude second.
		if (location != null) {

			double longitude = location.getLongitude();
			double latitude = location.getLatitude();

			if (isConnected()) {
				new postLatLong().execute(latitude, longitude);
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_LONG).show();
			}

		}
		// Local database helper used when a spam report is confirmed; onDestroy closes it.
		sql2 = new sqlData2(this);
		image_view = (ImageView) findViewById(R.id.imageView1);
		bWatch = (Button) findViewById(R.id.bWatch);
		bReq = (Button) findViewById(R.id.bReq);
		bRateUser = (Button) findViewById(R.id.bRateUserButton);
		bar = (ProgressBar) findViewById(R.id.progressBar);
		// Login screen that getDatas opens after it clears the stored credentials on a refused
		// profile request.
		intent = new Intent(this, login.class);

		// Loads the profile. Without a connection the retry layout is shown instead, and onRetry
		// repeats this step.
		if (isConnected()) {
			bar.setVisibility(View.VISIBLE);
			new getDatas().execute();
		} else {
			llRetry.setVisibility(View.VISIBLE);
			Toast
					.makeText(getApplicationContext(), R.string.no_internet,
							Toast.LENGTH_SHORT).show();
		}

		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the updates registered in onResume, so no location posts happen while the activity
		// is paused.
		lm.removeUpdates(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Updates are requested at most every 650000 ms and only after a move of at least 1000
		// metres, each delivered to onLocationChanged.
		lm.requestLocationUpdates(provider, 650000, 1000, this);
	}

	/**
	 * Click handler for the retry layout. It hides the layout, shows the progress bar and reruns
	 * getDatas only when a network is up; otherwise it only shows a toast.
	 */
	public void onRetry(View v) {
		if (isConnected()) {
			bar.setVisibility(View.VISIBLE);
			llRetry.setVisibility(View.GONE);
			new getDatas().execute();
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; every request is
	 * guarded by this check.
	 */
	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	// Given a URL, establishes an HttpUrlConnection and decodes
	// the response body into a Bitmap, which it returns.
	private Bitmap downloadUrl(String strUrl) throws IOException {
		// Any failure, such as a bad URL, an HTTP error status or data that does not decode, is
		// caught and leaves bitmap null. DownloadTask treats null as no photo.
		Bitmap bitmap = null;

		InputStream iStream = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			// Starts the query
			urlConnection.connect();
			iStream = urlConnection.getInputStream();

			bitmap = BitmapFactory.decodeStream(iStream);

		} catch (Exception e) {

		} finally {
			// The stream is closed even after a caught failure, so only close() itself can throw
			// the declared IOException.
			if (iStream != null) {
				iStream.close();
			}
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as PNG into imageDir/<id>.jpg, replacing any earlier file for the same id.
	 * It returns the directory path, not the file path. A write error is printed and the path is
	 * still returned.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, int id) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		// private app directory "imageDir", created if missing
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath = new File(directory, id + ".jpg");

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			// Use the compress method on the BitMap object to write image to
			// the OutputStream
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directory.getAbsolutePath();
	}

	/**
	 * Downloads the viewed user's photo, stores a rounded copy on disk, and shows either the photo
	 * or a placeholder chosen by gender.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {

		Bitmap bitmap1 = null, bitmap = null;

		@Override
		protected Bitmap doInBackground(String... url) {

			// url[0] is the image address passed to execute()

			try {
				bitmap1 = downloadUrl(url[0]);
				if (bitmap1 != null) {
					// The rounded copy, made with argument 160, is only written to disk. The
					// unrounded bitmap1 is what doInBackground returns and the view displays.
					bitmap = imageHelper.getRoundedCornerBitmap(bitmap1, 160);
					saveToInternalStorage(bitmap, id);
				}

			} catch (Exception e) {
			}
			return bitmap1;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Bitmap result) {
			// A null result means the download or decoding failed. matches needs the whole string
			// to be exactly m or f; any other gender value leaves the image view unchanged.
			if (result != null) {
				image_view.setImageBitmap(result);
				image_view.setScaleType(ScaleType.CENTER_CROP);
			} else {
				if (sex.matches("m")) {
					image_view.setImageResource(R.drawable.user_male);
					image_view.setScaleType(ScaleType.CENTER_INSIDE);
				} else if (sex.matches("f")) {
					image_view.setImageResource(R.drawable.user_female);
					image_view.setScaleType(ScaleType.CENTER_INSIDE);
				}

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.oprofile_action, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The spam item opens dialog 1 only when online. The home item behaves like the back
		// button.
		switch (item.getItemId()) {
		case R.id.spam:
			if (isConnected()) {
				showDialog(1);
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}
			return super.onOptionsItemSelected(item);
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Click handler that toggles watching: isWatch chooses between addWatch and removeWatch. The
	 * progress bar shown here is hidden again by whichever task runs, in its onPostExecute.
	 */
	public void onWatch(View v) {
		if (isConnected()) {
			try {
				llRetry.setVisibility(View.GONE);
				bar.setVisibility(View.VISIBLE);
				// Unboxing isWatch throws if getDatas has not yet set it; the surrounding catch
				// ignores that, leaving the progress bar visible.
				if (!isWatch) {
					new addWatch().execute();
				} else if (isWatch) {
					new removeWatch().execute();
				} else {
					Toast.makeText(this, R.string.try_later, Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception e) {
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the xmpp screen with the viewed user's id, converted to a string, and their name; both
	 * values come from getDatas.
	 */
	public void onReq(View v) {
		if (isConnected()) {
			Intent intentXmpp = new Intent(this, xmpp.class);
			intentXmpp.putExtra("oid", id + "");
			intentXmpp.putExtra("oName", name);
			startActivity(intentXmpp);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Receives the fixes requested in onResume and posts each one through postLatLong when a
	 * network is up.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		double latitudeU = loc.getLatitude();
		double longitudeU = loc.getLongitude();
		if (loc != null) {
			if (isConnected()) {
				new postLatLong().execute(latitudeU, longitudeU);
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Required by LocationListener; provider state changes need no handling here.
	 */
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
	 * Shared by the spam confirmation dialog and the info dialogs 13, 6 and 18. Those three have
	 * only a negative button, so only the spam dialog's Yes reaches the positive case.
	 */
	OnClickListener myClickListener = new OnClickListener() {

		@Override
		public void onClick(DialogInterface arg0, int button) {
			switch (button) {
			case Dialog.BUTTON_POSITIVE:
				if (isConnected()) {
					// The report is posted, recorded locally through sql2 with the viewed id and
					// the own id, and confirmed at once, without waiting for the server reply.
					new postSpam().execute();
					sql2.spamUser(id + "", myid);
					Toast sent_toast = Toast.makeText(getApplicationContext(),R.string.spam_sent, Toast.LENGTH_SHORT);
					sent_toast.setGravity(Gravity.CENTER, 0, 0);
					sent_toast.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet,Toast.LENGTH_SHORT).show();
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Handles dialog 4: Yes opens the app's own store page when online.
	 */
	OnClickListener myClickListener4 = new OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:

				if (isConnected()) {
					// market link to this application's page
					Uri uri = Uri.parse("market://details?id="
							+ getApplicationContext().getPackageName());
					Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
					// only if some installed app can open the market link
					if (getPackageManager()
							.queryIntentActivities(rateAppIntent, 0).size() > 0) {
						startActivity(rateAppIntent);
					} else {
						Toast.makeText(getApplicationContext(), R.string.not_launch_market,Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet,Toast.LENGTH_SHORT).show();
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds dialogs by id. 1 confirms the spam report, 4 asks the user to rate the app, and 13, 6
	 * and 18 are the messages sendRequest shows for its reply codes 13, 6 and 40. Any other id
	 * goes to the superclass. The activity creates each managed dialog once per id and reuses it
	 * on later showDialog calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.report_spam);
			adb.setMessage(R.string.want_spam_q);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.yes, myClickListener);
			adb.setNegativeButton(R.string.no, myClickListener);
			return adb.create();
		} else if (id == 4) {
			AlertDialog.Builder adb4 = new AlertDialog.Builder(this);
			adb4.setTitle(R.string.rate_title);
			adb4.setMessage(R.string.rate_message);
			adb4.setIcon(android.R.drawable.ic_dialog_info);
			adb4.setPositiveButton(R.string.rate_title, myClickListener4);
			adb4.setNegativeButton(R.string.not_now, myClickListener4);
			return adb4.create();
		} else if (id == 13) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.just_error);
			adb.setMessage(R.string.req_already_sent);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setNegativeButton(R.string.ok, myClickListener);
			return adb.create();
		} else if (id == 6) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.warning);
			adb.setMessage(R.string.req_could_not_send);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setNegativeButton(R.string.ok, myClickListener);
			return adb.create();
		} else if (id == 18) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.info_req);
			adb.setMessage(R.string.req_sent3);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setNegativeButton(R.string.ok, myClickListener);
			return adb.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Posts a location to postcoarselocation.php and returns the reply's truefalse flag. The flag
	 * is false when there is no body or the JSON does not parse.
	 */
	private class postLatLong extends AsyncTask<Double, String, Boolean> {
		@Override
		protected Boolean doInBackground(Double... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			// params[1] is longitude and params[0] latitude, matching the execute(latitude,
			// longitude) calls in onCreate and onLocationChanged.
			nameValuePairs.add(new BasicNameValuePair("longitude", params[1]+""));
			nameValuePairs.add(new BasicNameValuePair("latitude", params[0]+""));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
							+ "postcoarselocation.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				// Reads the whole body line by line, adding a newline after each line. The buffer
				// size of 8 only sets the read chunk and does not change the result.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}

			// A local flag that shadows the static trueFalse, so posting a location never changes
			// the value getDatas stored.
			Boolean trueFalse = false;
			if (result != null) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return trueFalse;
		}
	}

	/**
	 * Loads the profile for the oemail extra the activity was started with, stores its fields in
	 * the statics, and returns the reply's truefalse flag.
	 */
	private class getDatas extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("oemail", getIntent()
					.getStringExtra("oemail")));
			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(
					getResources().getString(R.string.url) + "otherprofile.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader in = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder str = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					str.append(line + "\n");
				}
				result = str.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
			// Reset before parsing so that a retry starts clean. 91 marks that no body came back,
			// which onPostExecute treats as a connection problem rather than a refused login.
			trueFalse = false;
			error = 0;
			try {
				if (result != null) {
					// Keys are read in order, so a missing key throws partway through. For
					// example, if rating is absent, surname through onlineaway take new values but
					// trueFalse stays false, and the result counts as a refusal.
					JSONObject jsonObject = new JSONObject(result);
					surname = jsonObject.getString("surname");
					name = jsonObject.getString("name");
					age = jsonObject.getString("age");
					sex = jsonObject.getString("gender");
					id = jsonObject.getInt("id");
					onlineaway = jsonObject.getInt("onlineaway");
					double ratingValue = jsonObject.getDouble("rating");
					ratingCount = jsonObject.getInt("ratings_count");
					// Narrowed to float because RatingBar.setRating takes a float.
					rate = (float) ratingValue;
					trueFalse = jsonObject.getBoolean("truefalse");
					isWatch = jsonObject.getBoolean("iswatch");
					theOEmail = jsonObject.getString("theoemail");
				} else {
					error = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			if (results) {
				llRetry.setVisibility(View.GONE);
				tvSurname = (TextView) findViewById(R.id.tvSurname);
				tvName = (TextView) findViewById(R.id.tvName);
				tvAge = (TextView) findViewById(R.id.tvAge);
				tvSex = (TextView) findViewById(R.id.tvSex);
				rating = (RatingBar) findViewById(R.id.rating);
				rating.setRating(rate);
				tvRatesCount.setText("Total votes - " + ratingCount);

				tvId = (TextView) findViewById(R.id.tvId);
				tvId.setText("     Id \n" + id);

				tvSurname.setText(surname);
				tvName.setText(name);
				tvAge.setText(age + " years old");
				// Gender code from the reply: m and f get a label, and any other value leaves
				// tvSex as it is in the layout.
				if (sex.matches("m")) {
					tvSex.setText("Male, ");
				} else if (sex.matches("f")) {
					tvSex.setText("Female, ");
				}
				if (isWatch) {
					bWatch.setClickable(true);
					bWatch.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_person_remove, 0, 0, 0);
					bWatch.setText(getResources().getString(R.string.forget));
				} else {
					bWatch.setClickable(true);
					bWatch.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_person_add, 0, 0, 0);
					bWatch.setText(getResources().getString(R.string.remember));
				}
				bReq.setClickable(true);
				bWatch.setClickable(true);
				// getRates posts theOEmail and adds a Total row from rate and ratingCount.
				// getAllowedRates compares its ids with id. The photo URL is images/<id>.jpeg
				// under R.string.url.
				new getRates().execute();
				new getAllowedRates().execute();
				DownloadTask downloadTask = new DownloadTask();
				downloadTask.execute(getResources().getString(R.string.url)
						+ "images/" + id + ".jpeg");
			} else if (!results) {
				if (isConnected()) {
					if (error == 91) {
						llRetry.setVisibility(View.VISIBLE);
						Toast.makeText(getApplicationContext(),R.string.no_internet, Toast.LENGTH_SHORT).show();
					} else {
						Toast toast_login_error = Toast.makeText(getApplicationContext(),R.string.just_error_login, Toast.LENGTH_LONG);
						toast_login_error.setGravity(Gravity.CENTER, 0, 0);
						toast_login_error.show();

						SharedPreferences sPrefo = getSharedPreferences("userdetails", MODE_PRIVATE);
						SharedPreferences.Editor edo = sPrefo.edit();
						edo.remove("email");
						edo.remove("password");
						// commit writes synchronously, so the login screen started next already
						// sees the cleared keys.
						edo.commit();

						finish();
						startActivity(intent);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet,Toast.LENGTH_SHORT).show();
				}
			}

		}

	}

	/**
	 * Fetches the per-category ratings for theOEmail. The reply is an object keyed "1" to "n", and
	 * entries are read from the highest key down. For example, with three keys, l starts at 4 and
	 * the loop reads "3", "2", "1" into indexes 0, 1 and 2.
	 */
	private class getRates extends AsyncTask<String, String, Boolean> {
		// Do the long-running work in here
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("oemail", theOEmail));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "getrates.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			InputStream inputStream = null;

			try {

				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
			boolean truefalse = false;
			if (result != null) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					categories = new String[jsonObject.length()];
					ratingCounts = new int[jsonObject.length()];
					ratings = new double[jsonObject.length()];
					int l = jsonObject.length() + 1;
					for (int i = 0; i < jsonObject.length(); i++) {
						l--;
						String key = l + "";
						categories[i] = jsonObject.getJSONObject(key).getString(
								"category");
						ratings[i] = jsonObject.getJSONObject(key).getDouble(
								"rating");
						ratingCounts[i] = jsonObject.getJSONObject(key).getInt("ratings_count");
						// Each entry overwrites truefalse, so the value returned is the flag of
						// key "1", the last one read.
						truefalse = jsonObject.getJSONObject(key).getBoolean("truefalse");			
					}
					data = new ArrayList<Map<String, Object>>(categories.length);
					Map<String, Object> m;
					for (int i = 0; i < categories.length; i++) {
						m = new HashMap<String, Object>();
						m.put("rating_counts", "Total votes - " + ratingCounts[i]);
						m.put("categories", categories[i]);
						m.put("ratings", ratings[i]);
						data.add(m);
					}
					// The Total row uses the profile's overall rate and ratingCount and is added
					// only for two or more categories. With one category the list shows just that
					// row, and with none the list is empty.
					if (categories.length > 1) {
						m = new HashMap<String, Object>();
						m.put("rating_counts", "Total votes - " + ratingCount);
						m.put("categories", "Total");
						m.put("ratings", rate);
								
						data.add(m);
					}

					return truefalse;

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// No body: error becomes 91 and false is returned, so onPostExecute leaves the
				// list unchanged.
				error = 91;
			}

			return truefalse;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Boolean results) {
			// Runs on the UI thread, so the adapter is set here rather than in doInBackground.
			if (results) {
				addToList(data);
			}
		}
	}

	/**
	 * SimpleAdapter's default binding covers text and image views, so the RatingBar column is
	 * bound by MyViewBinder. A new adapter replaces the old one on each call.
	 */
	public void addToList(ArrayList<Map<String, Object>> listData) {
		// массив имен атрибутов, из которых будут читаться данные
		String[] from = { "categories", "rating_counts", "ratings" };
		// массив ID View-компонентов, в которые будут вставлять данные
		int[] to = { R.id.tvCategory, R.id.tvRatingsCount, R.id.ratingBar12 };

		// создаем адаптер
		sAdapter = new MySimpleAdapter(this, listData,
				R.layout.ratingsitem, from, to);

		sAdapter.setViewBinder(new MyViewBinder());

		// определяем список и присваиваем ему адаптер
		lvSimple.setAdapter(sAdapter);

	}

	/**
	 * Passes every argument to SimpleAdapter unchanged.
	 */
	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

		}

	}

	/**
	 * Returns true only for ratingBar12, meaning it bound that view itself. Returning false lets
	 * SimpleAdapter fill the two text views as usual.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean result = false;
			if (view.getId() == R.id.ratingBar12) {
				// Category rows hold a double and the Total row holds the float rate. Going
				// through toString and Double.valueOf handles both types.
				String ratingText = data.toString();
				double ratingValue = Double.valueOf(ratingText);
				float rating = (float) ratingValue;
				((RatingBar) view).setRating(rating); // convert value to float
														// and set rating
				((RatingBar) view).setOnTouchListener(new View.OnTouchListener() {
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

	/**
	 * Reports the viewed user, given by the oemail extra, to spamuser.php. It sets the same static
	 * trueFalse that getDatas set, to false when there is no body or the JSON does not parse.
	 */
	private class postSpam extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("oemail", getIntent()
					.getStringExtra("oemail")));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(
					getResources().getString(R.string.url) + "spamuser.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			InputStream inputStream = null;
			try {

				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
			trueFalse = false;
			if (result == null) {
				return trueFalse;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				trueFalse = jsonObject.getBoolean("truefalse");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}
	}

	/**
	 * Adds the viewed user to the watch list through addfavourite.php. done becomes the result,
	 * and exist tells onPostExecute whether the user was already listed.
	 */
	private class addWatch extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					3);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("oemail", getIntent()
					.getStringExtra("oemail")));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(
					getResources().getString(R.string.url) + "addfavourite.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			InputStream inputStream = null;
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
			// Reset first, so a missing body or a parse error reports false with exist false,
			// which leads to the generic error toast.
			isAdded = false;
			aExist = false;
			if (result == null) {
				return isAdded;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				isAdded = jsonObject.getBoolean("done");
				aExist = jsonObject.getBoolean("exist");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return isAdded;

		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			if (results) {
				bWatch.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_person_remove, 0, 0, 0);
				bWatch.setText(getResources().getString(R.string.forget));
				isWatch = true;
			} else if (!results) {
				if (aExist) {
					Toast exist_toast = Toast.makeText(getApplicationContext(),
							R.string.already_in_watch, Toast.LENGTH_LONG);
					exist_toast.setGravity(Gravity.CENTER, 0, 0);
					exist_toast.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.just_error,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Removes the viewed user from the watch list through deletefavourite.php. It reads done and
	 * exist from the reply the same way addWatch does.
	 */
	private class removeWatch extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("oemail", getIntent()
					.getStringExtra("oemail")));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(
					getResources().getString(R.string.url) + "deletefavourite.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			InputStream inputStream = null;
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
			// Reset first, so a missing body or a parse error reports false with dExist false and
			// shows the generic error toast.
			isDeleted = false;
			dExist = false;
			if (result == null) {
				return isDeleted;
			}
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(result);
				isDeleted = jsonObject.getBoolean("done");
				dExist = jsonObject.getBoolean("exist");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return isDeleted;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			if (results) {
				llRetry.setVisibility(View.GONE);
				bWatch.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_person_add, 0, 0, 0);
				bWatch.setText(getResources().getString(R.string.remember));
				isWatch = false;
			} else if (!results) {
				if (dExist) {
					Toast not_exist_toast = Toast.makeText(getApplicationContext(),R.string.not_in_watch, Toast.LENGTH_LONG);
					not_exist_toast.setGravity(Gravity.CENTER, 0, 0);
					not_exist_toast.show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.just_error,Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the database helper opened in onCreate.
		sql2.close();
	}

	/**
	 * Asks allowed_rate.php which user ids this account may rate. onPostExecute then shows
	 * bRateUser only when the viewed id is among them.
	 */
	private class getAllowedRates extends AsyncTask<String, String, Boolean> {
		// Do the long-running work in here
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			String uriApi = getResources().getString(R.string.url)
					+ "allowed_rate.php";
			HttpPost httpPost = new HttpPost(uriApi);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			try {

				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
			Boolean trueFalse = false;
			if (result != null) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					// When there is more than one entry and entry "1" reports error 100, every
					// entry's id is collected, reading from the highest key down as in getRates.
					if (jsonObject.length() > 1
							&& jsonObject.getJSONObject("1").getInt("error") == 100) {
						trueFalse = true;
						ids = new String[jsonObject.length()];
						int l = jsonObject.length() + 1;
						for (int i = 0; i < jsonObject.length(); i++) {
							l--;
							String key = l + "";
							ids[i] = jsonObject.getJSONObject(key).getInt(
									"id")
									+ "";
						}
						return trueFalse;
					}
					// Otherwise, error 0 in entry "1" means a single id, read from the top-level
					// id field. Error 7 or any other code returns false.
					if (jsonObject.getJSONObject("1").getInt("error") == 0) {
						ids = new String[1];
						ids[0] = jsonObject.getInt("id") + "";
						trueFalse = true;
					} else if (jsonObject.getJSONObject("1").getInt("error") == 7) {
						trueFalse = false;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			// Hidden first so that any failure leaves the button hidden. A true result means ids
			// was filled on this run.
			bRateUser.setVisibility(View.GONE);
			if (results) {
				if (Arrays.asList(ids).contains(id + "")) {
					bRateUser.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Sends a request to the viewed user through sendrequest.php. doInBackground returns false in
	 * every case; the outcome travels through requestError, which is the reply's error code or 91
	 * when no body came back.
	 */
	private class sendRequest extends AsyncTask<String, String, Boolean> {
		// Do the long-running work in here
		@Override
		protected Boolean doInBackground(String... params) {
			String result = null;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("oemail", getIntent()
					.getStringExtra("oemail")));

			DefaultHttpClient client = new DefaultHttpClient(
					new BasicHttpParams());
			String uriApi = getResources().getString(R.string.url)
					+ "sendrequest.php";

			HttpPost httpPost = new HttpPost(uriApi);
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			try {

				HttpResponse response = client.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				inputStream = httpEntity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"), 8);
				StringBuilder stringBuilder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuilder.append(line + "\n");
				}
				result = stringBuilder.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}
			JSONObject jsonObject;
			Boolean trueFalse = false;
			try {
				if (result != null) {
					jsonObject = new JSONObject(result);
					requestError = jsonObject.getInt("error");
				} else {
					requestError = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		// This is called when doInBackground() is finished
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			// Code 40 opens dialog 18, and 13 and 6 open the dialogs with the same numbers. 0, 73
			// and 3 show toasts, 91 shows the no-internet toast, and any other code shows a
			// generic error.
			switch (requestError) {
			case 0:
				Toast.makeText(getApplicationContext(), R.string.req_sent,
						Toast.LENGTH_LONG).show();
				break;
			case 40:
				showDialog(18);
				break;
			case 73:
				Toast.makeText(getApplicationContext(),R.string.req_not_sent_spam, Toast.LENGTH_LONG).show();
				break;
			case 13:
				showDialog(13);
				break;
			case 6:
				showDialog(6);
				break;
			case 3:
				Toast.makeText(getApplicationContext(),R.string.req_could_not_send, Toast.LENGTH_LONG).show();
				break;
			case 91:
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.just_error2), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	/**
	 * Opens the allowedRate screen without extras.
	 */
	public void onRate(View v) {
		Intent intentRating = new Intent(otherProfile.this, allowedRate.class);
		startActivity(intentRating);
	}
}
