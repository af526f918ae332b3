/*
 * Lets the user pick a meeting point by tapping a Google map and a time from a spinner, then posts
 * that offer to a server and reports the outcome in a dialog. Map taps set meetlat, meetlong and
 * choosen, and the spinner sets the static spinnerTime. onConfirm reads these and starts
 * offerPlace. Its background step writes theCase and onPostExecute reads it to choose a dialog.
 * The map arrives asynchronously through onMapReady, so googleMap stays null until then and code
 * that touches it must check. The xmpp intent built in onCreate is reused both by Up navigation
 * and by the success dialog.
 */
package com.miraro.newclient2;

import android.annotation.SuppressLint;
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
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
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
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class map extends Activity implements OnCheckedChangeListener, OnMapReadyCallback {
	
	protected double meetlat, meetlong;
	/**
	 * 200 is outside any valid latitude, so if no last location was found, the range check in
	 * onMapReady skips the camera animation.
	 */
	private double mylong= 200, mylat=200;
	private Location location;
	private LocationManager lm;
	private String provider;
	/**
	 * theCase is written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private int locAskCount,theCase;
	protected CameraPosition cameraPosition;
	protected CameraUpdate cameraUpdate;
	protected RadioGroup rg;
	protected GoogleMap googleMap;
	protected Drawable marker; 
	/**
	 * Static, so it is shared by every instance of this activity; it is null until the spinner
	 * listener first fires, and it can hold the placeholder row's text.
	 */
	protected static String spinnerTime;
	private Button bConfirm;
	private ProgressBar bar;
	private Intent intent;
	private String sp,su,want,oId;
	/**
	 * Set true by a map tap and reset when an offer is sent, so each send needs a fresh tap.
	 */
	private Boolean choosen = false; 

	
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
		// Missing entries fall back to empty strings; both values are later sent as form fields.
		SharedPreferences sPref = this.getSharedPreferences("userdetails", MODE_PRIVATE);
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");
		
		want = getIntent().getStringExtra("oWant");
		oId = getIntent().getStringExtra("oid");
		String oName = getIntent().getStringExtra("oName");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		bConfirm = (Button) findViewById(R.id.bConfirm);
		bar = (ProgressBar) findViewById(R.id.progressBarMap);
		
		getActionBar().setTitle("Choose a meeting place");
		
		//detecting location
		lm= (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// With no last GPS fix, asking for low power steers getBestProvider toward a cheaper
		// provider; the false argument allows disabled providers to be returned.
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null)
			crit.setPowerRequirement(Criteria.POWER_LOW);
		provider = lm.getBestProvider(crit, false);
		location = lm.getLastKnownLocation(provider);
		if (location!=null) {
			mylong=location.getLongitude();
			mylat=location.getLatitude();
		}
		else if (locAskCount==0){
			locAskCount++;
			showDialog(1);
		}
	
		MapFragment mapFragment = (MapFragment) getFragmentManager()
		        .findFragmentById(R.id.acmap);
		// onMapReady is called later; until then googleMap is null, which onCheckedChanged checks
		// for.
		mapFragment.getMapAsync(this);
		
		//Spinner of times
		Spinner dropdownTime;
		dropdownTime = (Spinner) findViewById(R.id.sTime);
		// Index 0 is a prompt, not a time; the times step by 20 minutes and wrap past midnight,
		// ending at 08:10.
		String[] timeItems = new String[] {"Meeting Time","08:30", "08:50", "09:10", "09:30", "09:50", "10:10", "10:30", 
				"10:50", "11:10", "11:30", "11:50", "12:10", "12:30", "12:50", "13:10", "13:30", 
				"13:50", "14:10", "14:30", "14:50", "15:10", "15:30", "15:50", "16:10", "16:30", 
				"16:50", "17:10", "17:30", "17:50", "18:10", "18:30", "18:50", "19:10", "19:30", 
				"19:50", "20:10", "20:30", "20:50", "21:10", "21:30", "21:50", "22:10", "22:30", 
				"22:50", "23:10", "23:30", "23:50", "00:10", "00:30", "00:50", "01:10", "01:30", 
				"01:50", "02:10", "02:30", "02:50", "03:10", "03:30", "03:50", "04:10", "04:30", 
				"04:50", "05:10", "05:30", "05:50", "06:10", "06:30", "06:50", "07:10", "07:30", "07:50", "08:10"};
		ArrayAdapter<String> adapterSpinnerTime = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeItems);
		dropdownTime.setAdapter(adapterSpinnerTime);
		dropdownTime.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		        Object item = parent.getItemAtPosition(pos);
		        spinnerTime = item.toString();
		    }
			public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
		rg = (RadioGroup) findViewById(R.id.radioGroupMapSat2);
		rg.setOnCheckedChangeListener(this);
		
		// Target for both Up navigation and the success dialog; the success path adds isoffersent
		// before starting it.
		intent = new Intent(this, xmpp.class);
		intent.putExtra("oid", oId);
		intent.putExtra("oName", oName);


	}
	
	/**
	 * Without a chosen point shows dialog 2, and without a network shows a toast; choosen is
	 * cleared before the task starts so a second tap cannot send the same point again.
	 */
	public void onConfirm(View v){
		if (choosen){
			if (isConnected()){
				choosen = false;
				bar.setVisibility(View.VISIBLE);
				new offerPlace().execute();
			}
			else
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();	
		}
		else
			showDialog(2);
	}
	
	/**
	 * Radio ids other than the two handled leave the map type unchanged.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (googleMap == null)
			return; // onMapReady applies the checked type
    	switch (checkedId) {
      	case R.id.radioMap2:
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        break;
      	case R.id.radioSat2:
        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        break;
      	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up starts the xmpp screen explicitly and finishes this one instead of relying on the
		// back stack.
		case android.R.id.home:
			startActivity(intent);
			finish();
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Handler for dialog 1: positive opens the system location settings, negative shows a centred
	 * toast and leaves location unknown.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Intent intent = new Intent(
						android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
				break;
			case Dialog.BUTTON_NEGATIVE:
				Toast loc_toast = Toast.makeText(getApplicationContext(),
						R.string.no_location, Toast.LENGTH_SHORT);
				loc_toast.setGravity(Gravity.CENTER, 0, 0);
				loc_toast.show();
				
				break;
			}
		}
	};
	
	/**
	 * Empty handler; the button only dismisses its dialog.
	 */
	DialogInterface.OnClickListener myClickListener2 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
	};
	
	/**
	 * Success dialog handler: only OK returns to the xmpp screen, flagged with isoffersent.
	 */
	DialogInterface.OnClickListener myClickListener3 = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				intent.putExtra("isoffersent", true);
				startActivity(intent);
				finish();
				break;
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.loc);
			adb.setMessage(R.string.turn_loc_access);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.ok, myClickListener);
			adb.setNegativeButton(R.string.cancel, myClickListener);
			return adb.create();
		}
		else if (id == 2) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.choose_place_title);
			adb.setMessage(R.string.choose_place_text);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setNeutralButton(R.string.ok, myClickListener2);
			return adb.create();
		}
		else if (id == 91){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Connection");
			adb.setMessage(R.string.no_internet);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setNeutralButton(R.string.ok, myClickListener2);
			return adb.create();
		}
		else if (id >= 11 && id <= 15){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.successful);
			adb.setIcon(R.drawable.ic_check_48pt);
			adb.setPositiveButton(R.string.ok, myClickListener3);
			// Success variants share one message per pair: 12 and 14 use text 2, 13 and 15 use
			// text 3.
			if (id == 11)
				adb.setMessage(getResources().getString(R.string.offer_sent_mess1));
			else if (id == 12 || id == 14)
				adb.setMessage(getResources().getString(R.string.offer_sent_mess2));
			else if (id == 13 || id == 15)
				adb.setMessage(getResources().getString(R.string.offer_sent_mess3));
			return adb.create();
		}
		else if (id == 4){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.not_sent);
			adb.setMessage(R.string.not_sent_spam);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setPositiveButton(R.string.ok, myClickListener2);
			return adb.create();
		}
		else if (id == 6){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.not_sent);
			adb.setMessage(R.string.not_sent_mess);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setPositiveButton(R.string.ok, myClickListener2);
			return adb.create();
		}
		else if (id == 9){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.not_sent);
			adb.setMessage(R.string.both_busy_req_error);
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setPositiveButton(R.string.ok, myClickListener2);
			return adb.create();
		}
		else
			return super.onCreateDialog(id);
	}
	
	/**
	 * A null NetworkInfo means there is no active network at all.
	 */
	private boolean isConnected(){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	@Override
	public void onMapReady(final GoogleMap map) {
		googleMap = map;
		map.setMyLocationEnabled(true);
		map.setBuildingsEnabled(true);
		map.setTrafficEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(false);
		// Reapplies the current radio choice, because changes made before the map was ready
		// returned early.
		onCheckedChanged(rg, rg.getCheckedRadioButtonId());
		
		// animate the map to my current location
		if (mylat<90 && mylat>-90 && mylong>-190 && mylong<190)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mylat, mylong), 15.5f), 1700, null);
		
		googleMap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// Clearing first keeps only one marker, the latest tap, on the map.
				googleMap.clear();
				googleMap.addMarker(new MarkerOptions().position(point)
						.title(getResources().getString(R.string.choosen_meet_place))).setIcon(
								BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
								
				meetlat = point.latitude;
				meetlong = point.longitude;
				choosen= true;
				// Recolouring the confirm text signals that a place has been chosen.
				bConfirm.setTextColor(getResources().getColor(android.R.color.background_light));
				
			}
		});
	}

	/**
	 * Posts the offer off the UI thread, reads the whole response body, and parses it into a
	 * success flag plus theCase.
	 */
	private class offerPlace extends AsyncTask<String, String, Boolean>{
    	
        @Override
        protected Boolean doInBackground(String... params) {
        	 
        	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	 		nameValuePairs.add(new BasicNameValuePair("password",sp));
	 		nameValuePairs.add(new BasicNameValuePair("email",su));
	 		// The oemail field is filled from the oid extra, the same value held in oId.
	 		nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));
	 		nameValuePairs.add(new BasicNameValuePair("time",spinnerTime));
	 		// Doubles are joined with a colon, for example 51.5 and -0.12 give "51.5:-0.12".
	 		nameValuePairs.add(new BasicNameValuePair("meets", meetlat+":"+meetlong));
	 		
	 		StringBuilder sb =null;
	 		InputStream is = null;
	 		String result = null;
	 		
	 		HttpParams httpParameters = new BasicHttpParams();
	 		
	 		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	 		
	 		// The endpoint is the url string resource with this script name appended.
	 		HttpPost httpost = new HttpPost(getResources().getString(R.string.url)+"new_sendrequest.php");
	 		
	 		try{
	 			httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	 		} catch (UnsupportedEncodingException e) {
	 			e.printStackTrace();
	 		}
	 		
	 		
	 		try {
	 			HttpResponse response = httpClient.execute(httpost);
	 			HttpEntity entity = response.getEntity();
	 			is = entity.getContent();
	 			
	 			// Every line read gets a newline appended, so result always ends with one when the
	 			// body is non-empty.
	 			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	 			
	 			sb = new StringBuilder();
	 			
	 			String line = null;
	 			while ((line = reader.readLine()) != null){
	 				sb.append(line + "\n");
	 			}
	 			
	 			result = sb.toString();

	 		}

	 		catch (Exception ex){
	 			ex.printStackTrace();
	 		}
	 		finally{				
	 			// Closing is attempted whether or not reading succeeded; errors from close are
	 			// ignored.
	 			try {
	 				if (is != null)
	 					is.close();	 				
	 			} catch (Exception ex) {
	 			}
	 		}
	 		
	 		Boolean trueFalse = false;	
	 		try {
		 		if(result != null){
		 			// If truefalse parses but case is missing, trueFalse stays true and theCase
		 			// becomes 0.
		 			JSONObject jsonObject = new JSONObject(result);
	        		trueFalse = jsonObject.getBoolean("truefalse");
	        		theCase = jsonObject.getInt("case");
		 		}
		 		else{
		 			// 91 matches the connection dialog id in onCreateDialog.
		 			theCase = 91;
		 			//response data is empty
		 		}

	 		} 
	 		catch (JSONException e) {
	 			// A body that is not JSON, or lacks a key, lands here with theCase 0.
	 			theCase = 0;
	 			e.printStackTrace();
	 		}
	 		
	 		return trueFalse;
        }

        @Override
        protected void onPostExecute(Boolean results) {
        	// Runs on the UI thread, so it can hide the bar and show dialogs.
        	bar.setVisibility(View.GONE);
        	// For ids 11 to 15 the success dialog with the same id is shown. The else-if chain
        	// below is still evaluated afterwards.
        	if (theCase >= 11 && theCase <= 15)
        		showDialog(theCase);
        	if (theCase == 91)
        		showDialog(91);
        	else if (theCase == 9)
	        	showDialog(9);
        	else if (theCase == 4)
	        	showDialog(4);
        	else if (!results)
                showDialog(6);
        }     
}
}
