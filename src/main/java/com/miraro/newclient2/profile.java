/*
 * Loads and shows the signed-in user's profile. onCreate reads the stored credentials and calls
 * loadProfile, which starts getDatas when online to post them to profile.php. getDatas fills the
 * name, surname, age, sex and id fields in the background. On the main thread it shows them, puts
 * up a gender placeholder and starts DownloadTask for images/<id>.jpeg. DownloadTask saves a
 * rounded copy to imageDir under the id, then shows the download or falls back to the placeholder.
 * The error field and the profile fields are written on the background thread and read in
 * onPostExecute.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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
 * The user's own profile from profile.php: name, surname, age, sex and photo.
 */
public class profile extends Activity {

	private TextView tvName, tvSurname, tvAge, tvSex;
	private ImageView image_view;
	private ProgressBar bar;
	private LinearLayout llRetry;
	private String su, sp;
	/**
	 * Filled only by getDatas when the server answers truefalse; until then they stay null, which
	 * setPlaceholder allows for.
	 */
	private String name, surname, age, sex;
	/**
	 * Names both the photo URL and the saved file, so it must be set before DownloadTask runs.
	 */
	private int id;
	// 91 = no answer from the server
	private int error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		getActionBar().setTitle("Profile");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");

		tvName = (TextView) findViewById(R.id.tvName);
		tvSurname = (TextView) findViewById(R.id.tvSurname);
		tvAge = (TextView) findViewById(R.id.tvAge);
		tvSex = (TextView) findViewById(R.id.tvSex);
		image_view = (ImageView) findViewById(R.id.imageView1);
		bar = (ProgressBar) findViewById(R.id.progressBarProfile);
		llRetry = (LinearLayout) findViewById(R.id.RetryLayout);

		loadProfile();
	}

	public void onRetry(View v) {
		loadProfile();
	}

	private void loadProfile() {
		if (isConnected()) {
			llRetry.setVisibility(View.GONE);
			bar.setVisibility(View.VISIBLE);
			// The retry layout is hidden and the bar shown before the task starts, and getDatas
			// hides the bar again whatever the outcome.
			new getDatas().execute();
		} else {
			llRetry.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setPlaceholder() {
		// matches("f") needs the whole string to be f. A null sex, before the profile arrives, and
		// any other value give the male image.
		if (sex != null && sex.matches("f")) {
			image_view.setImageResource(R.drawable.user_female);
		} else {
			image_view.setImageResource(R.drawable.user_male);
		}
		// CENTER_INSIDE shows the drawable without enlarging it; DownloadTask switches to
		// CENTER_CROP for a real photo.
		image_view.setScaleType(ScaleType.CENTER_INSIDE);
	}

	private class getDatas extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			// Reset so that a failure from an earlier retry does not decide this run's message.
			error = 0;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "profile.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			String result = null;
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

			boolean trueFalse = false;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					// A false truefalse leaves error at 0, so the user sees the generic error
					// rather than the retry layout.
					if (jsonObject.getBoolean("truefalse")) {
						name = jsonObject.getString("name");
						surname = jsonObject.getString("surname");
						age = jsonObject.getString("age");
						sex = jsonObject.getString("gender");
						// Any missing field throws before trueFalse is set, so the load counts as
						// failed even though earlier fields may already be assigned.
						id = jsonObject.getInt("id");
						trueFalse = true;
					}
				} else {
					error = 91;
				}
			} catch (JSONException e) {
				// A JSON failure also leaves error at 0 and takes the generic-message path.
				e.printStackTrace();
				trueFalse = false;
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			if (results) {
				tvName.setText(name);
				tvSurname.setText(surname);
				tvAge.setText(age + " years old");
				// Any value other than m or f leaves tvSex untouched.
				if (sex.matches("m")) {
					tvSex.setText("Male, ");
				} else if (sex.matches("f")) {
					tvSex.setText("Female, ");
				}
				// The placeholder is shown first, so the view is not empty while the photo
				// downloads.
				setPlaceholder();
				// Built from the id just returned, the same images/<id>.jpeg path that dashBoard
				// downloads from.
				new DownloadTask().execute(getResources().getString(R.string.url)
						+ "images/" + id + ".jpeg");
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

	private void saveToInternalStorage(Bitmap bitmapImage, int theId) {
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		// The same imageDir/<id>.jpg file that dashBoard checks and writes, so this overwrites any
		// copy saved from the card list.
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

	// downloads my photo; without one the gender placeholder stays
	private class DownloadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... url) {
			Bitmap bitmap = null;
			InputStream iStream = null;
			try {
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(url[0])
						.openConnection();
				urlConnection.connect();
				iStream = urlConnection.getInputStream();
				bitmap = BitmapFactory.decodeStream(iStream);
				if (bitmap != null) {
					// Only the saved file is rounded; the returned bitmap is the original
					// download, shown with CENTER_CROP.
					saveToInternalStorage(ImageHelper.getRoundedCornerBitmap(bitmap, 160), id);
				}
			} catch (Exception e) {
				// Any failure, including a missing photo, yields null, so onPostExecute falls back
				// to the placeholder.
				bitmap = null;
			} finally {
				try {
					if (iStream != null) {
						iStream.close();
					}
				} catch (Exception e) {
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				image_view.setImageBitmap(result);
				image_view.setScaleType(ScaleType.CENTER_CROP);
			} else {
				setPlaceholder();
			}
		}
	}
}
