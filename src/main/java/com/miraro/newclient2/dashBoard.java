/*
 * Runs the home screen. onCreate reads the stored credentials, starts the background services and
 * calls loadPeople. When online, loadPeople posts the last known location through postLatLong,
 * which then always chains into postSearch; without a location it goes straight to postSearch.
 * postSearch turns the server's JSON into card maps with makeRow, replaces the contents of data
 * and the adapter, and hands the first 60 ids to DownloadTask. DownloadTask fetches the missing
 * photos, rounds them, writes them to imageDir and the shared memory cache, and refreshes the
 * adapter. The error field carries the kind of failure from the background thread to
 * onPostExecute.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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

/**
 * Home screen ("Smart search"): the cards of the people near the user, the
 * filter dialog to start a search, and the menu to the other screens.
 */
public class dashBoard extends Activity implements MyAdapter.OnItemClickListener {

	/**
	 * Read once in onCreate from the userdetails preferences and sent with every post; they are
	 * empty strings when nothing is stored.
	 */
	private String su, sp;

	// 91 = no answer from the server, 7 = nobody near, 3 = other error
	private int error;

	private RecyclerView mRecyclerView;
	private MyAdapter mAdapter;
	/**
	 * The same list object is handed to every MyAdapter, so it is cleared and refilled rather than
	 * replaced.
	 */
	private ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private ProgressBar bar;
	private LinearLayout llRetry;
	private TextView tvError;

	private LocationManager lm;
	/**
	 * Written only through saveToInternalStorage; the cache behind it is static, so other screens
	 * see the same photos.
	 */
	private cacheFile CacheFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		getActionBar().setTitle("Smart search");

		// Private preferences that login writes on a successful sign-in; a missing key falls back
		// to an empty string.
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");

		CacheFile = new cacheFile();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		bar = (ProgressBar) findViewById(R.id.progressBarDash);
		llRetry = (LinearLayout) findViewById(R.id.RetryLayout);
		tvError = (TextView) findViewById(R.id.tvSearchError);

		mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is also the RecyclerView's item touch listener, and postSearch swaps both
		// registrations together when it builds a new adapter.
		mAdapter = new MyAdapter(data, this, this);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.addOnItemTouchListener(mAdapter);

		// the dialogs are kept by the fragment manager when the screen is recreated
		if (savedInstanceState == null) {
			new FilterDialog().show(getFragmentManager(), "filter");

			// the brief introduction is shown only the first time
			if (!sPref.getBoolean("intro_shown", false)) {
				// The flag is committed before the dialog shows, so the introduction does not come
				// back even if the screen is left at once.
				SharedPreferences.Editor ed = sPref.edit();
				ed.putBoolean("intro_shown", true);
				ed.commit();
				new intro_dialog().show(getFragmentManager(), "intro");
			}
		}

		// the background services (chat notifications, location) run from the sign-in on, as autoStart starts them
		startService(new Intent(this, service1.class));
		startService(new Intent(this, xmppBackground.class));

