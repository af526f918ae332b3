/*
 * Shows a map centred on the user's own position, marks a meeting place fetched from a server, and
 * reports the road distance to it in kilometres and miles. On creation the activity reads the last
 * known fix and stored credentials, asks for the map asynchronously, and, when online, starts
 * getoProfile to fetch the meeting coordinates. getoProfile then adds the marker and starts
 * getDistance, and every later location update from onLocationChanged starts getDistance again.
 * getDistance queries a directions service, turns the metre distance into a zoom level, and moves
 * the camera and distance labels. Much of the state is shared fields written by these callbacks
 * and tasks, so most steps first check that the map exists and that coordinates are no longer at
 * the 200 sentinel.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that acts as its own radio-group listener, location listener and map-ready callback, so
 * all three paths read and write the same coordinate and map fields.
 */
public class map2 extends Activity implements RadioGroup.OnCheckedChangeListener, LocationListener, OnMapReadyCallback

{
		protected GoogleMap googleMap;
		protected CameraPosition cameraPosition;
		/**
		 * Records the metres from the most recent getDistance run, or -333 when that run could not
		 * parse a distance.
		 */
		private int lastDistanceMeter = -1;
		protected CameraUpdate cameraUpdate;
		protected CameraPosition mCameraPosition;
		protected CameraUpdate mCameraUpdate;
		protected RadioGroup rg;
		protected Drawable marker;
		
		// 200 marks a coordinate that is not known yet
		protected double lati = 200;
		/**
		 * Coordinates count as valid only within latitude -85..85 and longitude -180..180, so 200
		 * fails every range check until a real value arrives.
		 */
		protected double longi = 200;
		/**
		 * Own position taken from the last known fix in onCreate; later location updates do not
		 * change it.
		 */
		private double mylat = 200;
		private double mylong = 200;
		/**
		 * Meeting place, first from the mlat/mlong extras and then overwritten by getoProfile if
		 * the server reply parses.
		 */
		private double mlat = 200;
		private double mlong= 200;
		
		/**
		 * Latest own position, refreshed by every location update and used as the camera target in
		 * getDistance.
		 */
		double mylongitude = 200;
		double mylatitude = 200;
		
		/**
		 * Counts how often getDistance raised its computed zoom because the map was already
		 * closer; once it is above zero, a closer current zoom is kept instead of zooming out.
		 */
		private int myZoomCount;
		private ProgressBar bar;
		private TextView TvMyDistance;
		private TextView TvMyDistanceMini;
		
		private static LocationManager lm; 
		private Location location; 
		private String provider;
		private String sp;
		private String su;
		
