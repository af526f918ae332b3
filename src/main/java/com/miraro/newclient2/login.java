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
 * Signs in with login.php, keeps email, password and id in the userdetails
 * preferences and opens dashBoard.
 */
public class login extends Activity {

	private EditText etEmail, etPassword;
	private TextView tv;
	private ProgressBar pb;
	// 91 = no answer from the server, 3 = an answer that could not be read
	private int error;
	private String email, password, myId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getActionBar().setTitle("Sign in");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		etEmail = (EditText) findViewById(R.id.email);
		etPassword = (EditText) findViewById(R.id.password);
		tv = (TextView) findViewById(R.id.tvLoginError);
		pb = (ProgressBar) findViewById(R.id.progressBarLogin);
	}

	public void onLogin(View v) {
		String theEmail = etEmail.getText().toString().trim();
		String thePassword = etPassword.getText().toString();

		if (theEmail.isEmpty()) {
			tv.setText(R.string.email_field_empty);
		} else if (thePassword.trim().isEmpty()) {
			tv.setText(R.string.password_field_empty);
		} else if (isConnected()) {
			tv.setText("");
			pb.setVisibility(View.VISIBLE);
			new loginData().execute(theEmail, thePassword);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	public void onForgot(View v) {
		Intent forgotIntent = new Intent(this, passwordRec.class);
		startActivity(forgotIntent);
	}

	public void onReg(View v) {
		Intent regIntent = new Intent(this, register.class);
		finish();
		startActivity(regIntent);
	}

	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	private class loginData extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			error = 0;
			email = params[0];
			password = params[1];

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("email", params[0]));
			nameValuePairs.add(new BasicNameValuePair("password", params[1]));

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ "login.php");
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

				Intent intentMain = new Intent(login.this, dashBoard.class);
				finish();
				startActivity(intentMain);
			} else if (error == 91) {
				tv.setText(R.string.no_internet);
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			} else if (error == 3) {
				tv.setText(R.string.just_error);
			} else {
				// wrong email or password: nothing is saved
				tv.setText(R.string.login_wrong);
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
