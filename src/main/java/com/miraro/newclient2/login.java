/*
 * Signs the user in. onLogin checks the two fields and connectivity, then starts accountData with
 * names and values alternating. accountData posts them to the given script and parses truefalse
 * and id. On success it stores email, password and id in userdetails and replaces itself with
 * dashBoard. Layout, view ids and title are protected fields that a subclass sets before onCreate
 * runs, and accountData takes the script and the refusal message as arguments. The error field
 * carries the kind of failure from the background thread to onPostExecute.
 */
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
 * preferences and opens dashBoard. register does the same with register.php.
 */
public class login extends Activity {

	protected EditText etEmail, etPassword;
	protected TextView tv;
	protected ProgressBar pb;
	// 91 = no answer from the server, 3 = an answer that could not be read
	private int error;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order,
	 * so the main thread sees the values.
	 */
	private String email, password, myId;
	// the screen's layout, title, message and progress views (register has its own)
	protected int layout = R.layout.login, tvId = R.id.tvLoginError, pbId = R.id.progressBarLogin;
	protected String title = "Sign in";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		getActionBar().setTitle(title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		etEmail = (EditText) findViewById(R.id.email);
		etPassword = (EditText) findViewById(R.id.password);
		tv = (TextView) findViewById(tvId);
		pb = (ProgressBar) findViewById(pbId);
	}

	public void onLogin(View v) {
		// The email is trimmed. The password is sent as typed and is trimmed only for the empty
		// check, so a password of spaces is refused but spaces around a real password are kept.
		String theEmail = etEmail.getText().toString().trim();
		String thePassword = etPassword.getText().toString();

		if (theEmail.isEmpty()) {
			tv.setText(R.string.email_field_empty);
		} else if (thePassword.trim().isEmpty()) {
			tv.setText(R.string.password_field_empty);
		} else if (isConnected()) {
			tv.setText("");
			pb.setVisibility(View.VISIBLE);
			// doInBackground reads params[1] and params[3] as the email and the password, so this
			// order must stay.
			new accountData("login.php", R.string.login_wrong).execute("email", theEmail,
					"password", thePassword);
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
		// Calling finish before startActivity drops the sign-in screen from the back stack, so
		// back from register does not return here.
		finish();
		startActivity(regIntent);
	}

	protected boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/** Posts the form (names and values alternating, email and password first) to the call;
	 * {"truefalse":true,"id":N} saves the login and opens dashBoard, a refusal shows its message. */
	protected class accountData extends AsyncTask<String, String, Boolean> {
		private final String call;
		private final int refused;

		accountData(String call, int refused) {
			this.call = call;
			this.refused = refused;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Reset on each run, so an earlier failure's code does not decide this result.
			error = 0;
			email = params[1];
			password = params[3];

			// Needs an even number of params, each name followed by its value.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(params.length / 2);
			for (int i = 0; i < params.length; i += 2) {
				nameValuePairs.add(new BasicNameValuePair(params[i], params[i + 1]));
			}

			DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)
					+ call);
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
				// Read as UTF-8, line by line, with the newlines added back. Any exception leaves
				// result null, which is reported below as no answer.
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
					// The id is read only on success, so a refusal needs no id field.
					if (trueFalse) {
						myId = jsonObject.getString("id");
					}
				} else {
					error = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				trueFalse = false;
				// An unreadable answer, including a true with no id, ends as error 3.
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
				// commit writes synchronously, so the credentials are stored before dashBoard
				// reads them in its onCreate.
				ed.commit();

				Intent intentMain = new Intent(login.this, dashBoard.class);
				// Calling finish first means back from dashBoard does not return to the sign-in
				// form.
				finish();
				startActivity(intentMain);
			} else if (error == 91) {
				tv.setText(R.string.no_internet);
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			} else if (error == 3) {
				tv.setText(R.string.just_error);
			} else {
				// refused (wrong login, or the email is already used): nothing is saved
				tv.setText(refused);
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
