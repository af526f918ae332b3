/*
 * Shows another user's request in a dialog with a map, so the user can either accept a meeting
 * place that was already offered or tap a new one, and then sends the response to the server. The
 * setters must run before the view is made, because onCreateView reads meetlat, meetlong, lati,
 * longi, noLocation and oText to pick the accept or offer layout and to place markers and the
 * camera. Button clicks start a new acceptRequest or deleteRequest AsyncTask, which posts su, sp,
 * oEmail and a response code to responserequest.php. The task stores the server's integer error in
 * confirmResult or deleteResult, and onPostExecute reads it on the UI thread to choose a toast,
 * dialog or navigation. The static spinnerTime carries the chosen meeting time from the spinner
 * listener to the tasks.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Registers itself as the click listener for every button and as the map or satellite radio
 * listener, so onClick and onCheckedChanged switch on view ids.
 */
public class ReqDialog extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private LinearLayout llOffer, llAccept;
	private Button bConfirm, bMyPlace, bAccept;
	private ImageButton bHelp;
	private ProgressBar pb;
	protected EditText etText;
	protected TextView tvUserText;
	protected CameraPosition cameraPosition;
	protected CameraUpdate cameraUpdate;
	protected MapView mapView;
	protected GoogleMap map;
	/**
	 * su and sp come from getsu and getsp and are posted as the email and password fields; oEmail
	 * identifies the other user in every request.
	 */
	protected String oText, oEmail, oId, oName, want, fullname, sp, su, response;
	protected RadioGroup rg;
	/**
	 * lati and longi start at 200, which fails every -90..90 latitude test, so the own-place
	 * marker and camera move are skipped until setlatlong stores a parsed location; meetinglat and
	 * meetinglong hold the last tapped point.
	 */
	protected double meetlat, meetlong, meetinglat, meetinglong, lati = 200, longi = 200;
	protected Drawable marker;
	private CheckBox cbMore;
	private Intent intentBackToReqs, intentOProfile;
	/**
	 * deleteResult and confirmResult are written in doInBackground and read in onPostExecute, so
	 * they carry each task's outcome across threads.
	 */
	private int deleteResult, error, confirmResult;
	private boolean noLocation;
	/**
	 * Static, so every instance shares it; only the spinner listener writes it, and acceptRequest
	 * reads it when building responsetext.
	 */
	protected static String spinnerTime;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		getDialog().setTitle(getResources().getString(R.string.choose_meet_place));

		View v = inflater.inflate(R.layout.reqdialog, null);
		mapView = (MapView) v.findViewById(R.id.reqmap);
		// MapView needs its lifecycle calls forwarded; onResume right after onCreate makes the map
		// draw while the dialog is open.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		map = mapView.getMap();
		map.getUiSettings().setMapToolbarEnabled(false);
		// Initialising the maps library lets BitmapDescriptorFactory build the green marker icons
		// used below.
		MapsInitializer.initialize(getActivity());

		// A location of 41.0, 29.0 passes and gets a marker; the default 200 fails, so no marker
		// is added.
		if (-90 < lati && lati < 90 && -190 < longi && longi < 190) {
			map.addMarker(new MarkerOptions()
					.position(new LatLng(lati, longi))
					.title(getResources().getString(R.string.my_place)));
		}

		map.setBuildingsEnabled(true);

		cbMore = (CheckBox) v.findViewById(R.id.cbAlsoMorePeople);

		v.findViewById(R.id.bHangout).setOnClickListener(this);
		v.findViewById(R.id.bProfile).setOnClickListener(this);
		v.findViewById(R.id.bCancel).setOnClickListener(this);
		v.findViewById(R.id.bDeleteReq).setOnClickListener(this);
		v.findViewById(R.id.bMyPlace).setOnClickListener(this);
		v.findViewById(R.id.bConfirmPlace).setOnClickListener(this);
		v.findViewById(R.id.bUserplace).setOnClickListener(this);
		v.findViewById(R.id.acceptreq).setOnClickListener(this);
		v.findViewById(R.id.bHelpConfirm).setOnClickListener(this);
		v.findViewById(R.id.bHangout).setBackgroundResource(R.drawable.default_button);
		v.findViewById(R.id.bProfile).setBackgroundResource(R.drawable.default_button);
		v.findViewById(R.id.bCancel).setBackgroundResource(R.drawable.default_button);
		v.findViewById(R.id.bDeleteReq).setBackgroundResource(R.drawable.button_red);
		v.findViewById(R.id.bMyPlace).setBackgroundResource(R.drawable.default_button);
		v.findViewById(R.id.bConfirmPlace).setBackgroundResource(R.drawable.button_green);
		v.findViewById(R.id.bUserplace).setBackgroundResource(R.drawable.default_button);
		tvUserText = (TextView) v.findViewById(R.id.tvUserText);
		etText = (EditText) v.findViewById(R.id.etText);
		llOffer = (LinearLayout) v.findViewById(R.id.llofferplace);
		llAccept = (LinearLayout) v.findViewById(R.id.llAccept);
		bAccept = (Button) v.findViewById(R.id.acceptreq);
		bConfirm = (Button) v.findViewById(R.id.bConfirmPlace);
		bMyPlace = (Button) v.findViewById(R.id.bMyPlace);
		if (noLocation) {
			// This runs after setOnClickListener, which would otherwise make the button clickable
			// again, so this order keeps My place disabled when setlatlong found no location.
			bMyPlace.setClickable(false);
			bMyPlace.setBackgroundColor(Color.GRAY);
			Toast toast_no_loc = Toast.makeText(getActivity(), R.string.no_location, Toast.LENGTH_LONG);
			toast_no_loc.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
			toast_no_loc.show();
		}

		bHelp = (ImageButton) v.findViewById(R.id.bHelpConfirm);
		
		// meeting time choices
        final Spinner dropdownTime = (Spinner) v.findViewById(R.id.sTime);
        // Index 0 is the "Time" placeholder; the slots run 20 minutes apart from 08:30, through
        // midnight, to 08:10. The saved-time preselect below looks up positions in this same
        // array.
        final String[] timeItems = new String[] {"Time","08:30","08:50","09:10","09:30","09:50","10:10","10:30","10:50","11:10","11:30","11:50","12:10","12:30","12:50","13:10","13:30","13:50","14:10","14:30","14:50","15:10","15:30","15:50","16:10","16:30","16:50","17:10","17:30","17:50","18:10","18:30","18:50","19:10","19:30","19:50","20:10","20:30","20:50","21:10","21:30","21:50","22:10","22:30","22:50","23:10","23:30","23:50","00:10","00:30","00:50","01:10","01:30","01:50","02:10","02:30","02:50","03:10","03:30","03:50","04:10","04:30","04:50","05:10","05:30","05:50","06:10","06:30","06:50","07:10","07:30","07:50","08:10",};
        ArrayAdapter<String> adapterSpinnerTime = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,  timeItems);
        dropdownTime.setAdapter(adapterSpinnerTime);
        dropdownTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                // The spinner usually reports its first position once after layout too, so
                // spinnerTime is likely to hold "Time" until the user picks a slot.
                spinnerTime = item.toString();
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });

		rg = (RadioGroup) v.findViewById(R.id.radioGroupMapSat1);
		pb = (ProgressBar) v.findViewById(R.id.progressBarOfferDialog);

		rg.setOnCheckedChangeListener(this);

		// Confirm starts disabled after its listener is set and is enabled only once a map tap has
		// chosen a meeting point.
		bConfirm.setClickable(false);
		bConfirm.setTextColor(Color.GRAY);
	

		// The other user's message is shown only when setUserText gave a non-empty text.
		if (oText != null && !oText.isEmpty()) {
			tvUserText.setVisibility(View.VISIBLE);
			tvUserText.setText(oText);
		}
		// a meeting place was already offered: show it for acceptance
		if (meetlat != 200 && meetlong != 200) {
			if (meetlat < 90 && meetlat > -90 && meetlong > -190 && meetlong < 190) {
				getDialog().setTitle(getResources().getString(R.string.choose_meet_place2));
				llAccept.setVisibility(View.VISIBLE);
				llOffer.setVisibility(View.GONE);
				bHelp.setVisibility(View.GONE);

				map.addMarker(
						new MarkerOptions()
								.position(new LatLng(meetlat, meetlong))
								.title(getResources().getString(
										R.string.meet_place_big)))
						.setIcon(
								BitmapDescriptorFactory.defaultMarker(
										BitmapDescriptorFactory.HUE_GREEN));

				// The camera centres on the offered place at zoom 15 with a 45 degree bearing and
				// a 20 degree tilt.
				cameraPosition = new CameraPosition.Builder().target(new LatLng(meetlat, meetlong)).zoom(15)
						.bearing(45).tilt(20).build();
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
				map.animateCamera(cameraUpdate);
				
				// preselect the saved meeting time if it is still ahead
				final SharedPreferences sPref = getActivity().getSharedPreferences("userdetails", Activity.MODE_PRIVATE);
				String alarm_string_time = sPref.getString("alarm_string_time", "Time");
				long alarm_real_time = sPref.getLong("alarm_real_time", 0L);
				
				// alarm_real_time holds a time in epoch milliseconds; the default 0 is never in
				// the future, so nothing is preselected unless a future time was saved. For
				// example, a saved "09:10" is found at index 3 and selected.
				if (alarm_real_time > System.currentTimeMillis()) {
					// "Time" has no regex metacharacters, so matches works here as an exact string
					// comparison.
					if (!alarm_string_time.matches("Time")) {
						if(Arrays.asList(timeItems).contains(alarm_string_time)) {
							int savedTimeIndex = Arrays.asList(timeItems).indexOf(alarm_string_time);
							dropdownTime.setSelection(savedTimeIndex);
						}
					}
				}
			}
		} else { // let the user pick a meeting place on the map
			llOffer.setVisibility(View.VISIBLE);
			bHelp.setVisibility(View.VISIBLE);
			llAccept.setVisibility(View.GONE);
			if (-90 < lati && lati < 90 && -190 < longi && longi < 190) {
				cameraPosition = new CameraPosition.Builder().target(new LatLng(lati, longi)).zoom(15)
						.bearing(45).tilt(20).build();
				cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
				map.animateCamera(cameraUpdate);
			}

			map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

				@Override
				public void onMapClick(LatLng point) {
					// clear removes every marker, including the own-place marker, so that marker
					// is added again; only the latest tap stays marked.
					map.clear();
					map.addMarker(
							new MarkerOptions().position(point).title(
									getResources().getString(
											R.string.choosen_meet_place)))
							.setIcon(
									BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					if (-90 < lati && lati < 90 && -190 < longi && longi < 190) {
						map.addMarker(
								new MarkerOptions()
										.position(new LatLng(lati, longi))
										.title(getResources().getString(
												R.string.my_place)));
					}
					// The tapped coordinates are kept for the Confirm button, which sends them as
					// strings.
					meetinglat = point.latitude;
					meetinglong = point.longitude;

					bConfirm.setClickable(true);
					bConfirm.setTextColor(Color.BLACK);
									
				}
			});
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// The intents are rebuilt on each click; the async tasks later read the intentBackToReqs
		// field as it stands when they finish.
		intentOProfile = new Intent(getActivity(), otherProfile.class);
		intentBackToReqs = new Intent(getActivity(), requestslist.class);
		Intent intentXmpp = new Intent(getActivity(), xmpp.class);
		// An AsyncTask can run only once, so a new instance is made for each click that might
		// execute it.
		acceptRequest acceptReq = new acceptRequest();
		switch (v.getId()) {
		case R.id.bCancel:
			getActivity().getFragmentManager().beginTransaction().remove(this).commit();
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

		case R.id.bConfirmPlace:
			pb.setVisibility(View.VISIBLE);
			// Sends the tapped point, e.g. "41.015" and "28.979"; this is reachable only after a
			// map tap makes Confirm clickable.
			acceptReq.execute(new String[] {Double.toString(meetinglat), Double.toString(meetinglong)});
			break;
		case R.id.bHelpConfirm: {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.q_how_meet_place)
					.setMessage(R.string.a_how_offer_meet_place)
					.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setIcon(android.R.drawable.ic_dialog_alert).show();
		}
			break;

		case R.id.bMyPlace:
			pb.setVisibility(View.VISIBLE);
			// Sends the fixed pair "182","182" in place of coordinates, the same values the accept
			// button sends below.
			acceptReq.execute(new String[] { "182", "182" });
			break;

		case R.id.bUserplace:
			pb.setVisibility(View.VISIBLE);
			// Sends the fixed pair "183","183" in place of coordinates.
			acceptReq.execute(new String[] { "183", "183" });
			break;

		case R.id.acceptreq:
			pb.setVisibility(View.VISIBLE);
			acceptReq.execute(new String[] { "182", "182" });
			break;
		case R.id.bDeleteReq:
			pb.setVisibility(View.VISIBLE);
			deleteRequest drAsyncTask = new deleteRequest();
			// deleteRequest reads no arguments; everything it posts comes from fields.
			drAsyncTask.execute(new String[] {});
			
			break;
		}
	}

	public void setOEmail(String oEmail) {
		this.oEmail = oEmail;
	}

	public void setOid(String oid) {
		this.oId = oid;
	}

	public void setWant(String want) {
		this.want = want;
	}

	public void setNameSurname(String fullname) {
		this.fullname = fullname;
	}

	public void setOName(String oName) {
		this.oName = oName;
	}

	public void setUserText(String text) {
		this.oText = text;
	}

	/**
	 * Expects "lat:long" with two numeric parts, for example "41.0:29.0"; with no colon, indexing
	 * meetParts[1] throws, and a non-numeric part makes parseDouble throw.
	 */
	public void setmeets(String meets) {
		String[] meetParts = meets.split(":");

		this.meetlat = Double.parseDouble(meetParts[0]);
		this.meetlong = Double.parseDouble(meetParts[1]);

	}

	/**
	 * Expects "lat:long", for example "41.0:29.0" gives lati 41.0 and longi 29.0. Input of 2
	 * characters or fewer, no colon, or either part "null" or empty, counts as no location. In that
	 * case lati and longi stay unchanged, and the dialog greys the My place button and shows a toast
	 * when its view is made.
	 */
	public void setlatlong(String latlong) {
		if (latlong.length() > 2) {
			String[] latlongs = latlong.split(":");
			
			// split drops trailing empty parts, so "41.0:" yields one part and sets noLocation;
			// the literal text "null" in either part also counts as no location.
			if (latlongs.length < 2 || latlongs[0].matches("null") || latlongs[1].matches("null") || latlongs[1].matches("") || latlongs[1].isEmpty() || latlongs[0].matches("") || latlongs[0].isEmpty()) {
				noLocation = true;
			} else {
				noLocation = false;
				this.lati = Double.parseDouble(latlongs[0]);
				this.longi = Double.parseDouble(latlongs[1]);
			}
		} else {
				noLocation = true;
		}
	}

	/**
	 * Only stores the value in su despite the method's name.
	 */
	public void getsu(String su) {
		this.su = su;
	}

	public void getsp(String sp) {
		this.sp = sp;
	}

	// delete request.
	private class deleteRequest extends AsyncTask<String, String, Boolean> {

		@SuppressWarnings("deprecation")
		protected Boolean doInBackground(final String... args) {

			// setting up the parameters for response
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("oemail", oEmail));
			// The delete request posts the response value "44" with the same credentials as an
			// accept.
			nameValuePairs.add(new BasicNameValuePair("response", "44"));

			// response from the server
			DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
			// The server base URL comes from the url string resource, and the script name is
			// appended to it.
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responserequest.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result = null;
			try {
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();

				// Reads the body line by line with an 8-character buffer and puts a newline back
				// after each line before parsing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception squish) {
				}
			}

			boolean wasOk = false;
			try {
				// A null result means the request or read failed, which is mapped to 91; a body
				// that isn't JSON, or one without an integer "error" key, throws JSONException and
				// gives -1.
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					deleteResult = jsonObject.getInt("error");
				} else
					deleteResult = 91;

			} catch (JSONException e) {
				deleteResult = -1;
				e.printStackTrace();
			}

			return wasOk;
		}

		protected void onPostExecute(final Boolean wasOk) {

			pb.setVisibility(View.GONE);
			 // 101 returns to the request list, closes the dialog and lowers the saved
			 // notification count; 91 shows the no-internet toast, and any other code shows the
			 // generic error toast.
			 switch (deleteResult) {
			case 91: Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
					break;
			case 101:
				startActivity(intentBackToReqs);
				getDialog().dismiss();
				Toast.makeText(getActivity(), R.string.req_deleted, Toast.LENGTH_LONG).show();
				minusSavedNotiCount();
				break;
			default: Toast.makeText(getActivity(), R.string.just_error2, Toast.LENGTH_SHORT).show();
			}

		}
	}

	// accept the request
	private class acceptRequest extends AsyncTask<String, String, Boolean> {

		@SuppressWarnings("deprecation")
		protected Boolean doInBackground(final String... args) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("oemail", oEmail));
			
			// With text "see you" and spinnerTime "09:10" this posts "at 09:10. see you"; with
			// empty text and "Time", no responsetext field is added at all.
			if (!etText.getText().toString().isEmpty()) {
				if (!spinnerTime.matches("Time") && !spinnerTime.isEmpty() && !spinnerTime.matches(""))
					nameValuePairs.add(new BasicNameValuePair("responsetext", "at "+spinnerTime+". "+etText.getText().toString()));
				else
					nameValuePairs.add(new BasicNameValuePair("responsetext", etText.getText().toString()));
			} else {
				if (!spinnerTime.matches("Time") && !spinnerTime.isEmpty() && !spinnerTime.matches(""))
				nameValuePairs.add(new BasicNameValuePair("responsetext", "at "+spinnerTime+"."));
			}
			// args are either the tapped coordinates or one of the fixed "182" or "183" pairs from
			// onClick.
			nameValuePairs.add(new BasicNameValuePair("meetlatitude", args[0]));
			nameValuePairs.add(new BasicNameValuePair("meetlongitude", args[1]));
			// When the "more people" box is checked the response value is "22"; otherwise it is
			// "11".
			if (cbMore.isChecked()) {
				nameValuePairs.add(new BasicNameValuePair("response", "22"));
			} else {
				nameValuePairs.add(new BasicNameValuePair("response", "11"));
			}
			// response from the server
			DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responserequest.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result = null;
			try {
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);

				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}

				result = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception squish) {
				}
			}
			boolean wasOk = false;
			try {
				// Uses the same mapping as deleteRequest: a missing body gives 91, and a parse
				// failure or missing key gives -1.
				if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
					 confirmResult = jsonObject.getInt("error");
				} else confirmResult = 91;

			} catch (JSONException e) {
				confirmResult = -1;
				e.printStackTrace();
			}
			
			return wasOk;
		}

		protected void onPostExecute(final Boolean wasOk) {
			pb.setVisibility(View.GONE);
			switch (confirmResult) {
			// On code 0 the chosen slot is passed to the list as meet_time, unless it is still the
			// "Time" placeholder.
			case 0: if (!spinnerTime.matches("Time") && !spinnerTime.isEmpty() && !spinnerTime.matches(""))
						intentBackToReqs.putExtra("meet_time",spinnerTime);
			
				new AlertDialog.Builder(getActivity())
		        .setTitle(R.string.info_offer)
		        .setMessage(R.string.offer_sent)
		        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		            // Pressing OK or cancelling the info dialog both open the list and dismiss
		            // this fragment's dialog.
		            public void onClick(DialogInterface dialog, int which) { 
		            	// go back to the list
		            	startActivity(intentBackToReqs);
		            	getDialog().dismiss();
		            }
		         })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// go back to the list
					    startActivity(intentBackToReqs);
	            	    getDialog().dismiss();
					}

				 })
		        .setIcon(android.R.drawable.ic_dialog_info)
		         .show();
			// Runs right after the info dialog is shown, without waiting for the user to close it.
			minusSavedNotiCount();
			break;
			case 2388: Toast.makeText(getActivity(), R.string.account_blocked, Toast.LENGTH_LONG).show();
					break;
			case 91: Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_SHORT).show();
					break;
			// 431 and 68 show the same busy toast; these codes, and 6 and 78, first open the
			// request list, and their toasts are centred on screen.
			case 431: startActivity(intentBackToReqs);
			 Toast toast_busy2 = Toast.makeText(getActivity(), R.string.busy_error2, Toast.LENGTH_LONG);
		     toast_busy2.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
		     toast_busy2.show();
					break;
			case 6: startActivity(intentBackToReqs);
					Toast toast_more_enable = Toast.makeText(getActivity(), R.string.more_enable, Toast.LENGTH_LONG);
					toast_more_enable.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
					toast_more_enable.show();
					break;
			case 68: startActivity(intentBackToReqs);
				 Toast toast_busy = Toast.makeText(getActivity(), R.string.busy_error2, Toast.LENGTH_LONG);
			     toast_busy.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
			     toast_busy.show();
				 break;
			case 78: startActivity(intentBackToReqs);
			     Toast toast_want_not_match = Toast.makeText(getActivity(), R.string.want_not_match, Toast.LENGTH_LONG);
			     toast_want_not_match.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL, 0, 0);
			     toast_want_not_match.show();
					break;
			default: Toast.makeText(getActivity(), R.string.just_error2, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}

	private void canceldialog() {
		// Removes the fragment in a committed transaction, the same step the Cancel button
		// performs.
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	// decrements the saved notification count, never below zero
	private void minusSavedNotiCount() {
		final SharedPreferences prefs = getActivity().getSharedPreferences("userdetails", Activity.MODE_PRIVATE);
		// The default of 1 makes a missing key end at 0; for example, 3 becomes 2, and 0 would
		// become -1 but is clamped back to 0.
		int savedNotiCount = prefs.getInt("noti_count", 1);
		savedNotiCount -= 1;
		if (savedNotiCount < 0)
			savedNotiCount = 0;
		SharedPreferences.Editor ed;
		ed = prefs.edit();
		ed.putInt("noti_count", savedNotiCount);
		// commit writes synchronously, so the new count is stored before the method returns.
		ed.commit();
	}
	
	private void backdialog() {
		getActivity().getFragmentManager().beginTransaction().remove(this).commit();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// find which radio button is selected

		switch (checkedId) {
		case R.id.radioMap:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.radioSat:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		}

	}

}
