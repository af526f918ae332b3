package com.miraro.newclient2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.provider.Settings;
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

public class LongitudeLatitude extends Activity implements LocationListener{

	private static LocationManager lm;
	private Location location;
	private String provider,sp,su;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		lm = (LocationManager) 
				getSystemService(Context.LOCATION_SERVICE);
			
		Criteria crit = new Criteria();		
		if(lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null) {
		crit.setPowerRequirement(Criteria.POWER_MEDIUM);
		}
		
		provider = lm.getBestProvider(crit, false);
		
		location = lm.getLastKnownLocation(provider);
	
		// stored login details sent along with the location
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);	
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");
	
		if(location != null) { 
			double  longitude = location.getLongitude();
	        double  latitude = location.getLatitude(); 
				
	        if (isConnected()){
	        	new postLatLong().execute(latitude,longitude);
		      } else {
				Toast.makeText(getApplicationContext(), 
		        		R.string.no_internet, Toast.LENGTH_LONG).show();      		
		      }
	        
	        }else { 
				showDialog(1);
			}
		
	}
	
	@Override
	protected void onPause() {
	  super.onPause();	  
	  lm.removeUpdates(this);
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  lm.requestLocationUpdates(provider,400000,1000, this);
	  
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		double latitudeU, longitudeU;
		latitudeU = loc.getLatitude();
		longitudeU = loc.getLongitude();
						
		if(loc != null) {
			if (isConnected()){
				new postLatLong().execute(latitudeU,longitudeU);
			  } else {
				  Toast.makeText(getApplicationContext(), 
				      		R.string.no_internet, Toast.LENGTH_LONG).show();      		
			  }
		}else { 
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
	
	public boolean isConnected(){
		ConnectivityManager connMgr = 
		 (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		return true;
		else
		return false; 
		}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		if(id == 1) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Location");
			adb.setMessage(R.string.turn_loc_access);
			adb.setIcon(android.R.drawable.ic_dialog_info);		
			adb.setPositiveButton(R.string.ok, myClickListener);
			adb.setNegativeButton(R.string.cancel, myClickListener);			
			dialog = adb.create();
		}else {
			dialog = super.onCreateDialog(id);  
		}
		return dialog;
	}
		
	 // set click listener
	 DialogInterface.OnClickListener myClickListener = 
	    new DialogInterface.OnClickListener() {
		 @Override
		   public void onClick(DialogInterface dialog, int which) {
		     switch (which) { 
		     
		     case Dialog.BUTTON_POSITIVE:
          		
		    	 Intent intent = new Intent(Settings
		                 .ACTION_LOCATION_SOURCE_SETTINGS);
		    	 startActivity(intent);
		    	
		    	break;
		    	 
		     case Dialog.BUTTON_NEGATIVE:
			    	
		    	break;
		     default:
		       break;
		     }
		   }
		 };

		 // send location to server
			private class postLatLong extends AsyncTask<Double, String, Boolean>{
				@Override
				protected Boolean doInBackground(Double... params) {
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
					        nameValuePairs.add(new BasicNameValuePair("email", su));
					        nameValuePairs.add(new BasicNameValuePair("password", sp));
					        nameValuePairs.add(new BasicNameValuePair("longitude", params[1]+""));
					        nameValuePairs.add(new BasicNameValuePair("latitude", params[0]+""));
					        
					    DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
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
				                HttpResponse response = httpClient.execute(httpPost);
				                HttpEntity entityR = response.getEntity();
				                is = entityR.getContent();
				                    
				            // Read response to string 
				        	BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
				        	StringBuilder sb = new StringBuilder();
				        	String line = null;
				        	while ((line = reader.readLine()) != null)  {
				        		sb.append(line + "\n");       
				        	}
				        	result = sb.toString();          
				            } catch(Exception e){
				                    e.printStackTrace();
				            }finally{
				                    try{if(is!=null)is.close();}catch(Exception squish){}
				                    httpClient.getConnectionManager().shutdown();
				            }
				        
				        if(result != null) {
				        	try {
				            JSONObject jsonObject = new JSONObject(result);	                 
				            trueFalse = jsonObject.getBoolean("truefalse");
				            
				           } catch (JSONException e) {
				              e.printStackTrace();
				           }
				        
				        }
					
					return trueFalse;
				}
		}
	
}
