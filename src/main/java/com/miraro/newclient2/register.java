package com.miraro.newclient2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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
 * Creates an account with register.php, keeps email, password and id in the
 * userdetails preferences and opens dashBoard.
 */
public class register extends Activity {

	private EditText etEmail, etPassword, etName, etSurname, etAge;
	private RadioGroup rgGender;
	private TextView tv;
	private ProgressBar pb;
	// 91 = no answer from the server, 3 = an answer that could not be read
	private int error;
	private String email, password, myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		getActionBar().setTitle("Register");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		etEmail = (EditText) findViewById(R.id.email);
		etPassword = (EditText) findViewById(R.id.password);
		etName = (EditText) findViewById(R.id.name);
		etSurname = (EditText) findViewById(R.id.surname);
		etAge = (EditText) findViewById(R.id.age);
		rgGender = (RadioGroup) findViewById(R.id.gender);
		tv = (TextView) findViewById(R.id.tvRegError);
		pb = (ProgressBar) findViewById(R.id.progressBarReg);
	}

	public void onRegister(View v) {
		String theEmail = etEmail.getText().toString().trim();
		String thePassword = etPassword.getText().toString();
		String theName = etName.getText().toString().trim();
		String theSurname = etSurname.getText().toString().trim();
		String theAge = etAge.getText().toString().trim();
		String theGender = "";
		if (rgGender.getCheckedRadioButtonId() == R.id.male) {
			theGender = "m";
		} else if (rgGender.getCheckedRadioButtonId() == R.id.female) {
			theGender = "f";
		}

		if (theEmail.isEmpty() || thePassword.trim().isEmpty() || theName.isEmpty()
				|| theSurname.isEmpty() || theAge.isEmpty() || theGender.isEmpty()) {
			tv.setText(R.string.fill_all_fields);
		} else if (isConnected()) {
			tv.setText("");
			pb.setVisibility(View.VISIBLE);
			new regData().execute(theEmail, thePassword, theName, theSurname,
					theAge, theGender);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onLogin(View v) {
		Intent loginIntent = new Intent(this, login.class);
		finish();
		startActivity(loginIntent);
	}

	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	private class regData extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			error = 0;
			email = params[0];
			password = params[1];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("email", params[0]));
			nameValuePairs.add(new BasicNameValuePair("password", params[1]));
			nameValuePairs.add(new BasicNameValuePair("name", params[2]));
			nameValuePairs.add(new BasicNameValuePair("surname", params[3]));
			nameValuePairs.add(new BasicNameValuePair("age", params[4]));
			nameValuePairs.add(new BasicNameValuePair("gender", params[5]));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "register.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			InputStream inputStream = null;
			String result = null;
			try {
				HttpResponse response = client.execute(httpPost);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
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

			boolean trueFalse = false;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
					if (trueFalse) {
						myId = jsonObject.getString("id");
					}
				} else {
					error = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				trueFalse = false;
				error = 3;
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			pb.setVisibility(View.GONE);
			if (results) {
				SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
				SharedPreferences.Editor ed = sPref.edit();
				ed.putString("email", email);
				ed.putString("password", password);
				ed.putString("id", myId);
				ed.commit();

				Intent intentMain = new Intent(register.this, dashBoard.class);
				finish();
				startActivity(intentMain);
			} else if (error == 91) {
				tv.setText(R.string.no_internet);
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			} else if (error == 3) {
				tv.setText(R.string.just_error);
			} else {
				// the server refused, e.g. the email is already used
				tv.setText(R.string.register_refused);
			}
		}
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
}
