/*
 * Shows a map dialog in which the user either taps to pick a meeting place or, when setmeets
 * supplied one, views that place, and then sends the pick with a chosen time to the server. The
 * host has to set the other user's id, name, email, search term and the user's own credentials
 * through the setters before the dialog is shown, because onCreateView and the upload read those
 * fields. A map tap stores meetinglat and meetinglong and enables confirm. Confirm starts
 * offerPlace, which posts the place and spinnerTime in the background and sets confirmResult, and
 * onPostExecute turns that code into a dialog or a toast.
 */
package com.miraro.newclient2;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class offerDialog extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	private Button bConfirm;
	private ImageButton bHelp;
	private Intent intentOProfile, intentBackToReqs;;
	/**
	 * Outcome code of the last server reply: 91 when no reply body arrived, otherwise the reply's
	 * "case" value. onPostExecute branches on it.
	 */
	private int confirmResult = 0;
	private ProgressBar pb;
	protected GoogleMap map;
	protected MapView mapView;
	protected String oEmail, response;
	protected String oName, oId ;
	protected double meetlat;
	protected double meetlong;
	protected String want;
	// 200 marks a coordinate that has not been set
	protected double lati = 200;
	protected double longi = 200;
	/**
	 * Point the user last tapped, which is sent as the meeting place; it stays 0 until a tap
	 * happens.
	 */
	protected double meetinglat;
	protected double meetinglong;
	protected Drawable marker;
	protected CameraPosition cameraPosition;
	protected CameraUpdate cameraUpdate;
	protected RadioGroup rg;
	/**
	 * Static, so every instance of this dialog shares the chosen time; it holds the spinner's
	 * current text, which can be the placeholder "Time".
	 */
	protected static String spinnerTime;
	protected String fullname;
	/**
	 * Filled by getsp and getsu, and posted by offerPlace as the password and email fields
	 * respectively.
	 */
	protected String sp, su;
	private int error;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		
	    getDialog().setTitle(getResources().getString(R.string.choose_meet_place));

	      View v =  inflater.inflate(R.layout.mapoffer, null);
	      
	      mapView = (MapView) v.findViewById(R.id.reqmap); 
	      // MapView needs its lifecycle calls forwarded; onCreate and onResume run here, before
	      // getMap, so the map renders inside the dialog.
	      mapView.onCreate(savedInstanceState);
	      mapView.onResume();

	      map = mapView.getMap();
	      map.getUiSettings().setMapToolbarEnabled(false);
	      
	      // Initializing the Maps API lets BitmapDescriptorFactory, used below for marker icons,
	      // work.
	      MapsInitializer.initialize(getActivity());
	      
	      // Draws the user's own position only when both coordinates were set, since the default
	      // of 200 fails this test.
	      if(lati < 90 && lati > -90 && longi < 190 && longi > -190) {
	    	  map.addMarker(new MarkerOptions().position(new LatLng(lati, longi)).title(getResources().getString(R.string.my_place)));
	      }
	      map.setBuildingsEnabled(true);

	      v.findViewById(R.id.bCancel).setOnClickListener(this);
	      v.findViewById(R.id.bConfirmPlace).setOnClickListener(this);
	      v.findViewById(R.id.bHelpConfirm).setOnClickListener(this);
	      v.findViewById(R.id.bConfirmPlace).setBackgroundResource(R.drawable.button_green);
	      bConfirm = (Button)v.findViewById(R.id.bConfirmPlace);
	      bHelp = (ImageButton)v.findViewById(R.id.bHelpConfirm);
	      Spinner dropdownTime = (Spinner) v.findViewById(R.id.sTime);
	        
	      // The first entry is a placeholder; the rest run in 20-minute steps from 08:30 through
	      // midnight to 08:10, so a time's index in this array is also its spinner position.
	      final String[] timeItems = new String[] {"Time", "08:30", "08:50", "09:10", "09:30", "09:50", "10:10",
	        		"10:30", "10:50", "11:10", "11:30", "11:50", "12:10", "12:30", "12:50", "13:10", "13:30",
	        		"13:50", "14:10", "14:30", "14:50", "15:10", "15:30", "15:50", "16:10", "16:30", "16:50",
	        		"17:10", "17:30", "17:50", "18:10", "18:30", "18:50", "19:10", "19:30", "19:50", "20:10",
	        		"20:30", "20:50", "21:10", "21:30", "21:50", "22:10", "22:30", "22:50", "23:10", "23:30",
	        		"23:50", "00:10", "00:30", "00:50", "01:10", "01:30", "01:50", "02:10", "02:30", "02:50",
	        		"03:10", "03:30", "03:50", "04:10", "04:30", "04:50", "05:10", "05:30", "05:50", "06:10",
	        		"06:30", "06:50", "07:10", "07:30", "07:50", "08:10"};
	        ArrayAdapter<String> adapterSpinnerTime = new ArrayAdapter<String>(getActivity(),
	        		android.R.layout.simple_spinner_item, timeItems);
		      
		    dropdownTime.setAdapter(adapterSpinnerTime);
		    dropdownTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        @Override
		        public void onItemSelected(AdapterView<?> parent, final View view,
		                int pos, long id) {
		        	Object item = parent.getItemAtPosition(pos);
		        	spinnerTime = item.toString();
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> parent) {

		        }
		    });	      
	      
	      // Select map type 
	      rg = (RadioGroup) v.findViewById(R.id.radioGroupMapSat1);
	      pb=(ProgressBar)v.findViewById(R.id.progressBarOfferDialog);
	      rg.setOnCheckedChangeListener(this);    
	      
			// Confirm starts disabled and greyed out; only the map-click handler below turns it
			// back on, after a place is tapped.
			bConfirm.setClickable(false);
			bConfirm.setTextColor(Color.GRAY);

			// A value of 200 in either meeting coordinate means no place has been proposed yet, so
			// the user picks one. Otherwise a supplied place inside the bounds is shown, the title
			// changes and help is hidden.
			if (meetlat == 200 || meetlong == 200) {
				bHelp.setVisibility(View.VISIBLE);
			    if(lati < 90 && lati > -90 && longi < 190 && longi > -190) {
					cameraPosition = new CameraPosition.Builder().target(new LatLng(lati, longi)).zoom(15).bearing(45).tilt(20).build();
					cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
					map.animateCamera(cameraUpdate);
			    }
				map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
	
					@Override
					public void onMapClick(LatLng point) {
						// Clears every marker so that only one chosen place exists at a time, then
						// redraws the green choice and, if it was set, the user's own position.
						map.clear();
						map.addMarker(new MarkerOptions().position(point).title(getResources().getString(R.string.choosen_meet_place))).setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					    if(lati < 90 && lati > -90 && longi < 190 && longi > -190) {
							map.addMarker(new MarkerOptions().position(new LatLng(lati, longi)).title(getResources().getString(R.string.my_place)));
					    }
						meetinglat = point.latitude;
						meetinglong = point.longitude;
						bConfirm.setClickable(true);
						bConfirm.setTextColor(Color.BLACK);
					}
					
				});
			} 
			else if (meetlat < 90 && meetlat > -90 && meetlong > -190 && meetlong < 190) {
				getDialog().setTitle(getResources().getString(R.string.choose_meet_place2));
					bHelp.setVisibility(View.GONE);

					map.addMarker(new MarkerOptions().position(new LatLng(meetlat, meetlong)).title(getResources().getString(R.string.meet_place_big))).setIcon(BitmapDescriptorFactory.defaultMarker(120.0f));
			    	cameraPosition = new CameraPosition.Builder().target(new LatLng(meetlat, meetlong)).zoom(15).bearing(45).tilt(20).build();
					cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
					map.animateCamera(cameraUpdate);
					

				// Preselects a previously saved time only when the stored alarm still lies in the
				// future, is not the placeholder and is one of timeItems. For example, a stored
				// "09:10" has index 3 (after "Time", "08:30" and "08:50"), so the spinner opens on
				// it.
				SharedPreferences sPref = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				String alarm_string_time = sPref.getString("alarm_string_time", "Time");
				Long alarm_real_time = sPref.getLong("alarm_real_time", 0);

				if(alarm_real_time > System.currentTimeMillis() && !alarm_string_time.matches("Time") && Arrays.asList(timeItems).contains(alarm_string_time)) { 
					int savedTimeIndex = Arrays.asList(timeItems).indexOf(alarm_string_time);
					dropdownTime.setSelection(savedTimeIndex);
				}
			}
	      return v;
	  }
	
  	@Override
	public void onClick(View v) {
		// The intents are rebuilt on every click; intentBackToReqs is kept in a field because
		// offerPlace's success dialog starts it later.
		intentOProfile = new Intent(getActivity(), otherProfile.class);
		intentBackToReqs = new Intent(getActivity(), requestslist.class);
		Intent intentXmpp = new Intent(getActivity(), xmpp.class);
			switch (v.getId()) {
				case R.id.bCancel:
				// Removing the fragment closes the dialog without sending anything.
				getActivity().getFragmentManager().beginTransaction().remove(this).commit();
				break;
				case R.id.bConfirmPlace:
						// The progress bar stays visible until onPostExecute hides it.
						pb.setVisibility(View.VISIBLE);
						new offerPlace().execute();
				break;
				case R.id.bHelpConfirm:
						 new AlertDialog.Builder(getActivity())
						
						.setTitle(R.string.q_how_meet_place)
				 		.setMessage(R.string.a_how_offer_meet_place)				 	
				 		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
				 			@Override
				 			public void onClick(DialogInterface dialog, int which) {
				 			}
				 		})
				 		.setIcon(android.R.drawable.ic_dialog_alert)
				 		.show();
				break;
				case R.id.bHangout:
					intentXmpp.putExtra("oid", oId);
					intentXmpp.putExtra("oName", oName);
					startActivity(intentXmpp);
				break;
				case R.id.bProfile:
					intentOProfile.putExtra("oemail", oEmail);
					intentOProfile.putExtra("search", want);
					startActivity(intentOProfile);
				break;
			}
				
	}

	public void setOEmail(String s) {
		oEmail = s;
	}
	
	public void setOid(String s) {
		oId = s;
	}
	
	public void setWant(String s) {
		want = s;
	}
	

	public void setNameSurname(String s) {
		fullname = s;
	}
	
	public void setOName(String s) {
		oName = s;
	}

	/**
	 * Expects "lat:long"; for example, "45.5:-73.6" gives meetlat 45.5 and meetlong -73.6, and
	 * "200:200" puts the dialog into picking mode. Input without a colon throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
	 */
	public void setmeets(String s) {
		String meets[] = null;
		meets = s.split(":");
		meetlat = Double.parseDouble(meets[0]);
		meetlong = Double.parseDouble(meets[1]);
	}
	
	/**
	 * Stores s as su, which offerPlace posts as the email field.
	 */
	public void getsu(String s) {
		su = s;
	}
	
	/**
	 * Stores s as sp, which offerPlace posts as the password field.
	 */
	public void getsp(String s) {
		sp = s;
	}
	
	private void canceldialog() {
 
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	
	}
	  public void onDismiss(DialogInterface dialog) {
		  super.onDismiss(dialog);
	  }
	  public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
	private void backdialog() {
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	
	}
	 
	// offers the tapped place and the chosen time, as map.offerPlace does
	private class offerPlace extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Posts the user's own credentials, the other user's id under the "oemail" key,
			// spinnerTime and the tapped point joined by a colon. For example, a tap at 45.5,
			// -73.6 sends "45.5:-73.6".
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("oemail", oId));
			nameValuePairs.add(new BasicNameValuePair("time", spinnerTime));
			nameValuePairs.add(new BasicNameValuePair("meets", meetinglat + ":" + meetinglong));
			DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "new_sendrequest.php");
			String result = null;
			InputStream is = null;
			// Any network or read failure is only logged and leaves result null.
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				is = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Each line gets its newline back, so result holds the whole body.
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try { if (is != null) is.close(); } catch (Exception squish) {}
			}
			// With no body, confirmResult becomes 91. A body that fails to parse leaves trueFalse
			// false and keeps whatever confirmResult an earlier run left. A reply without "case"
			// throws after trueFalse has already been set.
			Boolean trueFalse = false;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
					confirmResult = jsonObject.getInt("case");
				} else {
					confirmResult = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			pb.setVisibility(View.GONE);
			// The codes are checked before the boolean, so 11 to 15, 91, 9 and 4 each show their
			// own message whatever truefalse said. Any other code shows the generic failure only
			// when truefalse is false, and nothing when it is true.
			if (confirmResult >= 11 && confirmResult <= 15) {
				new AlertDialog.Builder(getActivity()).setTitle(R.string.info_offer).setMessage(R.string.offer_sent)
						.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Returning to the requests list and closing this dialog happen
								// only after the user acknowledges the sent offer.
								startActivity(intentBackToReqs);
								getDialog().dismiss();
							}
						}).setIcon(android.R.drawable.ic_dialog_info).show();
			} else if (confirmResult == 91) {
				Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
			} else if (confirmResult == 9) {
				Toast.makeText(getActivity(), R.string.both_busy_req_error, Toast.LENGTH_LONG).show();
			} else if (confirmResult == 4) {
				Toast.makeText(getActivity(), R.string.not_sent_spam, Toast.LENGTH_LONG).show();
			} else if (!results) {
				Toast.makeText(getActivity(), R.string.not_sent_mess, Toast.LENGTH_LONG).show();
			}
		}
	}

     public void onCheckedChanged(RadioGroup group, int checkedId) {
    	  
    	  // Hybrid shows satellite imagery with road and place labels.
    	  switch(checkedId){
    	    case R.id.radioMap:
    	      map.setMapType(GoogleMap.MAP_TYPE_NORMAL);	      
    	      break;
    	    case R.id.radioSat:
    	      map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    	      break;
    	  }
    	}
		
}