		private Intent intent;
		/**
		 * Counts location-access prompts, so the settings dialog is shown at most once per
		 * activity instance.
		 */
		private int locAskCount = 0;
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.map2);
			
			String oId = getIntent().getStringExtra("oid");
			String oName = getIntent().getStringExtra("oName");
			
			mlat = getIntent().getDoubleExtra("mlat", 200.0);
			mlong = getIntent().getDoubleExtra("mlong", 200.0);
			
			// Credentials stored under "userdetails"; both fall back to an empty string and are
			// sent as form fields by getoProfile.
			SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
			sp = sPref.getString("password", "");
			su = sPref.getString("email", "");
			
			bar = (ProgressBar) findViewById(R.id.progressBarMap2);
			
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.acmap2);
	        mapFragment.getMapAsync(this);
	        
	        rg = (RadioGroup) findViewById(R.id.radioGroupMapSat2);
			rg.setOnCheckedChangeListener(this);
			
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			
			lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			// With no GPS fix on record, low power is required, so getBestProvider leans towards a
			// network provider; passing false also lets it pick a provider that is switched off.
			if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
			 crit.setPowerRequirement(Criteria.POWER_LOW);
			}
			provider = lm.getBestProvider(crit, false);
			// The provider chosen here is reused by onResume, which registers for updates after
			// onCreate has finished.
			location = lm.getLastKnownLocation(provider);
			if (location != null)
			{
				mylongitude = location.getLongitude();
				mylatitude = location.getLatitude();
				
				mylat = mylatitude;
				mylong = mylongitude;	
			} 
			else if (locAskCount == 0)
			{
				locAskCount++;
				// Opens the dialog built by onCreateDialog for id 1, which offers the system
				// location settings.
				showDialog(1);
			}
			
			TvMyDistance = (TextView) findViewById(R.id.TvMyDistance);
			TvMyDistanceMini = (TextView) findViewById(R.id.TvMyDistanceMini);
			
			// Offline, the meeting place is never fetched, so no marker or distance is shown until
			// a location update arrives and the extras gave a valid place.
			if (isConnected())
			{
				bar.setVisibility(View.VISIBLE);
				new getoProfile().execute();
			}
			
			intent = new Intent(this, xmpp.class);
			// Appending through a StringBuilder turns a missing oid extra into the text "null"
			// rather than a null extra.
			intent.putExtra("oid", new StringBuilder().append(oId).toString());
			intent.putExtra("oName", oName);
		}
		
		private boolean isConnected() {
		    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		    if (networkInfo != null && networkInfo.isConnected()) {
		        return true;
		    } else {
		        return false;
		    }  
		}
		
		@Override
		protected void onPause(){
		    super.onPause();
		    lm.removeUpdates(this);
		}

		@Override
		protected void onResume(){
		    super.onResume();
		    // Asks for fixes at most every 65000 ms and only after a move of 59 m; onPause removes
		    // them again, so updates run only while the activity is visible.
		    lm.requestLocationUpdates(provider, 65000, 59, this);
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu)
		{
			getMenuInflater().inflate(R.menu.map_menu, menu);
			return true;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item)
		{
			boolean res = false;
			switch (item.getItemId())
			{
			case android.R.id.home:
				// With an oid extra, Up opens the xmpp screen prepared in onCreate and closes this
				// one; without it, the back action runs.
				if (getIntent().getExtras().containsKey("oid"))
				{
					startActivity(intent);
					finish();
					res = true;
					break;
				}
				onBackPressed();

			default:
				res = super.onOptionsItemSelected(item);
				break;
			}
			return res;
		}

		@Override
		protected Dialog onCreateDialog(int id)
		{
			AlertDialog.Builder adb;
			Dialog d;
			switch (id)
			{
			// Id 1 is the prompt to enable location access; both buttons go to myClickListener.
			case 1:

				adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.loc);
				adb.setMessage(R.string.turn_loc_access);
				adb.setIcon(android.R.drawable.ic_dialog_info);
				adb.setPositiveButton(R.string.ok, myClickListener);
				adb.setNegativeButton(R.string.cancel, myClickListener);
				d = adb.create();
				break;
			default:
				d = super.onCreateDialog(id);
				break;
			}
			return d;
		}
		DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					// Opens the system location settings; the new fix reaches onLocationChanged
					// once onResume registers again.
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
						break;

					case Dialog.BUTTON_NEGATIVE:
						Toast toast = Toast.makeText(getApplicationContext(), R.string.no_location, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						break;

					default:
						break;
					}
				}
		};

		@Override
		public void onLocationChanged(Location loc){
			
			final double latitudeU = loc.getLatitude();
		    final double longitudeU = loc.getLongitude();
		    
		    mylongitude = longitudeU;
			mylatitude = latitudeU;
			location = loc;
			
			// Distance is requested only when the meeting place holds real coordinates, so the 200
			// sentinel from missing extras blocks it.
			if (loc != null && isConnected() == true && mlat <=85.000000000 && mlat >=-85.000000000 && mlong >= -180.000000000 && mlong <= 180.000000000)
		    {
		    	new getDistance().execute(latitudeU, longitudeU);
		    }
		}
		
		/**
		 * Takes the origin latitude and longitude as two Double parameters and returns a
		 * two-element list: the distance in metres, then the zoom level chosen for it.
		 */
		private class getDistance extends AsyncTask<Double, String, List<Integer>>{
			
			@Override
			protected List<Integer> doInBackground(Double... params)
			{
				HttpClient client = new DefaultHttpClient(new BasicHttpParams());
		    	// Query built from the directions service URL, the given origin, the meeting place
		    	// as destination and metric units.
		    	HttpPost httpPost = new HttpPost(getString(R.string.directions_url) + "?origin="+params[0]+","+params[1]+"&destination="+mlat+","+mlong+"&sensor=false&units=metric");
		    	InputStream inputStream = null;
		    	String result = null;
		    	
		    	try {
		    		HttpResponse response = client.execute(httpPost);
		    		HttpEntity entity = response.getEntity();
		    		
		    		inputStream = entity.getContent();
		    		// Reads the whole response body line by line; on any network failure result
		    		// stays null and the defaults below are returned.
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		    		StringBuilder sb = new StringBuilder();
		    		String line = null;
		    		
		    		while ((line = reader.readLine()) != null)
		    		{
		    			sb.append(line + "\n");
		    		}
		    		
		    		result = sb.toString();
		    		
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		
		    		try {inputStream.close();} catch(Exception ex) {}
		    	}
				
				JSONObject jsonObject;
				
				// Defaults returned when there is no reply or the JSON does not parse: -333
				// metres, which onPostExecute neither zooms for nor prints, and zoom 1.
				int distanceMeter = -333;
				int zoomlevel = 1;
				
				
				if (result != null)
				{
					try{
						jsonObject = new JSONObject(result);
						
						JSONArray jsonRoutes = jsonObject.getJSONArray("routes");

					    JSONObject jsonRoute = jsonRoutes.getJSONObject(0);
					    JSONArray jsonLegs = jsonRoute.getJSONArray("legs");
					    
					    JSONObject jsonl = jsonLegs.getJSONObject(0);
					    
					    JSONObject jsonArrUnit = jsonl.getJSONObject( "distance" );
					    // Distance is taken from the first leg of the first route, in metres; a
					    // reply without routes throws JSONException and keeps the defaults.
					    distanceMeter = jsonArrUnit.getInt("value");
					    
					    // 17 => 0m - 80m
					    // 16 => 80m - 160m
					    // 15 => 160m - 320m
					    // 14 => 320m - 640m
					    // 13 => 640m - 1.28km
					    // 12 => 1.28km - 2.56km
					    // 11 => 2.56km - 5.12km
					    // 10 => 5.12km - 10.24km
					    // 9 => 10.24km - 20.48km
					    // 8 => 20.48km - 40.96km
					    // 7 => 40.96km - 81.92km
					    // 6 => 81.92km - 163.84km
					    // 5 => 163.84km - 327.68km
					    // 4 => 327.68km - 655.36km
					    // 3 => 655.36km - 1310.72km
					    // 2 => 1310.72km - 2621.44km
					    // 1 => 2621.44km - 5242.88km
					    // 0 => > 5242.88km
					    
					    if (distanceMeter >= 0 && distanceMeter < 10 * Math.pow(2, 3))
					    	zoomlevel = 17; 
					    else if (distanceMeter >= 10 * Math.pow(2, 3) && distanceMeter < 10 * Math.pow(2, 4))
					    	zoomlevel = 16;
					    else if (distanceMeter >= 10 * Math.pow(2, 4) && distanceMeter < 10 * Math.pow(2, 5))
					    	zoomlevel = 15;
					    else if (distanceMeter >= 10 * Math.pow(2, 5) && distanceMeter < 10 * Math.pow(2, 6))
					    	zoomlevel = 14;
					    else if (distanceMeter >= 10 * Math.pow(2, 6) && distanceMeter < 10 * Math.pow(2, 7))
					    	zoomlevel = 13;
					    else if (distanceMeter >= 10 * Math.pow(2, 7) && distanceMeter < 10 * Math.pow(2, 8))
					    	zoomlevel = 12;
					    else if (distanceMeter >= 10 * Math.pow(2, 8) && distanceMeter < 10 * Math.pow(2, 9))
					    	zoomlevel = 11;
					    else if (distanceMeter >= 10 * Math.pow(2, 9) && distanceMeter < 10 * Math.pow(2, 10))
					    	zoomlevel = 10;
					    else if (distanceMeter >= 10 * Math.pow(2, 10) && distanceMeter < 10 * Math.pow(2, 11))
					    	zoomlevel = 9;
					    else if (distanceMeter >= 10 * Math.pow(2, 11) && distanceMeter < 10 * Math.pow(2, 12))
					    	zoomlevel = 8;
					    else if (distanceMeter >= 10 * Math.pow(2, 12) && distanceMeter < 10 * Math.pow(2, 13))
					    	zoomlevel = 7;
					    else if (distanceMeter >= 10 * Math.pow(2, 13) && distanceMeter < 10 * Math.pow(2, 14))
					    	zoomlevel = 6;
					    else if (distanceMeter >= 10 * Math.pow(2, 14) && distanceMeter < 10 * Math.pow(2, 15))
					    	zoomlevel = 5;
					    else if (distanceMeter >= 10 * Math.pow(2, 15) && distanceMeter < 10 * Math.pow(2, 16))
					    	zoomlevel = 4;
					    else if (distanceMeter >= 10 * Math.pow(2, 16) && distanceMeter < 10 * Math.pow(2, 17))
					    	zoomlevel = 3;
					    else if (distanceMeter >= 10 * Math.pow(2, 17) && distanceMeter < 10 * Math.pow(2, 18))
					    	zoomlevel = 2;
					    else if (distanceMeter >= 10 * Math.pow(2, 18) && distanceMeter < 10 * Math.pow(2, 19))
					    	zoomlevel = 1;
					    else if (distanceMeter >= 10 * Math.pow(2, 19))
					    	zoomlevel = 0;
				    				    
					    } catch (JSONException e) { 
					    	// Each band spans 10·2^k to 10·2^(k+1) metres, doubling as the zoom
					    	// drops by one; for example 1000 m falls in 640..1280 and gives zoom
					    	// 13.
					    	e.printStackTrace();
					    }
				}
				
				List<Integer> listDistance = new ArrayList<Integer>(2);
				listDistance.add(distanceMeter);
				listDistance.add(zoomlevel);
				
				lastDistanceMeter = distanceMeter;
				return listDistance;
			}
			
			@Override
			protected void onPostExecute(List<Integer> distanceZoom)
			{
				int distance = distanceZoom.get(0);
				int zoomLevel = distanceZoom.get(1);
				
				// Zero stands in when the map is not ready yet, and in that case the camera is not
				// moved at all.
				float currentZoomLevel = googleMap == null ? 0 : googleMap.getCameraPosition().zoom;
				
				if (location != null && googleMap != null)
				{
					// If the map is already closer than the computed level, the level is raised by
					// one and the bump counted; e.g. current 15, computed 13, gives 14.
					if (currentZoomLevel > zoomLevel && zoomLevel < 18)
					{
						zoomLevel++;
						myZoomCount++;
					}
					
					// Continuing that example, 15 is still above 14, so the current zoom is kept
					// (capped at 17); at current 14 the animation goes to 14 instead.
					if (myZoomCount > 0 && currentZoomLevel > zoomLevel)
					{
						if (currentZoomLevel > 17)
						{
							currentZoomLevel = 17;
						}
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
								.target(new LatLng(mylatitude, mylongitude)).bearing(45).tilt(20).zoom(currentZoomLevel).build()));
					}
					else
					{
						googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
								.target(new LatLng(mylatitude, mylongitude)).bearing(45).tilt(20).zoom(zoomLevel).build()));
					}
				}
				
				// Kilometres rounded to one decimal: 1234 m gives 1.234, round(12.34) is 12, so
				// 1.2 km.
				double distancekm1 = (double)distance/1000.0;
				double distancekm2 = Math.round(distancekm1 * 10);
				double distancekm = distancekm2 / 10;
				
				// Miles to one decimal by the same rounding: 1.234 km times 0.621371192 times 10
				// is 7.67, rounding gives 8, so 0.8 miles, with 0.1 as the floor.
				double distancemiles1 = 10.0 * distancekm1 * 0.621371192;
				double distancemiles2 = Math.round(distancemiles1);
				double distancemiles = distancemiles2 / 10;
				
				if (distancemiles < 0.1)
				{
					distancemiles = 0.1;
				}
				
				// Over 80 m both labels show the distance; 0 to 80 m counts as arrived; the -333
				// failure value leaves the labels unchanged.
				if (distance > 80)
				{
					
					TvMyDistance.setText(new StringBuilder().append(distancekm).append(" km").toString());
					TvMyDistanceMini.setText(new StringBuilder().append(distancemiles).append(" miles").toString());
				} 
				else if (distance >= 0 && distance <= 80)
				{
					TvMyDistance.setText(R.string.arrived);
					TvMyDistanceMini.setText(R.string.meet_place);
				}
			}
		}

		@Override
		public void onProviderDisabled(String p) {}

		@Override
		public void onProviderEnabled(String p) {}
		
		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2)
		{
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Selections made before the map exists are ignored here.
			if (googleMap == null)
				return; // onMapReady applies the checked type
			switch (checkedId)
			{
			case R.id.radioMap2:
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
				break;

			case R.id.radioSat2:
				googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				break;
			}
		}
		
		/**
		 * Posts the stored credentials to the meets endpoint and returns the server's "truefalse"
		 * flag, storing the returned meeting coordinates in mlat and mlong.
		 */
		private class getoProfile extends AsyncTask<String, String, Boolean>{
			
			@Override
			protected Boolean doInBackground(String... params)
			{
				Boolean trueFalse = false;
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    	nameValuePairs.add(new BasicNameValuePair("email", su));
		    	nameValuePairs.add(new BasicNameValuePair("password", sp));
		    	// The oemail field is always sent as "200".
		    	nameValuePairs.add(new BasicNameValuePair("oemail", "200"));
		    	
		    	HttpClient client = new DefaultHttpClient(new BasicHttpParams());
		    	
	    		HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"new_get_meets.php");

	    		try {
	    			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    		} catch(UnsupportedEncodingException e) {
	    			e.printStackTrace();
	    		}
		    	
		    	InputStream inputStream = null;
		    	String result = null;
		    	
		    	try {
		    		HttpResponse response = client.execute(httpPost);
		    		HttpEntity entity = response.getEntity();
		    		
		    		inputStream = entity.getContent();
		    		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		    		StringBuilder sb = new StringBuilder();
		    		String line = null;
		    		
		    		while ((line = reader.readLine()) != null)
		    		{
		    			sb.append(line + "\n");
		    		}
		    		
		    		result = sb.toString();
		    		
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    	} finally {
		    		
		    		try {inputStream.close();} catch(Exception ex) {}
		    	}
		    	
		    	JSONObject jsonObject = null;
		    	
		    	if (result != null)
		    	{
			    	try{
			    		jsonObject = new JSONObject(result);
			    		// The flag is read before the coordinates, so a reply with the flag but
			    		// without lat or long returns that flag while mlat and mlong keep their
			    		// earlier values.
			    		trueFalse = jsonObject.getBoolean("truefalse");
			    		mlat = jsonObject.getDouble("lat");
			    		mlong = jsonObject.getDouble("long");
			    		
			    	} catch(JSONException e) {
				    	e.printStackTrace();
				    }
		    	}
		    	
				return trueFalse;
			}
			
			@Override
			protected void onPostExecute(Boolean results)
			{
				bar.setVisibility(View.GONE);
				
				// Both own and meeting coordinates must be past the 200 sentinel before a marker
				// or distance is attempted.
				if (results == true && mylat <=85.000000000 && mylat >=-85.000000000 && mylong >= -180.000000000 && mylong <= 180.000000000
						&& mlat <=85.000000000 && mlat >=-85.000000000 && mlong >= -180.000000000 && mlong <= 180.000000000)
				{
					// If the map is not ready yet, the marker is skipped but the distance is still
					// requested.
					if (googleMap != null)
						googleMap.addMarker(new MarkerOptions().position(new LatLng(mlat, mlong)).title(getResources().getString(R.string.meet_place_big))).
						setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					// Uses the position from the last known fix; later updates go through
					// onLocationChanged.
					new getDistance().execute(mylat,mylong);
				}
				
			}
		}
		
		@Override
		public void onMapReady(GoogleMap argMap)
		{
			googleMap = argMap;
			googleMap.setMyLocationEnabled(true);
			googleMap.setBuildingsEnabled(true);
			googleMap.setTrafficEnabled(true);
			// Applies whichever radio button is already checked, since changes made before this
			// point returned early.
			onCheckedChanged(rg, rg.getCheckedRadioButtonId());
			
			// Offline, no distance request will move the camera, so it is pointed at the last
			// known own position directly when that position is valid.
			if (isConnected() == false && mylat <=85.000000000 && mylat >=-85.000000000 && mylong >= -180.000000000 && mylong <= 180.000000000)
			{
				LatLng myLatLng = new LatLng(mylat,mylong);
				
				cameraPosition = new CameraPosition.Builder().target(myLatLng).bearing(45).tilt(20).build();
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
				googleMap.animateCamera(cameraUpdate);
			}
			
		}
	 }