		// Runs on every creation, including after a rotation, so the cards are fetched again each
		// time.
		loadPeople();
	}

	// called by FilterDialog with the chosen or typed phrase
	public void onUserSelectValue(String value) {
		Intent intentSearch = new Intent(this, search.class);
		intentSearch.putExtra("search", value);
		startActivity(intentSearch);
	}

	// the "What do you want to do?" button shows the filter dialog again
	public void onFilter(View v) {
		Fragment shown = getFragmentManager().findFragmentByTag("filter");
		// Keeps one filter dialog at a time: a new one is shown only when none is attached under
		// the tag or the old one is being removed.
		if (shown == null || !shown.isAdded() || shown.isRemoving()) {
			new FilterDialog().show(getFragmentManager(), "filter");
		}
	}

	public void onRetry(View v) {
		loadPeople();
	}

	// posts my last known location (if any), then asks for the people near me
	private void loadPeople() {
		// Offline, no task starts, and the retry layout lets the user call this again.
		if (isConnected()) {
			llRetry.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
			Location location = getMyLocation();
			if (location != null) {
				new postLatLong().execute(location.getLatitude(), location.getLongitude());
			} else {
				// An empty phrase asks for the people near me, the same request postLatLong chains
				// into.
				new postSearch().execute("");
			}
		} else {
			llRetry.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	private Location getMyLocation() {
		Location location = null;
		try {
			Criteria crit = new Criteria();
			// Without a last GPS fix, the criteria ask for a low-power provider; with one, the
			// default criteria are used.
			if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
				crit.setPowerRequirement(Criteria.POWER_LOW);
			}
			// Passing false lets disabled providers be returned too, so a cached fix from a
			// switched-off provider can still be used.
			String provider = lm.getBestProvider(crit, false);
			if (provider != null) {
				location = lm.getLastKnownLocation(provider);
			}
		} catch (Exception e) {
			// no location provider or no permission: search without posting
			location = null;
		}
		return location;
	}

	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	// a tap on a card: the left part goes to the profile, the rest opens the dialog
	@Override
	public void onItemClick(View view, int position, String id, String name, String km,
			String isTotal, float rating, Boolean goOnProfile) {
		if (goOnProfile) {
			Intent intentOProfile = new Intent(this, otherProfile.class);
			intentOProfile.putExtra("oemail", id);
			startActivity(intentOProfile);
		} else {
			String fullName = name;
			String want = "";
			// The position may fall outside data if the list was replaced before the tap arrived;
			// then the passed name is used and the wish stays empty.
			if (position >= 0 && position < data.size()) {
				fullName = data.get(position).get("names") + " "
						+ data.get(position).get("surnames");
				want = data.get(position).get("searches").toString();
			}
			DialogFragment1 dlg = new DialogFragment1();
			dlg.setOEmail(id);
			dlg.setDistance(km);
			dlg.setWant(want);
			dlg.setNameSurname(fullName);
			dlg.setRating(rating);
			dlg.setIsTotal(isTotal);
			dlg.getsu(su);
			dlg.getsp(sp);
			dlg.show(getFragmentManager(), "dlg");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		// Only these six items start a screen; any other id goes to the framework's default
		// handling.
		switch (item.getItemId()) {
			case R.id.menu_profile:
				intent = new Intent(this, profile.class);
				break;
			case R.id.menu_messages:
				intent = new Intent(this, messages.class);
				break;
			case R.id.menu_requests:
				intent = new Intent(this, requestslist.class);
				break;
			case R.id.menu_my_list:
				intent = new Intent(this, watchList.class);
				break;
			case R.id.action_settings:
				intent = new Intent(this, settings.class);
				break;
			case R.id.help:
				intent = new Intent(this, help.class);
				break;
			default:
				break;
		}
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class postLatLong extends AsyncTask<Double, String, Boolean> {

		// sends my location; the search runs whatever the answer is
		@Override
		protected Boolean doInBackground(Double... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			// params[0] is the latitude and params[1] the longitude, in the order loadPeople
			// passes them; concatenation gives their decimal text.
			nameValuePairs.add(new BasicNameValuePair("longitude", params[1] + ""));
			nameValuePairs.add(new BasicNameValuePair("latitude", params[0] + ""));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "postcoarselocation.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// readAnswer returns null on any network failure, and then the result stays false.
			String result = readAnswer(client, httpPost);

			boolean trueFalse = false;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The next task is started from the main thread, so the location post and the search
			// never run at the same time.
			new postSearch().execute("");
		}
	}

	private class postSearch extends AsyncTask<String, String, Boolean> {

		/**
		 * Rows are collected off the main thread and copied into data only in onPostExecute, so
		 * the adapter never sees a half-filled list.
		 */
		private ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

		// asks the server for the people near me (empty search) and fills the
		// card list from the returned JSON
		@Override
		protected Boolean doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("search", params[0]));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "onsearch2.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String result = readAnswer(client, httpPost);

			boolean trueFalse = false;
			// error starts at 3 and is narrowed only to 7 or 91 below. Any other status from the
			// server, and any JSON failure, ends in the generic message.
			error = 3;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);

					// The shape of the object decides the case. With more than one key and an
					// error of 100 under key "1", every key from "0" to "N-1" is one person
					// object, key "1" included. For example, keys "0", "1" and "2" give three
					// rows. Otherwise key "1" carries the status of a single-person answer.
					if (jsonObject.length() > 1
							&& jsonObject.getJSONObject("1").getInt("error") == 100) {
						// two or more people: keys "0".."N-1"
						for (int i = 0; i < jsonObject.length(); i++) {
							// makeRow throws on any missing field, which sends the whole answer to
							// the catch with trueFalse still false, so the partly filled rows are
							// never shown.
							rows.add(makeRow(jsonObject.getJSONObject(i + "")));
						}
						trueFalse = true;
					} else if (jsonObject.getJSONObject("1").getInt("error") == 0) {
						// one person, fields at the top level
						rows.add(makeRow(jsonObject));
						trueFalse = true;
					} else if (jsonObject.getJSONObject("1").getInt("error") == 7) {
						error = 7;
					}
				} else {
					error = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				trueFalse = false;
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			if (results) {
				tvError.setText("");
				// Cleared and refilled in place, because every adapter holds this same list.
				data.clear();
				data.addAll(rows);
				// a new adapter, so the "My list" / "All users" headers start again
				mRecyclerView.removeOnItemTouchListener(mAdapter);
				mAdapter = new MyAdapter(data, dashBoard.this, dashBoard.this);
				mRecyclerView.setAdapter(mAdapter);
				mRecyclerView.addOnItemTouchListener(mAdapter);

				// only the first 60 cards get their photos downloaded
				ArrayList<String> ids = new ArrayList<String>();
				for (int i = 0; i < data.size() && i < 60; i++) {
					// makeRow stored the ids as Integer; they become strings here because the
					// task's parameters are String.
					ids.add(data.get(i).get("ids").toString());
				}
				// THREAD_POOL_EXECUTOR lets the photo downloads run alongside other AsyncTasks
				// instead of queueing behind them on the serial executor.
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						ids.toArray(new String[ids.size()]));
			} else if (error == 7) {
				// With nobody near, the old cards are removed so the list agrees with the message.
				data.clear();
				mAdapter.notifyDataSetChanged();
				tvError.setText(R.string.no_people_search);
			} else if (error == 91) {
				llRetry.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.just_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// one card, with the keys MyAdapter reads
	private Map<String, Object> makeRow(JSONObject row) throws JSONException {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("names", row.getString("name"));
		m.put("surnames", row.getString("surname"));
		m.put("emails", row.getString("email"));
		m.put("ages", row.getInt("age"));
		m.put("ratings", row.getDouble("rating"));
		m.put("ratings_count", row.getInt("ratings_count"));
		m.put("searches", row.getString("fullwant"));
		m.put("short_searches", row.getString("short_searches"));
		m.put("ids", row.getInt("id"));
		// For example, gender "f" with onlineaway 1 gives "f-1".
		m.put("gender-online", row.getString("gender") + "-" + row.getInt("onlineaway"));
		m.put("distance", row.getString("distance"));
		// isTotal holds display text, either the total_ratings string or an empty string, and
		// onItemClick passes it on to DialogFragment1.
		if (row.getBoolean("is_total")) {
			m.put("isTotal", getResources().getString(R.string.total_ratings));
		} else {
			m.put("isTotal", "");
		}
		m.put("also_likes", row.getBoolean("also_likes"));
		m.put("isMy", row.getInt("isMy"));
		return m;
	}

	// executes the post and returns the body, or null when nothing came back
	private String readAnswer(DefaultHttpClient client, HttpPost httpPost) {
		InputStream inputStream = null;
		String result = null;
		try {
			HttpResponse response = client.execute(httpPost);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			// The body is read as UTF-8, line by line, with a newline added back after each line.
			// Any exception leaves result null, which the callers treat as no answer.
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
					// Closing in finally releases the content stream even when reading failed.
					inputStream.close();
				}
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	private void saveToInternalStorage(Bitmap bitmapImage, int theId) {
		// The bitmap goes into the memory cache before the file is written, so it is cached even
		// if saving fails.
		CacheFile.addBitmapToMemoryCache(theId + "", bitmapImage);
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		// Files are named by user id inside the app's private imageDir, the same place
		// checkImageExist and profile use.
		File mypath = new File(directory, theId + ".jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mypath);
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Boolean checkImageExist(int idCheck) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File f = new File(directory, idCheck + ".jpg");
		if (!f.exists()) {
			return false;
		}
		try {
			// A file that exists but does not decode counts as missing, so DownloadTask fetches it
			// again and overwrites it.
			return BitmapFactory.decodeStream(new FileInputStream(f)) != null;
		} catch (FileNotFoundException ignored) {
			return false;
		}
	}

	// downloads the photos of the given ids that have none saved yet
	private class DownloadTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... theIds) {
			int newValueExist = 0;
			for (String idString : theIds) {
				int theId = Integer.parseInt(idString);
				// Photos already on disk are skipped, so a repeated search downloads only the new
				// ones.
				if (checkImageExist(theId)) {
					continue;
				}
				InputStream iStream = null;
				// Any failure for this id, in the network or in decoding, is swallowed, and the
				// loop moves on to the next id.
				try {
					URL url = new URL(getResources().getString(R.string.url)
							+ "images/" + theId + ".jpeg");
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					iStream = urlConnection.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(iStream);
					if (bitmap != null) {
						// Rounded with a 160-pixel corner radius before saving, as profile does.
						bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
						saveToInternalStorage(bitmap, theId);
						// Set once any photo is saved, so the adapter is refreshed a single time
						// at the end rather than once per photo.
						newValueExist = 1;
					}
				} catch (Exception ignored) {
				} finally {
					try {
						if (iStream != null) {
							iStream.close();
						}
					} catch (Exception ignored) {
					}
				}
			}
			return newValueExist;
		}

		@Override
		protected void onPostExecute(Integer newValueExist) {
			if (newValueExist == 1) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
