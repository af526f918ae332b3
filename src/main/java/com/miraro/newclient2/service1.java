/*
 * Background service that posts a starting location to postcoarselocation.php and then registers
 * itself for location updates, so each later fix is posted as well. onStartCommand can run more
 * than once, because START_STICKY brings the service back after it is killed. The listening flag
 * keeps the listener from being registered twice, and onDestroy unregisters the listener and
 * clears the flag. Each post re-reads the stored email and password into the su and sp fields,
 * which the postLatLong task then reads on its worker thread.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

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

// started by autoStart at boot: keeps the user's location posted to the server in the background
public class service1 extends Service implements LocationListener{

	private LocationManager lm;
	private Location location;
	private String provider,sp,su;
	private Boolean listening = false;

	@Override
	public void onCreate() {
		super.onCreate();

		lm = (LocationManager)
				getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// The last GPS fix is tried first; the best provider found below is used only when GPS
			// has none.
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

			Criteria crit = new Criteria();
			if(location == null) {
				// The low-power requirement is added only when GPS had no fix; otherwise the
				// default criteria pick the provider that will be listened to.
				crit.setPowerRequirement(Criteria.POWER_LOW);
			}
			// Passing false lets getBestProvider return a provider that is currently disabled;
			// null means no provider exists, and both uses below check for it.
			provider = lm.getBestProvider(crit, false);

			if(location == null && provider != null) {
				location = lm.getLastKnownLocation(provider);
			}

			if(location != null) {
				postLocation(location);
			}

			if(!listening && provider != null) {
				// The listener is asked for updates at least 650000 ms apart (about 10.8 minutes)
				// and after a move of at least 1000 metres.
				lm.requestLocationUpdates(provider,650000,1000, this);
				listening = true;
			}
		} catch (SecurityException e) {
			// no location permission
		} catch (IllegalArgumentException e) {
			// no such provider
		}

		// With START_STICKY the system restarts the service after killing it; the intent is not
		// read, so a restart with a null intent behaves like a normal start.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any error from removeUpdates is ignored, so the flag below is still cleared.
			lm.removeUpdates(this);
		} catch (Exception e) {
		}
		listening = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location loc) {
		if(loc != null) {
			location = loc;
			// Each delivered fix is posted at once; the service keeps no timing of its own beyond
			// what requestLocationUpdates was asked for.
			postLocation(loc);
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

	private void postLocation(Location loc) {
		double longitude = loc.getLongitude();
		double latitude = loc.getLatitude();

		// stored login details sent along with the location (read each time: the user may log in later)
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
		// sp holds the password and su the email, both "" when nobody has logged in.
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");

		// only a logged in user with a connection posts
		if (isConnected() && su != null && !su.isEmpty()){
			// The order matters: the task reads params[0] as latitude and params[1] as longitude.
			new postLatLong().execute(latitude,longitude);
		}
	}

	public boolean isConnected(){
		ConnectivityManager connMgr =
		 (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// This is true only when there is an active network and it reports itself connected.
		if (networkInfo != null && networkInfo.isConnected())
		return true;
		else
		return false;
	}

	// send location to server
	private class postLatLong extends AsyncTask<Double, String, Boolean>{
		@Override
		protected Boolean doInBackground(Double... params) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			// Concatenating with "" uses Double.toString, so 26.1025 is sent as "26.1025".
			nameValuePairs.add(new BasicNameValuePair("longitude", params[1]+""));
			nameValuePairs.add(new BasicNameValuePair("latitude", params[0]+""));

			DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
			// The server address comes from the R.string.url resource, with the script name
			// appended to it.
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"postcoarselocation.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			InputStream is = null;
			String result = null;
			Boolean trueFalse = false;

			try{
				// Any network or reading failure is caught here and leaves result null.
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entityR = response.getEntity();
				is = entityR.getContent();

				// Read response to string
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)  {
					// Every line read gets a trailing "\n", so the text handed to JSONObject keeps
					// its line breaks.
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch(Exception e){
				e.printStackTrace();
			}finally{
				try{if(is!=null)is.close();}catch(Exception squish){}
			}

			// When the request failed, false is returned without parsing anything.
			if(result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A reply that is not JSON, or that has no boolean "truefalse", throws
					// JSONException and leaves the result false.
					trueFalse = jsonObject.getBoolean("truefalse");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return trueFalse;
		}
	}

}
