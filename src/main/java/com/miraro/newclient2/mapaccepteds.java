/*
 * Shows the user's current accepted meeting. It loads the meeting partners from the server and
 * lists them beside a map that marks the meeting point. It tracks how far the device is from that
 * point, and lets the user confirm, reject, start ("in action"), finish or cancel the meeting.
 * onCreate reads the stored credentials and starts getAccepteds, whose onPostExecute fills the
 * list through addToList2, places the marker and chains getDistance, checkOnWayInAction and
 * DownloadTask. Later location callbacks rerun postLatLong, getDistance and checkOnWayInAction,
 * and these tasks share state through fields such as mlat/mlong, lastDistanceMeter, myOnWay,
 * myInAction and myArCount. Every server call is a form POST carrying email and password, its JSON
 * reply is parsed on a background thread, and the views are updated in onPostExecute.
 */
package com.miraro.newclient2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener three ways: onCheckedChanged switches the map type, onClick handles the
 * profile, confirm, reject and delete buttons, and the LocationListener methods receive the
 * updates registered in onResume and removed in onPause.
 */
public class mapaccepteds extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, LocationListener {

	
	// Nav Drawer \\
	private String[] mDrawerTitles;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private Toolbar toolbar;


	/**
	 * In-memory bitmap cache keyed by user id string; saveToInternalStorage fills it and
	 * loadImageFromStorage reads it before touching the disk.
	 */
	private cacheFile CacheFile;


	protected ProgressBar pb;
	private String sp, su;
	/**
	 * Static values parsed by getAccepteds; isbusy22 holds a meeting condition where 1 is read as
	 * on way and 2 as in action, and ismore2 is the server's "ismore" flag, which decides whether
	 * tvIsMore is shown.
	 */
	protected static int case1, case2, case11, age3, ages1, ages22, isbusy2, isbusy3, error3, ratingCount2, count2, id, id2, id3,
	isonline1, isonline2, isonline3, isbusy22 = 0, ismore2 = 0;
	private static int error, error2, error22, deleteError, inActionCase, onFinishCase, isaccepter1, isactive2;
	protected static String genderonline, genderonline2, genderonline3, search, search2, search3, text, text2, gender, gender2, gender3,
	emails1, emails22, email3, names1, names22, name3, surnames1, surnames22, surname3, isbusy2text, isbusy2text2, isbusy2text3,
	isTotal2, cond2text2, cond2text3;
	/**
	 * Stays empty unless getAccepteds sees ismore2 == 1, after which it holds the "Waits for more
	 * people" text placed in each row.
	 */
	protected static String ismore2text = "";
	private static double ratings1, ratings22, rating3, meetlat, meetlat22, meetlong, meetlong2;
	/**
	 * The default "no" has no "@", so addToList2 falls back to showing the first row unless an
	 * "oEmail" extra replaced it.
	 */
	protected String ocEmail = "no";
	protected double lati = 200, longi = 200;
	/**
	 * mylat/mylong come from the "myLatLongs" extra and mlat/mlong are the meeting point from the
	 * server; 200 lies outside every valid coordinate, so it marks "unknown" and the range checks
	 * below reject it.
	 */
	private double mylat = 200, mylong = 200, mlat = 200, mlong = 200;
	private TextView tvNameSurnameAge, tvWant, tvId, tvIsBusy, tvOEmail, tvMessage, tvCond, TvMyDistance, TvMyDistanceMini;
	protected TextView tvIsMore;
	protected TextView tvUserText;
	private LinearLayout llUsersList, llResponse;
	private Button  bFinishMeeting, bInAction, bConfirmOffer, bRejectOffer, bShare;
	private ImageButton bDelete, userButton, bHelp;
	private RatingBar ratingUser;
	/**
	 * Rows for the list adapter, written by getAccepteds on its worker thread and read on the UI
	 * thread by addToList2 and the item click handler; being static, the last load stays visible
	 * to later instances.
	 */
	private static ArrayList<Map<String, Object>> data2;
	protected RadioGroup rg;

	/**
	 * Per-row arrays built by getAccepteds: the "2" set holds the multi-row reply, the "3" set
	 * holds the group reply with the main partner at index 0.
	 */
	private static int[] ids, ids2, ids3, ages, ages2, ages3, isbusy2s, isbusy2s2, isbusy3s, isactive2s, isactive3s, isonlines, isonlines2,
	isonlines3, error2s, error3s, count2s, ratingCounts2, isaccepter1s;
	private static  String[] names, names2, names3, emails, emails2, emails3, surnames, surnames2, surnames3, genders, genders2, genders3,
	genderonlines, genderonlines2, genderonlines3, isTotals2, texts, texts2, texts3, searches, searches2, searches3;
	private static double[] meetlats, meetlats2, meetlongs, meetlongs2, ratings, ratings2, ratings3;
	private String[] isbusy2texts, isbusy2texts2, isbusy2texts3, cond2texts2, cond2texts3;

	private static MySimpleAdapter sAdapter;
	private static ListView lvSimple2;

	protected GoogleMap	map;
	protected CameraUpdate	cameraUpdate;
	protected CameraUpdate	mCameraUpdate;

	protected CameraPosition cameraPosition;
	protected CameraPosition mCameraPosition;
	protected Drawable marker;
	
	/**
	 * Failure codes set by confirmOffer and rejectOffer in the background and read in their
	 * onPostExecute; 91 means no reply was read, 3 a refused request and 2388 a blocked account.
	 */
	private int confError, rejError;

	/**
	 * Registered for updates in onResume and unregistered in onPause, so callbacks only arrive
	 * while the activity is in the foreground.
	 */
	private static LocationManager lm;
	private String provider;
	private Location location;
	private Intent timeService, intentBackMain, intentBackToReqs;
	private RelativeLayout rlNoAcc;
	private DialogFragment dlg;
	DownloadTask downloadTask;

	/**
	 * Device position from the last known fix or onLocationChanged; 200 until a fix arrives, which
	 * blocks the distance request and the navigation dialog.
	 */
	double mylongitude = 200, mylatitude = 200;
	/**
	 * myOnWay and myInAction mirror the server flags read by checkOnWayInAction; myArCount counts
	 * checks made within 80 m to throttle prompts; getDistanceCount skips the first location
	 * callback; myZoomCount records that getDistance has moved its zoom toward the camera's.
	 */
	private int myOnWay = 0, myInAction = 0, myArCount = 0, getDistanceCount = 0, myNavCount = 0, myZoomCount = 0;
	/**
	 * -1 until getDistance first finishes and -333 after a failed route request;
	 * checkOnWayInAction only acts on values from 0 upward.
	 */
	private int lastDistanceMeter = -1;
	private String want;
	/**
	 * The "." placeholders are replaced by addToList2 or a list click, and the chat menu item
	 * refuses to open while they are still in place.
	 */
	private String selectedId = ".", selectedName = ".";
	/**
	 * Search text from the user's own profile, read by checkOnWayInAction; it is preferred over
	 * want when deciding whether sharing makes sense.
	 */
	private String theMyWant = null;

	private final int[] mphotos = { R.drawable.muserinfo1, R.drawable.muserinfo2,
			R.drawable.muserinfo3};

	private final int[] fphotos = { R.drawable.fuserinfo1, R.drawable.fuserinfo2,
			R.drawable.fuserinfo3};

	private Intent intentOProfile;
	private Intent intentMain;
	private Intent intentMyProfile;
	private Intent intentReg;

	private ImageHelper imageHelper;




	/**
	 * Sets up views, location, the map and the drawer, then starts getAccepteds when online or
	 * shows dialog 12 to offer a retry.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapaccepteds);


		// Both "oEmail" and "myLatLongs" must be present; a single one is ignored, so the row to
		// show and the initial camera stay unchanged.
		if (getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			if (extras.containsKey("oEmail")) {
				if (extras.containsKey("myLatLongs")) {
					ocEmail = getIntent().getStringExtra("oEmail");
					String myLatLongs = getIntent().getStringExtra("myLatLongs");
					// The extra is "lat:long", for example "41.5:29.25" gives mylat 41.5 and
					// mylong 29.25; a value without ":" would fail on splits[1].
					String[] splits = myLatLongs.split(":");
					mylat = Double.parseDouble(splits[0]);
					mylong = Double.parseDouble(splits[1]);
				}
			}
		}

		myArCount = 0;
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// Without a GPS last fix the criteria ask for a low-power provider, so a network provider
		// can be chosen instead.
		if(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null){
		crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		// Passing false lets getBestProvider return a provider even if it is disabled; the same
		// provider is later used in onResume.
		provider = lm.getBestProvider(crit, false);
		// The last known fix, if any, is posted right away so the server has a position before the
		// first live update.
		location = lm.getLastKnownLocation(provider);
		// Initialize the location fields
		if (location != null) {
			mylongitude = location.getLongitude();
			mylatitude = location.getLatitude();
			if (isConnected()) {
				new postLatLong().execute(mylatitude,mylongitude);
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
			}
		}
		// Service intent later stopped by deleteAccepteds; the alarm scheduled by save_time
		// targets the same service class.
		timeService = new Intent(this, timeService.class);
		intentMain = new Intent(this, dashBoard.class);
		
		pb = (ProgressBar) findViewById(R.id.progressBarAccepteds);
	    rg = (RadioGroup) findViewById(R.id.radioGroupMapSat2);
		

		rlNoAcc = (RelativeLayout) findViewById(R.id.goBackAcc);
		llUsersList = (LinearLayout) findViewById(R.id.llUsersList3);
		TvMyDistance = (TextView) findViewById(R.id.TvMyDistance);
		TvMyDistanceMini = (TextView) findViewById(R.id.TvMyDistanceMini);
		tvWant = (TextView) findViewById(R.id.tvWant);
		tvNameSurnameAge = (TextView) findViewById(R.id.reqitemtvNameSurnameAge);
		tvId = (TextView) findViewById(R.id.reqitemid);
		tvIsBusy = (TextView) findViewById(R.id.isbusy);
		lvSimple2 = (ListView) findViewById(R.id.listViewUsers3);

		tvOEmail = (TextView) findViewById(R.id.itememail);

		tvMessage = (TextView) findViewById(R.id.accitemtvtext);
		tvCond = (TextView) findViewById(R.id.tvcond2);
		tvIsMore = (TextView) findViewById(R.id.tvIsMore);
		llResponse = (LinearLayout) findViewById(R.id.llResponseOffer);

		tvIsMore.setVisibility(LinearLayout.GONE);
		bDelete = (ImageButton) findViewById(R.id.bdelete);
		bShare = (Button) findViewById(R.id.bShareAction);
		bFinishMeeting = (Button) findViewById(R.id.bFinishMeeting);
		bConfirmOffer = (Button) findViewById(R.id.bConfirmOffer);
		bRejectOffer = (Button) findViewById(R.id.bRejectOffer);
		bInAction = (Button) findViewById(R.id.bInAction);

		bRejectOffer.setOnClickListener(this);
		bConfirmOffer.setOnClickListener(this);

		bDelete.setOnClickListener(this);
		ratingUser = (RatingBar) findViewById(R.id.accsratingBar111);
		userButton = (ImageButton) findViewById(R.id.ibUser);

		
		intentOProfile = new Intent(this, otherProfile.class);
		intentMyProfile = new Intent(this, profile.class);
		intentBackToReqs = new Intent(this, requestslist.class);
		intentBackMain = new Intent(this, dashBoard.class);
		

		userButton.setOnClickListener(this);

		rg.setOnCheckedChangeListener(this);
		// The map fragment must exist in the layout; all later marker and camera calls go through
		// this map.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.acmap)).getMap();
		map.setMyLocationEnabled(true);
		map.setBuildingsEnabled(true);
		map.setTrafficEnabled(true);
		imageHelper = new ImageHelper();

		CacheFile = new cacheFile();
		// Keeps the screen on while this activity is visible so the distance display stays
		// readable during the approach.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Credentials sent with every request below; an empty string is used when none were
		// stored.
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");
		// Centres the camera on the position passed in, with the same bearing 45 and tilt 20 that
		// getDistance uses later.
		if(mylat < 90 && mylat > -90 && mylong > -190 && mylong < 190){

			LatLng myLatLng = new LatLng(mylat, mylong);
			cameraPosition =  new CameraPosition.Builder().target(myLatLng).bearing(45).tilt(20).build();
			cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			map.animateCamera(cameraUpdate);
		}

		if (isConnected()) {
			pb.setVisibility(ProgressBar.VISIBLE);
			new getAccepteds().execute(); 
		} else {
			// Dialog 12 offers retry, which restarts this activity through myClickListener2, or
			// skip.
			showDialog(12);
		}
		// Removes every notification this app has posted, since the user is now looking at the
		// meeting.
		cancelNotification(this);    


		//Navigation Drawer \\
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The order of titles and images must stay in step with the positions handled in
		// selectItem; position 5 is navigation.
		mDrawerTitles = new String[]{"Smart search", "Profile" , "My list", "Rate", "Messages",
				"Navigation", "Requests", "Settings", "Help", "Introduction"};



		int[] mDrawerImages = new int[]{
				R.drawable.d_action_search,  R.drawable.d_action_person, R.drawable.d_action_cc_bcc, R.drawable.d_action_rate,
				R.drawable.d_action_email, R.drawable.d_action_directions,
				R.drawable.d_action_add_group, R.drawable.d_action_settings, R.drawable.d_action_help, R.drawable.d_action_intro};

		String[] fromD = new String[]{"titles", "images"};
		int[] toD = new int[]{R.id.textViewDrawer, R.id.imageDrawer};
		ArrayList<Map<String, Object>> dataD = new ArrayList<Map<String, Object>>(mDrawerTitles.length);
		Map<String, Object> mD;
		// Builds one map per drawer row under the keys "titles" and "images", which the adapter
		// binds to the text and image views.
		for (int i = 0; i < mDrawerTitles.length; i++) {
			mD = new HashMap<String, Object>();
			mD.put("titles", mDrawerTitles[i]);
			mD.put("images", mDrawerImages[i]);
			dataD.add(mD);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		SimpleAdapter sAdapterD = new SimpleAdapter(this, dataD, R.layout.drawer_list_item,
				fromD, toD );
		mDrawerList.setAdapter(sAdapterD);
		mDrawerToggle = new ActionBarDrawerToggle(this,mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Nav Drawer \\
		mDrawerToggle.syncState();
	}

	@Override
	public void onCheckedChanged (RadioGroup group, int checkedId) {
		// The normal map and the hybrid satellite map are the only two modes; other ids leave the
		// type as it is.
		switch(checkedId){
		case R.id.radioMap2:
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			break;
		case R.id.radioSat2:
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			break;
		default:
			break;
		}
	}
	public void onBackMain(View v){
		onBackPressed();
	}


	/**
	 * Reveals the delete button, distance labels and map-type selector, which stay hidden until
	 * addToList2 has data to show.
	 */
	private void customVisible(){
		bDelete.setVisibility(ImageButton.VISIBLE);
		TvMyDistance.setVisibility(TextView.VISIBLE);
		TvMyDistanceMini.setVisibility(TextView.VISIBLE);
		rg.setVisibility(RadioGroup.VISIBLE);
	}

	public void onShareButton(View v){
		String theFinalWant;
		theFinalWant = "";
		// The profile search theMyWant wins over the meeting's want; the generic value "other" and
		// empty strings are skipped, leaving an empty quoted phrase.
		if (theMyWant != null && !theMyWant.equals("other") && !theMyWant.isEmpty()) {
			theFinalWant = theMyWant;
		} else if (want != null && !want.isEmpty() && !want.equals("other")) {
			theFinalWant = want;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The shared text joins three string resources around the app's store page address built
		// from the package name and the chosen search phrase.
		sendIntent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share_text_part_1)) + "  "
				+ Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()) +
				getResources().getString(R.string.share_text_part_2) + " '" + theFinalWant + "'" +
				getResources().getString(R.string.share_text_part_3));

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via_if)));
	}

	public void onFinishMeeting(View v){
		// Asks for confirmation before sending the finish request through doOnFinish; nothing is
		// sent when offline.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.title_q_in_action)
		.setMessage(R.string.q_on_finish)
		.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} 
		})
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (isConnected()) {
					pb.setVisibility(ProgressBar.VISIBLE);
					new doOnFinish().execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				}
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info).show();
	}

	public void removeAlarm(){
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent updateServiceIntent = new Intent(this, timeService.class);
		// Rebuilds the same service intent with request code 0 that save_time used, so the
		// PendingIntent matches and cancel removes that alarm; any exception is ignored.
		PendingIntent pendingUpdateIntent = PendingIntent.getService(this, 0, updateServiceIntent, 0);
		// Cancel alarms
		try {
			alarmManager.cancel(pendingUpdateIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Binds the rows to the list, then fills the header views from one chosen row and installs a
	 * click handler that refills them from the tapped row.
	 */
	public void addToList2(ArrayList<Map<String, Object>> listData){
		int shownIndex = 0; 
		tvIsMore.setVisibility(LinearLayout.GONE);
		// Keys in from2 pair by position with the view ids in to2; "isbusy22" goes to the row
		// layout itself and is painted by MyViewBinder rather than shown as text.
		String[] from2 = { "names2", "surnames2", "ages2", "emails2", "ids2", "text2", "search2", "ratings2", "isbusy2text2", 
				"isbusy22", "gender-online2", "cond2texts2" };
		int[] to2 = { R.id.reqitemtvNamea, R.id.reqitemtvSurnamea, R.id.reqitemtvAgea, R.id.itememaila,
				R.id.reqitemida, R.id.reqitemtvtexta, R.id.reqitemtvsearcha, R.id.reqratingBar11a,
				R.id.isbusya, R.id.llreqitema, R.id.reqitemphotoa, R.id.tvcond2};
		sAdapter = new MySimpleAdapter(this, listData, R.layout.acceptedsitemgone, from2, to2);
		sAdapter.setViewBinder(new MyViewBinder());
		lvSimple2.setAdapter(sAdapter);
	    llUsersList.setVisibility(LinearLayout.VISIBLE);
	    customVisible();
		
		// With more than one row and an email-shaped ocEmail, the matching row becomes the shown
		// one; if several match the last wins, and with no match index 0 stays.
		if(!ocEmail.isEmpty() && ocEmail.contains("@") && ocEmail.contains(".") && !listData.isEmpty() && listData.toArray().length > 1){
			for (int i = 0; i < listData.toArray().length; i++) {
				if(listData.get(i).get("emails2").toString().equals(ocEmail)){
					shownIndex = i;
				}
			}
		}

		ratingUser.setVisibility(RatingBar.VISIBLE);
		// Consuming every touch keeps the rating bar display-only.
		ratingUser.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {return true;}
		});
		// The "" prefix turns the stored values into strings, which also replaces the "."
		// placeholders checked by the chat menu item.
		selectedName = "" + listData.get(shownIndex).get("names2");
		selectedId = "" + listData.get(shownIndex).get("ids2");
		ratingUser.setFocusable(false);
		userButton.setVisibility(TextView.VISIBLE);
		tvNameSurnameAge.setText(listData.get(shownIndex).get("names2") + " " + listData.get(shownIndex).get("surnames2"));
		tvId.setText("id: " + listData.get(shownIndex).get("ids2"));
		tvIsBusy.setText("" + listData.get(shownIndex).get("isbusy2text2"));
		// Ratings are stored as doubles in the map, so they pass through their string form to
		// become a float.
		ratingUser.setRating(Float.parseFloat(listData.get(shownIndex).get("ratings2").toString()));
		tvOEmail.setText("" + listData.get(shownIndex).get("emails2"));
		tvMessage.setText("" + listData.get(shownIndex).get("text2"));
		tvCond.setText("" + listData.get(shownIndex).get("cond2texts2"));
		// The "waits for more" notice only belongs to the first row, which holds the main partner.
		if(ismore2 == 1 && shownIndex == 0){
			tvIsMore.setVisibility(TextView.VISIBLE);
			tvIsMore.setClickable(true);
		}
		Bitmap newBitmap  = loadImageFromStorage("" + listData.get(shownIndex).get("ids2"));
		if(newBitmap != null){
			userButton.setImageBitmap(newBitmap);
			userButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} else{
			// The value looks like "m-2": gender, a dash, then the online code; the gender picks
			// the default picture when no cached photo exists.
			String[] genderParts = ("" + listData.get(shownIndex).get("gender-online2")).split("-"); 
			String userGender = genderParts[0]; 
			String userOnline = genderParts[1]; 
			if(userGender.matches("m")){     		
				userButton.setImageResource(R.drawable.user_male);
			} else if(userGender.matches("f")){
				userButton.setImageResource(R.drawable.user_female);
			}
			userButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		// Reads the tapped row back from its own views, so the header always shows exactly what
		// the row layout was bound with.
		lvSimple2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				userButton.setImageResource(R.drawable.ic_action_refresh);
				// Shows a refresh icon first; it is replaced below by the cached photo or a gender
				// default, while an unknown gender leaves it in place.
				String itemEmail = ((TextView) view.findViewById(R.id.itememaila)).getText().toString();
				// Compares with the first row of data2, since only that row carries the "waits for
				// more" state.
				if(itemEmail.equals(data2.get(0).get("emails2")) && ismore2 == 1){
					tvIsMore.setVisibility(TextView.VISIBLE);
				}
				String itemIsBusy = ((TextView) view.findViewById(R.id.isbusya)).getText().toString();
				String itemName = ((TextView) view.findViewById(R.id.reqitemtvNamea)).getText().toString();
				String itemSurname = ((TextView) view.findViewById(R.id.reqitemtvSurnamea)).getText().toString();
				String itemAge = ((TextView) view.findViewById(R.id.reqitemtvAgea)).getText().toString();
				String itemRatingText = ((TextView) view.findViewById(R.id.reqratingBar11a)).getText().toString();
				// The row layout holds the rating as text, so it is parsed here; text that is not
				// a number throws inside the click handler.
				Float itemRating = Float.parseFloat(itemRatingText);
				String itemSearch = ((TextView) view.findViewById(R.id.reqitemtvsearcha)).getText().toString();
				String itemText = ((TextView) view.findViewById(R.id.reqitemtvtexta)).getText().toString();
				String itemIsMore = ((TextView) view.findViewById(R.id.ismore2a)).getText().toString();
				String itemCond = ((TextView) view.findViewById(R.id.tvcond2)).getText().toString();
				String itemPhoto = ((TextView) view.findViewById(R.id.reqitemphotoa)).getText().toString();
				String itemId = ((TextView) view.findViewById(R.id.reqitemida)).getText().toString();
				String itemDelete = ((TextView) view.findViewById(R.id.reqitemphotoa)).getText().toString();
				Bitmap newBitmap  = loadImageFromStorage(itemId);
				// Same "gender-online" split as above, for the tapped row.
				String[] itemGenderParts = itemPhoto.split("-"); 
				String itemGender = itemGenderParts[0]; 
				String itemOnline = itemGenderParts[1]; 
				if(newBitmap != null){
					userButton.setImageBitmap(newBitmap);
					userButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				} else{
					if(itemGender.matches("m")){     		
						userButton.setImageResource(R.drawable.user_male);
					} else if(itemGender.matches("f")){
						userButton.setImageResource(R.drawable.user_female);
					}
					userButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}
				ratingUser.setVisibility(RatingBar.VISIBLE);
				ratingUser.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {return true;}
				});
				ratingUser.setFocusable(false);
				userButton.setVisibility(TextView.VISIBLE);
				tvNameSurnameAge.setText(itemName + " " + itemSurname);
				tvId.setText("id: " + itemId);
				tvIsBusy.setText(itemIsBusy);
				ratingUser.setRating(itemRating);
				tvOEmail.setText(itemEmail);
				tvMessage.setText(itemText);
				tvCond.setText(itemCond);
				selectedId = itemId;
				selectedName = itemName;
				// The status text carries the two leading spaces added in getAccepteds, so it is
				// trimmed before matching "not active"; "busy" is matched untrimmed.
				if(itemIsBusy.trim().matches("not active")){
					Toast.makeText(getApplicationContext(), R.string.just_not_active, Toast.LENGTH_LONG).show();
				}else if(itemIsBusy.matches("busy")){
					Toast.makeText(getApplicationContext(), R.string.busy_error, Toast.LENGTH_LONG).show();
				}
			} 
		});
	}



	/**
	 * Paints each row background from its meeting condition so rows stand out by state.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder {
	    public boolean setViewValue(View view, Object data,
	        String textRepresentation) {
	      // Only the row container is handled here: 0, 1 and 2 choose light, dark and normal
	      // shades, and any other value keeps the current background.
	      if (view.getId() == R.id.llreqitema) {
	        int cond = Integer.parseInt(data.toString());
	        if (cond == 0) {
	          ((LinearLayout) view).setBackgroundColor(getResources().getColor(
	              R.color.s_color_light));
	        } else if (cond == 1) {
	          ((LinearLayout) view).setBackgroundColor(getResources().getColor(
	              R.color.s_color_dark));
	        } else if (cond == 2) {
	          ((LinearLayout) view).setBackgroundColor(getResources().getColor(
	              R.color.s_color));
	        }
	        // Returning true stops SimpleAdapter from binding the number itself; false lets it
	        // bind every other view in its usual way.
	        return true;
	      } else{
	    	  return false;
	      }
	    }
	  }

	/**
	 * Dispatches on the clicked view id; each network action first checks connectivity and shows
	 * the progress bar before starting its task.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibUser:
			// Opens the other user's profile for whatever email the header currently shows, so it
			// follows the last tapped row.
			String oEmail = tvOEmail.getText().toString();
			intentOProfile.putExtra("oemail", oEmail);
			startActivity(intentOProfile);
			break;
			// Confirms the offer immediately, without a dialog, as soon as the device is online.
			case R.id.bConfirmOffer:
				if (isConnected()) {
					pb.setVisibility(ProgressBar.VISIBLE);
					new confirmOffer().execute();
					break;
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
					break;
				}
		// Rejection is asked for a second time in a dialog before rejectOffer runs, and the check
		// for a network happens before the dialog opens.
		case R.id.bRejectOffer:
			if (isConnected()) {
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.rej_title)
				.setMessage(R.string.rej_message)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} 
				})
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pb.setVisibility(ProgressBar.VISIBLE);
						new rejectOffer().execute();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert).show();
				break;
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				break;
			}
			// Both branches start the same deleteAccepteds task; isaccepter1 only changes the
			// question shown, cancelling the event versus declining to meet.
			case R.id.bdelete:
				if (isaccepter1 == 1) {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.del)
					.setMessage(R.string.delete_event)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} 
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pb.setVisibility(ProgressBar.VISIBLE);
							new deleteAccepteds().execute();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
					break;
				} else {
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(R.string.del)
					.setMessage(R.string.not_want_meet_q)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						} 
					})
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pb.setVisibility(ProgressBar.VISIBLE);
							new deleteAccepteds().execute();
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert).show();
					break;
				}
		}
	}

	public void onClickMoreText(View v){
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb
		.setTitle(R.string.info)
		.setMessage(R.string.waitsForMorePeople)
		.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			} 
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}




	/**
	 * True only when an active network exists and reports itself connected; a missing network
	 * counts as offline.
	 */
	private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// get the menu inflater to access menu resources
		MenuInflater inflater = getMenuInflater();
		// inflate a menu resource into the menu
		inflater.inflate(R.menu.map_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Handles the chat icon, then hands every item to the drawer toggle so the home button still
	 * opens the drawer.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		intentReg = new Intent(this, register.class);


		switch (item.getItemId()) {
		case R.id.start_chat_icon:
			// Reference comparison against the "." literals: it only passes once addToList2 or a
			// row click has stored new strings for both.
			if(selectedName != "." && selectedId != "."){
				Intent intentXmpp = new Intent(this, xmpp.class);
				intentXmpp.putExtra("oid", selectedId);
				intentXmpp.putExtra("oName", selectedName);
				startActivity(intentXmpp); 
			} else {
				Toast.makeText(this, R.string.no_accepteds, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		// A true return from the toggle means the home button was handled there and the default
		// handling is skipped.
		return mDrawerToggle.onOptionsItemSelected(item) ? true
				: super.onOptionsItemSelected(item);
	}

	///////////Nav Drawer \\\\\\\\\\\\\\\\\\\
	private class DrawerItemClickListener implements
	ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			selectItem(position);
		}

	}
	/**
	 * Positions follow the order of mDrawerTitles; after any choice the row is marked checked and
	 * the drawer closes.
	 */
	private void selectItem(int position) {
		switch (position) {
		case 0:
			Intent intent = new Intent(this, dashBoard.class);
			startActivity(intent); 
			break;

		case 1:
			startActivity(intentMyProfile); 
			break;
		case 2:
			Intent intentWatch = new Intent(this, watchList.class);
			startActivity(intentWatch); 
			break;
		case 3:
			Intent  intentRating = new Intent(this, allowedRate.class);
			startActivity(intentRating); 
			break;
		case 4:
			Intent  intentMessage = new Intent(this, messages.class);
			startActivity(intentMessage); 
			break;
		case 5:
			// Navigation needs the server to report "on way", a meeting point in range and a
			// device fix; otherwise the message is queued twice to stay on screen longer.
			if(myOnWay == 1 && mlat <  90 && mlat > -90 && mlong > -190 && mlong < 190){
				if(mylatitude != 200 && mylongitude != 200){
					showMyDialog(3);
				} else{
					Toast.makeText(getApplicationContext(), R.string.no_location, Toast.LENGTH_LONG).show();
				}
				break;
			} else	{
				for (int i = 0; i < 2; i++) {
					Toast.makeText(getApplicationContext(), R.string.nav_error_on_way, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 6:
				Intent intentreqs = new Intent(this, requestslist.class);
				startActivity(intentreqs); 
				break;
			case 7:
				Intent intentSet= new Intent(this, settings.class);
				startActivity(intentSet);
				break;
			case 8:
				Intent intentHelp= new Intent(this, help.class);
				startActivity(intentHelp); 
				break;
			case 9:
				Intent introIntent = new Intent(this, introduction.class);
				startActivity(introIntent); 
				break;
			default:
				break;
		}
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	public void setTitle(CharSequence title) {
		getActionBar().setTitle(title);
	}

	//      \\\\Time Sending
	private void save_time(String myTime) {
		String[] timeString = myTime.split(":");
		int hour = -1;
		int minute = -1;
		// Unparsable parts leave -1, and a missing minute throws ArrayIndexOutOfBoundsException,
		// which neither catch handles; -1 values return below.
		try {
			hour = Integer.parseInt(timeString[0]);
			minute = Integer.parseInt(timeString[1]);
		} catch (NumberFormatException e) {}
		  catch (NullPointerException e){}
		if(hour > 23 || hour < 0){
			return;
		}
		if(minute > 59 || minute < 0){
			return;
		}
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Today's date with the requested hour and minute and zero seconds; milliseconds are left
		// as they were.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);


		Calendar rightNow = Calendar.getInstance();
		// Zone plus daylight offset turn the UTC clock into local time before taking the remainder
		// of one day.
		long offset = rightNow.get(Calendar.ZONE_OFFSET) + 
				rightNow.get(Calendar.DST_OFFSET);
		// Milliseconds since local midnight
		long sinceMidnight = (rightNow.getTimeInMillis() + offset) %
				(24 * 60 * 60 * 1000);
		// For "18:30" the target is 66,600,000 ms after midnight; if local time is already past
		// it, the alarm moves to the same time tomorrow.
		if (hour*60*60*1000 + minute*60*1000 < sinceMidnight){
			calendar.add(Calendar.DATE, 1);
		}

		long when = calendar.getTimeInMillis();

		Intent intent = new Intent(this, timeService.class);
		// Request code 0 and this intent must match what removeAlarm builds, or the cancel there
		// would not find this alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
				0);

		// RTC does not wake the device; the service starts the next time the device is awake after
		// the time passes.
		alarmManager.set(AlarmManager.RTC, when, pendingIntent);
		// Stores the chosen time text and its epoch milliseconds; minusSavedNotiCount later sets
		// the milliseconds back to 0.
		SharedPreferences.Editor ed = getSharedPreferences("userdetails", MODE_PRIVATE).edit();
		ed.putString("alarm_string_time", myTime);
		ed.putLong("alarm_real_time", when);
		ed.commit();
	}

	/**
	 * Stores the new fix, and from the second callback on posts it, refreshes the distance and
	 * rechecks the meeting state.
	 */
	@Override	
	public void onLocationChanged(Location loc) {
		double latitudeU = loc.getLatitude();
		double longitudeU = loc.getLongitude();
		mylongitude = longitudeU;
		mylatitude = latitudeU;
		location = loc;



		// The first callback after creation only records the position; the distance and state
		// checks already run from getAccepteds.
		if(getDistanceCount > 0){

			if (loc != null) {
				if (isConnected()) {
					new postLatLong().execute(latitudeU, longitudeU);
					new getDistance().execute(latitudeU,longitudeU);
					new checkOnWayInAction().execute();
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
					// Without a network the distance labels fall back to placeholder text until
					// the next update succeeds.
					TvMyDistance.setText("Map");
					TvMyDistanceMini.setText("   wait...");
				}	
			} else{
				TvMyDistance.setText("Map");
				TvMyDistanceMini.setText("   wait...");
			}
		}
		// Counts callbacks only to tell the first apart; it is never reset, so later resumes
		// process every update.
		getDistanceCount++;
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


	protected void onPause() {
		super.onPause();
		// Stops updates while paused so no distance requests run in the background.
		lm.removeUpdates(this);
	}
	protected void onResume() {
		super.onResume();
		// Asks for updates at most every 65 seconds and after about 59 metres of movement, using
		// the provider chosen in onCreate.
		lm.requestLocationUpdates(provider, 65000, 59, this);
	}


	/**
	 * Id 1 asks to start the meeting through doInAction, id 2 asks to finish it through
	 * doOnFinish, id 3 offers turn-by-turn directions; other ids show nothing.
	 */
	protected void showMyDialog(int theId){
		if(theId == 1){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.title_q_in_action)
			.setMessage(R.string.q_in_action)
			.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} 
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pb.setVisibility(ProgressBar.VISIBLE);
					new doInAction().execute();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_map).show();
		} else if(theId == 2){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.title_q_in_action)
			.setMessage(R.string.q_on_finish)
			.setNegativeButton(R.string.not_yet, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} 
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					pb.setVisibility(ProgressBar.VISIBLE);
					new doOnFinish().execute();
				}
			})
			.setIcon(android.R.drawable.ic_dialog_info).show();
		} else if(theId == 3){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.title_navigation)
			.setMessage(R.string.message_navigation)
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				} 
			})
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Builds directions from the device position to the meeting point and reminds
					// the user to come back before leaving the app.
					Intent intentNavigation = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?saddr=" + mylatitude + "," + mylongitude + "&daddr=" + mlat + "," + mlong ));
					Toast.makeText(getApplicationContext(), R.string.not_forget_back, Toast.LENGTH_LONG).show();
					startActivity(intentNavigation);
				}
			})
			.setIcon(android.R.drawable.ic_dialog_info).show();
		}

	}

	/**
	 * Positive button of dialogs 11 and 13 leaves the screen; the negative button just closes the
	 * dialog.
	 */
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {	
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				// positive button pressed
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Built through the managed showDialog mechanism: 11 has no accepted meeting, 12 is offline
	 * with retry, 13 and other ids are a general error.
	 */
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		if(id == 13){
			adb.setTitle(R.string.just_error);
		}else{
			adb.setTitle(R.string.no_watches_title);
		}
		if(id == 11){
			adb.setMessage(R.string.no_accepteds);
		}else if(id == 12){
			adb.setMessage(R.string.no_internet);
			adb.setPositiveButton(R.string.retry, myClickListener2);
			adb.setNegativeButton(R.string.skip, myClickListener2);
		}else{
			adb.setMessage(R.string.just_error2);
		}
		// Every dialog except 12 gets the info icon plus go-back and stay buttons; 12 already has
		// retry and skip.
		if(id != 12){
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.no_watches_back, myClickListener);
			adb.setNegativeButton(R.string.stay, myClickListener);
		}
		return adb.create();
	}

	/**
	 * Retry relaunches this activity with the intent it was started with, which repeats the whole
	 * load; skip only closes the dialog.
	 */
	DialogInterface.OnClickListener myClickListener2 = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {

			case Dialog.BUTTON_POSITIVE:
				Intent intent = getIntent();
				finish();
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Both branches show the start prompt; the else branch also hides the button, since the state
	 * is not on way with the meeting still unstarted.
	 */
	public void onInActionButton(View v){
		if(isConnected()){
			if(myOnWay == 1 && myInAction == 0){
				showMyDialog(1);
			} else {
				showMyDialog(1);
				bInAction.setVisibility(Button.GONE);
			}
		} else{
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
	}



	/**
	 * Puts the bitmap in the memory cache, then writes it under imageDir as "<id>.jpg" and returns
	 * the folder path whether or not the write worked.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage, int theId){
		if(bitmapImage != null){
			CacheFile.addBitmapToMemoryCache(theId+"", bitmapImage);
		}
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		// path to the app's private imageDir
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		File mypath=new File(directory,theId+".jpg");
		FileOutputStream fos = null;
		try {           
			fos = new FileOutputStream(mypath);
			// The data is PNG-encoded even though the file name ends in ".jpg"; the readers only
			// decode the file, so the name does not matter to them.
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directory.getAbsolutePath();
	}

	/**
	 * Looks in the memory cache first, then in imageDir; a decoded file is cached for the next
	 * call, while a missing file returns null.
	 */
	private Bitmap loadImageFromStorage(String idString)
	{

		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		Bitmap lruImage = CacheFile.getBitmapFromMemCache(idString);
		if(lruImage == null){
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			try {
				File f = new File(directory, idString+".jpg");
				FileInputStream fIn = new FileInputStream(f);
				Bitmap b = BitmapFactory.decodeStream(fIn);
				fIn.close();
				if(b!= null){
					CacheFile.addBitmapToMemoryCache(idString, b);
				}
				// Decoding that fails returns null without caching anything.
				return b;
			}
			catch (IOException e) {    
				return null;
			}
		}
		return lruImage;
	}

	/**
	 * Tests for a photo by fully decoding the file, so a file that does not decode counts as
	 * missing and is fetched again.
	 */
	private Boolean checkImageExist(int idCheck){
		Boolean b;
		ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
		try {
			File exdirectory = wrapper.getDir("imageDir", Context.MODE_PRIVATE);
			File exfile = new File(exdirectory, idCheck + ".jpg");
			FileInputStream exIn = new FileInputStream(exfile);
			Bitmap exImage = BitmapFactory.decodeStream(exIn);
			exIn.close();
			if(exImage != null){
				b = true;
			}else{
				b = false;
			}
		} catch (IOException e) {
			b = false;
		}
		return b;
	}

	/**
	 * Passing true clears the stored notification count; false takes one off, where a missing key
	 * counts as 1 and a result below zero is clamped to 0, so 3 becomes 2 and 0 stays 0.
	 */
	private void minusSavedNotiCount(Boolean boolAll){
		SharedPreferences prefs = getSharedPreferences("userdetails", MODE_PRIVATE);
		int mySavedNotiCount = prefs.getInt("noti_count", 1) - 1;
		SharedPreferences.Editor ed = prefs.edit();
		if(boolAll){
			ed.putInt("noti_count", 0);
		}else{
			if(mySavedNotiCount < 0){
				mySavedNotiCount = 0;
			}
			ed.putInt("noti_count", mySavedNotiCount);
		}
		// Clears the stored alarm time in both cases, matching the cancelled or finished meeting.
		ed.putLong("alarm_real_time", 0);
		ed.commit();
	}

	/**
	 * Static so it can be called with any context; it removes all of this app's notifications at
	 * once.
	 */
	public static void cancelNotification(Context ctx) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancelAll();
	}
	//Inner classes\\
	class MySimpleAdapter extends SimpleAdapter{

		/**
		 * Adds nothing to SimpleAdapter; rows come from data2 and are painted by MyViewBinder.
		 */
		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
	}
	//Inner classes\\


	//    Async staff from here \\
	//postLatLong class
	private class postLatLong extends AsyncTask<Double, String, Boolean> {
		/**
		 * Posts the credentials and, when known, the coordinates; the reply's "truefalse" becomes
		 * the result, which this task does not pass to any callback.
		 */
		protected Boolean doInBackground(Double... theLatLongs) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			// 200 marks an unknown coordinate, so only the credentials are sent when either value
			// still holds it.
			if (theLatLongs[0] != 200 && theLatLongs[1] != 200) {
				nameValuePairs.add(new BasicNameValuePair("longitude", "" + theLatLongs[1]));
				nameValuePairs.add(new BasicNameValuePair("latitude", "" + theLatLongs[0]));
			}
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "postcoarselocation.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				// Reads the whole body line by line; a network failure leaves result null and the
				// task returns false.
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				// Closing is attempted even after a failure, and close errors are ignored.
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}

			// Missing or non-boolean "truefalse" leaves the result false.
			Boolean trueFalse = false;
			if(result != null)
				try {
					JSONObject jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return trueFalse;
		}
	}

	private class getAccepteds extends AsyncTask<String, String, Boolean> {
		/**
		 * Loads the accepted meeting and turns the reply into data2 rows; it stores the failure
		 * reason in error2 for onPostExecute, with 7 as no meeting, 91 as no reply and 3 for other
		 * errors.
		 */
		protected Boolean doInBackground(String... strings) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));

			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "getaccepteds.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}



			// Three reply shapes are handled: numbered row objects with row "1" error 100, one
			// flat object with error 0, or an error code.
			Boolean trueFalse = false;
			try{
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					// The multi-row shape needs at least two keys, and row "1" must carry an
					// "error" field.
					if(jsonObject.length() > 1 && jsonObject.getJSONObject("1").getInt("error") == 100){ 

						trueFalse = true;

						// Every array is sized to the number of keys, so each key "0" to "n-1"
						// must hold a full row object.
						names2 = new String[jsonObject.length()];
						surnames2 = new String[jsonObject.length()];
						emails2 = new String[jsonObject.length()];
						ages2   = new int[jsonObject.length()];
						ratings2   = new double[jsonObject.length()];
						ids2  = new int[jsonObject.length()];
						genders2  = new String[jsonObject.length()];
						genderonlines2  = new String[jsonObject.length()];
						isbusy2s2 = new int[jsonObject.length()];
						meetlats2 = new double[jsonObject.length()];
						meetlongs2 = new double[jsonObject.length()];
						texts2 = new String[jsonObject.length()];
						searches2 = new String[jsonObject.length()];
						int l = jsonObject.length();
						isbusy2texts2 = new String[jsonObject.length()];
						cond2texts2 = new String[jsonObject.length()];
						isaccepter1s = new int[jsonObject.length()];
						isactive2s = new int[jsonObject.length()];
						error2s = new int[jsonObject.length()];
						isonlines2 = new int[jsonObject.length()];
						ratingCounts2 = new int[jsonObject.length()];
						// l counts down while i1 counts up, so rows are stored in reverse key
						// order: with three keys, index 0 takes key "2" and index 2 takes key "0".
						for (int i1 = 0; i1 < jsonObject.length(); i1++) {
							l--;
							String key = (l) + "";
							// want, the meeting point, isaccepter1 and case2 always come from row
							// "0", so every pass writes the same values.
							want = jsonObject.getJSONObject("0").getString("search");
							names2[i1] = jsonObject.getJSONObject(key).getString("name");
							emails2[i1] = jsonObject.getJSONObject(key).getString("email");
							ages2[i1]= jsonObject.getJSONObject(key).getInt("age");
							ratings2[i1] = jsonObject.getJSONObject(key).getDouble("rating");
							ratingCounts2[i1] = jsonObject.getJSONObject(key).getInt("ratings_count");
							surnames2[i1] = jsonObject.getJSONObject(key).getString("surname");
							ids2[i1] = jsonObject.getJSONObject(key).getInt("id");
							genders2[i1] = jsonObject.getJSONObject(key).getString("gender");
							meetlats2[i1] = jsonObject.getJSONObject(key).getDouble("mlat");
							meetlongs2[i1]= jsonObject.getJSONObject(key).getDouble("mlong");
							mlat = jsonObject.getJSONObject("0").getDouble("mlat");
							mlong = jsonObject.getJSONObject("0").getDouble("mlong");
							isbusy2s2[i1] = jsonObject.getJSONObject(key).getInt("cond2");
							isaccepter1s[i1] = jsonObject.getJSONObject(key).getInt("isaccepter");
							isaccepter1 = jsonObject.getJSONObject("0").getInt("isaccepter");
							isactive2s[i1] = jsonObject.getJSONObject(key).getInt("isactive2");
							error2s[i1] = jsonObject.getJSONObject(key).getInt("error2");
							isonlines2[i1] = jsonObject.getJSONObject(key).getInt("onlineaway");
							// Status text checks "not active" first; otherwise online code 2 is
							// online, 1 away and 0 offline, with an empty label for anything else.
							if(isactive2s[i1] == 0){
								isbusy2texts2[i1] = "not active";
							}else if(isonlines2[i1] == 2){
								isbusy2texts2[i1] = "online";
							}else if(isonlines2[i1] == 1){
								isbusy2texts2[i1] = "away";
							} else if(isonlines2[i1] == 0){
								isbusy2texts2[i1] = "offline";
							} else{
								isbusy2texts2[i1] = "";
							}
							// Condition 1 is labelled on way, 2 in action and anything else
							// pending; a row in action also sets isbusy22 to 2 for the finish
							// message.
							if(isbusy2s2[i1] == 1){
								cond2texts2[i1] = "on way";
							} else if(isbusy2s2[i1] == 2){
								cond2texts2[i1] = "in action";
								isbusy22 = isbusy2s2[i1];
							} else{
								cond2texts2[i1] = "pending";
							}
							// Stored as "gender-onlinecode", for example "f-1", which addToList2
							// splits on the dash.
							case2  = jsonObject.getJSONObject("0").getInt("case1");
							genderonlines2[i1] = jsonObject.getJSONObject(key).getString("gender") + "-" +
									jsonObject.getJSONObject(key).getInt("onlineaway");
							if(!jsonObject.getJSONObject(key).getString("texts1").isEmpty()){
								texts2[i1] = jsonObject.getJSONObject(key).getString("texts1");
							} else {
								texts2[i1] = jsonObject.getJSONObject(key).getString("texts1");
							}
							searches2[i1] = jsonObject.getJSONObject(key).getString("search");
						}

						// Each row maps the keys that addToList2 binds through from2, plus extra
						// state such as "meets2" stored as "lat:long".
						data2 = new ArrayList<Map<String, Object>> (names2.length);
						Map<String, Object> m;
						for (int i = 0; i < names2.length; i++) {
							m = new HashMap<String, Object>();
							m.put("names2", names2[i]);
							m.put("surnames2", surnames2[i]);
							m.put("ratings2", ratings2[i]);
							m.put("ages2", ages2[i]);
							m.put("emails2" , emails2[i]);
							m.put("ids2", ids2[i]);
							m.put("gender2", genders2[i]);
							m.put("gender-online2", genderonlines2[i]);
							m.put("meets2", meetlats2[i] + ":" + meetlongs2[i]);
							m.put("isbusy22", isbusy2s2[i]);
							m.put("isbusy2text2", "  " + isbusy2texts2[i]);
							m.put("text2", texts2[i]);
							m.put("search2", searches2[i]);
							m.put("isaccepter", isaccepter1s[i]);
							m.put("isactive2", isactive2s[i]);
							m.put("error2", error2s[i]);
							m.put("ismore2", "");
							m.put("cond2texts2", cond2texts2[i]);
							data2.add(m);
						}
						// ids3 points at the same array as ids2, so DownloadTask fetches photos
						// for exactly these rows.
						trueFalse = true;
						ids3 = ids2;

					} else if(jsonObject.getJSONObject("1").getInt("error") == 0){

						// The flat shape describes one partner in top-level fields; names2 is
						// reset to length 1, which later decides single versus multi-row handling.
						names2 = new String[1];
						names2[0] = jsonObject.getString("name");
						names22 = jsonObject.getString("name");
						emails22 = jsonObject.getString("email");
						ages22   = jsonObject.getInt("age");
						id2 = jsonObject.getInt("id");
						gender2 = jsonObject.getString("gender");
						ratings22 = jsonObject.getDouble("rating");
						meetlat22 = jsonObject.getDouble("mlat");
						meetlong2 = jsonObject.getDouble("mlong");
						mlat = jsonObject.getDouble("mlat");
						mlong = jsonObject.getDouble("mlong");
						case2  = jsonObject.getInt("case1");
						case11  = jsonObject.getInt("case11");
						isbusy22 = jsonObject.getInt("cond2");
						surnames22 = jsonObject.getString("surname");
						genderonline2 = jsonObject.getString("gender") + "-"
								+ jsonObject.getInt("onlineaway");
						error22 = jsonObject.getInt("error2");
						isaccepter1 = jsonObject.getInt("isaccepter");
						isactive2 = jsonObject.getInt("isactive2");
						// ismore2 set to 1 shows the "waits for more people" notice on the first
						// row.
						ismore2 = jsonObject.getInt("ismore");
						want = jsonObject.getString("search");
						isonline2 = jsonObject.getInt("onlineaway");
						if(!jsonObject.getString("texts1").isEmpty()){
							text2 = jsonObject.getString("texts1");
						} else {
							text2 = jsonObject.getString("texts1");
						}
						if(isactive2 == 0){
							isbusy2text2 = "not active";
						}else if(isonline2 == 2){
							isbusy2text2 = "online";
						}else if(isonline2 == 1){
							isbusy2text2 = "away";
						} else if(isonline2 == 0){
							isbusy2text2 = "offline";
						}
						// Unlike the multi-row case, condition 0 gives an empty label when this
						// user is not the accepter, and pending otherwise.
						if(isbusy22 == 1){
							cond2text2 = "on way";
						}else if(isbusy22 == 2){
							cond2text2 = "in action";
						}else if(isaccepter1 == 0){
							cond2text2 = "";
						}  else{
							cond2text2 = "pending";
						}
						count2 = jsonObject.getInt("count");
						// A non-accepter whose meeting counts more than one person gets the others
						// from object "3", keyed "0" upward; a missing "3" throws and ends
						// parsing.
						if(isaccepter1 == 0 && count2 > 1){
							JSONObject jsonObject3 = jsonObject.getJSONObject("3");
							if(count2 >= 2 && jsonObject3 != null){
								trueFalse = true;
								// Arrays are one longer than object "3": index 0 is the main
								// partner from the top-level fields and keys "0", "1" fill indexes
								// 1, 2; ids only holds the others.
								names3 = new String[jsonObject3.length() + 1];
								surnames3 = new String[jsonObject3.length() + 1];
								emails3 = new String[jsonObject3.length() + 1];
								ages3   = new int[jsonObject3.length() + 1];
								ratings3   = new double[jsonObject3.length() + 1];
								ids3 = new int[jsonObject3.length() + 1];
								ids = new int[jsonObject3.length()];
								genders3 = new String[jsonObject3.length() + 1];
								genderonlines3 = new String[jsonObject3.length() + 1];
								isbusy3s = new int[jsonObject3.length() + 1];
								meetlats2 = new double[jsonObject3.length() + 1];
								cond2texts3 = new String[jsonObject3.length() + 1];
								isactive3s = new int[jsonObject3.length() + 1];
								error3s = new int[jsonObject3.length() + 1];
								isonlines3 = new int[jsonObject3.length() + 1];
								isbusy2texts3 = new String[jsonObject3.length() + 1];
								// i3 starts at 1 to leave index 0 for the main partner, and key3
								// is one less than i3.
								for (int i3 = 1; i3 < (jsonObject3.length() + 1); i3++) {
									String key3 = (i3 - 1) + "";
									names3[i3] = jsonObject3.getJSONObject(key3).getString("name3");
									emails3[i3] = jsonObject3.getJSONObject(key3).getString("email3");
									ages3[i3]= jsonObject3.getJSONObject(key3).getInt("age3");
									ratings3[i3] = jsonObject3.getJSONObject(key3).getDouble("rating3");
									surnames3[i3] = jsonObject3.getJSONObject(key3).getString("surname3");
									ids3[i3] = jsonObject3.getJSONObject(key3).getInt("id3");
									ids[i3 - 1] = jsonObject3.getJSONObject(key3).getInt("id3");
									genders3[i3] = jsonObject3.getJSONObject(key3).getString("gender3");
									isbusy3s[i3] = jsonObject3.getJSONObject(key3).getInt("cond3");
									isactive3s[i3] = jsonObject3.getJSONObject(key3).getInt("isactive3");
									error3s[i3] = jsonObject3.getJSONObject(key3).getInt("error3");
									isonlines3[i3] = jsonObject3.getJSONObject(key3).getInt("onlineaway3");
									if(isbusy3s[i3] == 1){
										cond2texts3[i3] = "on way";
									} else if(isbusy3s[i3] == 2){
										cond2texts3[i3] = "in action";
									} else{
										cond2texts3[i3] = "pending";
									}
									if(isactive3s[i3] == 0){
										isbusy2texts3[i3] = "not active";
									}else if(isonlines3[i3] == 2){
										isbusy2texts3[i3] = "online";
									}else if(isonlines3[i3] == 1){
										isbusy2texts3[i3] = "away";
									} else if(isonlines3[i3] == 0){
										isbusy2texts3[i3] = "offline";
									}
									genderonlines3[i3] = jsonObject3.getJSONObject(key3).getString("gender3") + "-" +
											jsonObject3.getJSONObject(key3).getInt("onlineaway3") ;
								}
								// Fills index 0 from the top-level fields parsed above, with the
								// same condition and status rules as the other rows.
								names3[0] = names22;
								emails3[0] = emails22;
								ages3[0] = ages22;
								ratings3[0] = ratings22;
								surnames3[0] = surnames22;
								ids3[0] = id2;
								genders3[0] = gender2;
								isbusy3s[0] = isbusy22;
								isactive3s[0] = isactive2;
								error3s[0] = error22;
								isonlines3[0] = isonline2;
								if(isbusy3s[0] == 1){
									cond2texts3[0] = "on way";
								} else if(isbusy3s[0] == 2){
									cond2texts3[0] = "in action";
								} else{
									cond2texts3[0] = "pending";
								}
								if(isactive3s[0] == 0){
									isbusy2texts3[0] = "not active";
								}else if(isonlines3[0] == 2){
									isbusy2texts3[0] = "online";
								}else if(isonlines3[0] == 1){
									isbusy2texts3[0] = "away";
								} else if(isonlines3[0] == 0){
									isbusy2texts3[0] = "offline";
								}
								genderonlines3[0] = genderonline2;
								data2 = new ArrayList<Map<String, Object>> (names3.length);
								Map<String, Object> m;
								// The notice text set here goes into every row of this group.
								if(ismore2 == 1){
									ismore2text = "Waits for more people";
								}
								for (int i = 0; i < names3.length; i++) {
									// Rows whose email is the literal "myemail" or the logged-in
									// user's own email are left out, so the user never appears in
									// their own list.
									if(!emails3[i].matches("myemail") && !emails3[i].equals(su)){
										m = new HashMap<String, Object>();
										m.put("names2", names3[i]);
										m.put("surnames2", surnames3[i]);
										m.put("ratings2", ratings3[i]);
										m.put("ages2", ages3[i]);
										m.put("emails2" , emails3[i]);
										m.put("gender-online2", genderonlines3[i]);
										m.put("ids2", ids3[i]);
										m.put("cond2texts2", cond2texts3[i]);
										m.put("error2", error3s[i]);
										m.put("gender2", genders3[i]);
										m.put("text2", "");
										m.put("search2", "");
										m.put("isbusy2text2", "  " + isbusy2texts3[i]);
										m.put("isbusy22", isbusy3s[i]);
										m.put("ismore2", ismore2text);
										m.put("meets2", meetlat22 + ":" + meetlong2);
										m.put("isaccepter", isaccepter1);
										m.put("isactive2", isactive3s[i]);
										data2.add(m);
									}
								}
								return trueFalse;
							}else{
								trueFalse = false;
								error2 = 89;
							}
						}else{
							// A single partner, or an accepter, gets exactly one row built from
							// the top-level fields.
							trueFalse = true;
							search2 = jsonObject.getString("search");
							if (ismore2 == 1) {
								ismore2text = "Waits for more people";
							}
							data2 = new ArrayList<Map<String, Object>>(1);
							Map<String, Object> m;
							m = new HashMap<String, Object>();
							m.put("names2", names22);
							m.put("surnames2", surnames22);
							m.put("ratings2", ratings22);
							m.put("ages2", ages22);
							m.put("emails2", emails22);
							m.put("gender-online2", genderonline2);
							m.put("ids2", id2);
							m.put("meets2", meetlat22 + ":" + meetlong2);
							m.put("isbusy22", isbusy22);
							m.put("isbusy2text2", "  " + isbusy2text2);
							m.put("text2", text2);
							m.put("search2", search2);
							m.put("cond2texts2", cond2text2);
							m.put("isaccepter", isaccepter1);
							m.put("isactive2", isactive2);
							m.put("ismore2", ismore2text);
							m.put("error2", error2);
							m.put("gender2", gender2);
							data2.add(m);
							// DownloadTask then fetches only this partner's photo.
							ids3 = new int[] {id2};
						}
					} else if(jsonObject.getJSONObject("1").getInt("error") == 7){
						// Error 7 leads onPostExecute to remove the alarm and show the "no
						// meeting" panel.
						error2 = 7;
						trueFalse = false;
					} else{
						trueFalse = false;
						error2 = 3;
					}
				} else{
					// No reply at all is reported as 91, which shows the retry dialog.
					error2 = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}


		/**
		 * Hides the progress bar, then either shows the meeting and starts the follow-up tasks or
		 * shows the panel or dialog that fits error2.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			pb.setVisibility(ProgressBar.GONE);
			if(tvIsMore.getVisibility() == LinearLayout.VISIBLE){
				tvIsMore.setVisibility(LinearLayout.GONE);
			}

			if (result) {
				// Photos start downloading before the list is bound; rows shown first use cached
				// or default pictures.
				new DownloadTask().execute();
				addToList2(data2);
				if (!want.matches("other")) {
		            tvWant.setText(want);
		          }
			// Any row with condition 2, or isbusy22 equal to 2, marks the meeting as in action; a
			// null array is ignored through the catch.
			boolean	anyInAction = false;
			try {
				for(int i = 0; i < isbusy2s2.length; i++){
					if(isbusy2s2[i] == 2){
						anyInAction = true;
					}
				}
			} catch (Exception e) {}


			if(isbusy22 == 2){
				anyInAction = true;
			}

			// For an accepter whose meeting has not started, the counter jumps by 4, so
			// checkOnWayInAction skips its count-0 prompt and first asks at count 8.
			if(isaccepter1 == 1 && !anyInAction){
				myArCount = myArCount + 4;
			}

			// Accept and reject buttons appear only for a single partner, when this user is not
			// the accepter and case11 is 0.
			if ((names2.length == 1 && isaccepter1 == 0) && case11 == 0) {
				llResponse.setVisibility(LinearLayout.VISIBLE);
			}
			// The meeting point must lie in range, so the 200 default adds no marker and requests
			// no distance.
			if(mlat <  90 && mlat > -90 && mlong > -190 && mlong < 190){
				map.addMarker(new MarkerOptions()
				.position(new LatLng(mlat, mlong))
				.title(getResources().getString(R.string.meet_place_big)))
				.setIcon(BitmapDescriptorFactory
						.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
				if(mylatitude != 200 && mylongitude != 200) {
					// Runs on the shared pool beside checkOnWayInAction; executeOnExecutor needs
					// Honeycomb, and a device fix must exist.
					if (isConnected() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && pb.getVisibility() != ProgressBar.VISIBLE) {
						new getDistance().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mylatitude, mylongitude);
					}
				}
			}

			// Started even without a meeting point, so the in-action and finish buttons still
			// follow the server flags.
			new checkOnWayInAction().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


			} else {
				// Error 7 clears the alarm and shows the fixed "go back" panel; 91 offers a retry;
				// every other code shows the general error dialog.
				if (error2 == 7) {
					removeAlarm();
					try {
						rlNoAcc.setVisibility(RelativeLayout.VISIBLE);
					} catch (Exception nullEx) {
					}
				} else if (error2 == 91) {
					try {
						showDialog(12);
					} catch (Exception nullEx) {
					}
				} else {
					try {
						showDialog(13);
					} catch (Exception nullEx) {
					}
				}			
			}
		}   
	}

	// Distance class 
	private class getDistance extends AsyncTask<Double, String, List<Integer>> {
		/**
		 * Asks the directions service for a route from the given position to the meeting point and
		 * returns the first leg's distance in metres with a matching zoom level.
		 */
		protected List<Integer> doInBackground(Double... theLatLongs) {
			// Origin comes from the arguments, but the destination is read from the mlat/mlong
			// fields as they stand when the task runs.
			DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httpPost = new HttpPost(
					getString(R.string.directions_url) + "?origin="
							+ theLatLongs[0] + "," + theLatLongs[1]
									+ "&destination=" + mlat + "," + mlong + "&sensor=false&units=metric");

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpEntity entity = httpClient.execute(httpPost).getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			} finally {
				try{
					if(inputStream != null)inputStream.close();
				}catch(Exception squish){
					
				}
			}

			// -333 with zoom 1 is what comes back when nothing could be read or parsed.
			int distanceMeter = -333;
			int zoomlevel = 1;
			if(result != null){
				try {
					JSONObject jsonObject = new JSONObject(result);
					// Takes the first route's first leg; an empty "routes" array throws
					// JSONException and keeps the -333 default.
					JSONArray array = jsonObject.getJSONArray("routes");
					JSONObject routes = array.getJSONObject(0);
					JSONArray legs = routes.getJSONArray("legs");
					JSONObject steps = legs.getJSONObject(0);
					JSONObject distance = steps.getJSONObject("distance");

					distanceMeter = distance.getInt("value");
					// Buckets double from 80 m, each step one zoom level lower: 500 m falls in 320
					// to 640 m and gives 14, under 80 m gives 17, and 5,242,880 m or more gives 0.
					if(distanceMeter >=0 && distanceMeter < 10*Math.pow(2, 3)){zoomlevel = 17;}
					else if(distanceMeter >= 10*Math.pow(2, 3) && distanceMeter < 10*Math.pow(2, 4)){zoomlevel = 16;}
					else if(distanceMeter >= 10*Math.pow(2, 4) && distanceMeter < 10*Math.pow(2, 5)){zoomlevel = 15;}
					else if(distanceMeter >= 10*Math.pow(2, 5) && distanceMeter < 10*Math.pow(2, 6)){zoomlevel = 14;}
					else if(distanceMeter >= 10*Math.pow(2, 6) && distanceMeter < 10*Math.pow(2, 7)){zoomlevel = 13;}
					else if(distanceMeter >= 10*Math.pow(2, 7) && distanceMeter < 10*Math.pow(2, 8)){zoomlevel = 12;}
					else if(distanceMeter >= 10*Math.pow(2, 8) && distanceMeter < 10*Math.pow(2, 9)){zoomlevel = 11;}
					else if(distanceMeter >= 10*Math.pow(2, 9) && distanceMeter < 10*Math.pow(2, 10)){zoomlevel = 10;}
					else if(distanceMeter >= 10*Math.pow(2, 10) && distanceMeter < 10*Math.pow(2, 11)){zoomlevel = 9;}
					else if(distanceMeter >= 10*Math.pow(2, 11) && distanceMeter < 10*Math.pow(2, 12)){zoomlevel = 8;}
					else if(distanceMeter >= 10*Math.pow(2, 12) && distanceMeter < 10*Math.pow(2, 13)){zoomlevel = 7;}
					else if(distanceMeter >= 10*Math.pow(2, 13) && distanceMeter < 10*Math.pow(2, 14)){zoomlevel = 6;}
					else if(distanceMeter >= 10*Math.pow(2, 14) && distanceMeter < 10*Math.pow(2, 15)){zoomlevel = 5;}
					else if(distanceMeter >= 10*Math.pow(2, 15) && distanceMeter < 10*Math.pow(2, 16)){zoomlevel = 4;}
					else if(distanceMeter >= 10*Math.pow(2, 16) && distanceMeter < 10*Math.pow(2, 17)){zoomlevel = 3;}
					else if(distanceMeter >= 10*Math.pow(2, 17) && distanceMeter < 10*Math.pow(2, 18)){zoomlevel = 2;}
					else if(distanceMeter >= 10*Math.pow(2, 18) && distanceMeter < 10*Math.pow(2, 19)){zoomlevel = 1;}
					else if(distanceMeter >= 10*Math.pow(2, 19)){zoomlevel = 0;}
				} catch (JSONException e) {
					e.printStackTrace();
				}		
			}
			List<Integer> listDistance = new ArrayList<Integer>(2);
			listDistance.add(distanceMeter);
			listDistance.add(zoomlevel);
			
			// Written from the worker thread and read by checkOnWayInAction on the UI thread to
			// decide about arrival prompts.
			lastDistanceMeter = distanceMeter;
			return listDistance;
		}

		/**
		 * Moves the camera to the device at a zoom that fits the distance, then shows the distance
		 * in km and miles, or an arrived note within 80 m.
		 */
		protected void onPostExecute(List<Integer> distanceZoom) {
			int distanceMeter = distanceZoom.get(0);
			int zoomLevel = distanceZoom.get(1);
			
			float currentZoomLevel = map.getCameraPosition().zoom;
			if(location != null){
				// When the user is zoomed in further, the computed level is raised by one and
				// myZoomCount remembers that this happened.
				if (currentZoomLevel > zoomLevel && zoomLevel < 18) {
					zoomLevel = zoomLevel + 1;
					myZoomCount++;
				}
				// Once raised, a still-closer camera keeps its zoom, capped at 17: computed 14
				// with camera at 16 becomes 15, and the camera stays at 16.
				if (myZoomCount > 0 && currentZoomLevel > zoomLevel) {
					if (currentZoomLevel > 17) {currentZoomLevel = 17;}
					map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
							.target(new LatLng(mylatitude, mylongitude))
							.bearing(45).tilt(20).zoom(currentZoomLevel).build()));
				} else{
					map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.builder()
							.target(new LatLng(mylatitude, mylongitude))
							.bearing(45).tilt(20).zoom(zoomLevel).build()));
				}
			}

			// Rounds to one decimal: 1234 m gives 1.2 km and 0.8 miles, since 0.7668 miles times
			// 10 rounds to 8.
			double rawDistanceKm  = (double) distanceMeter / 1000;

			double distancekm = (double) Math.round(rawDistanceKm * 10) / 10;
			double distancemiles = (double) Math.round(rawDistanceKm * 0.621371192 * 10) / 10;

			// Miles never show below 0.1, so short distances do not show 0.0 miles.
			if(distancemiles < 0.1){distancemiles = 0.1;}

			String distanceText = distancekm + " km";
			String distanceTextMini = distancemiles + " miles";
			// Negative results such as -333 match neither branch and leave the previous labels in
			// place.
			if (distanceMeter > 80) {
				TvMyDistance.setText(distanceText);
				TvMyDistanceMini.setText(distanceTextMini);  
				// myNavCount only rises here, by one in both branches, while the user is on way
				// and more than 700 m away.
				if (distanceMeter > 700 && myOnWay == 1) {
					if (myNavCount == 5  || myNavCount == 35) {
						myNavCount++;
					} else {
						myNavCount++;
					}
				}
			} else if (distanceMeter >= 0 && distanceMeter <= 80) {
				TvMyDistance.setText(R.string.arrived);
				TvMyDistanceMini.setText(R.string.meet_place);
			}
		}
	}
	//Distance class



	////doInAction Class 
	private class doInAction extends AsyncTask<String, String, Boolean> {
		/**
		 * Posts the credentials to start the meeting; the server returns "truefalse", and on
		 * refusal a "case" code that selects the message.
		 */
		protected Boolean doInBackground(String... strings) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));

			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "inaction.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}

			Boolean trueFalse = false;
			// 109 is the fallback when no case was read, and it shows the general "try later"
			// message.
			inActionCase = 109;
			try {
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					if(jsonObject.getBoolean("truefalse")){
						trueFalse = true;
					}else if(!jsonObject.getBoolean("truefalse")){
						// Cases 1 to 4 come from the server: already in action, not on way, no
						// accepted partner, and too far away.
						inActionCase = jsonObject.getInt("case");
					}
				} else{
					inActionCase = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}


		/**
		 * Hides the start button either way; on success it records the in-action state and shows
		 * the finish and, when a search phrase exists, the share button.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			pb.setVisibility(ProgressBar.GONE);
			bInAction.setVisibility(Button.GONE);
			if (result) {
				Toast.makeText(getApplicationContext(), (getResources().getString(R.string.in_action)), Toast.LENGTH_LONG).show();
				myInAction = 1;
				myOnWay = 0;
				bFinishMeeting.setVisibility(Button.VISIBLE);
				// Same choice as onShareButton: share only when a search phrase other than "other"
				// exists.
				if (theMyWant != null && !theMyWant.equals("other") && !theMyWant.isEmpty()) {
					bShare.setVisibility(Button.VISIBLE);
				} else if (want != null && !want.isEmpty() && !want.equals("other")) {
					bShare.setVisibility(Button.VISIBLE);
				} else {
					bShare.setVisibility(Button.GONE);
				}
			} else {
				switch (inActionCase) {
				case 1:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.already_in_action)), Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.not_on_way)), Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_accepted_for_in_action)), Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.in_action_distance_error)), Toast.LENGTH_LONG).show();
					break;
				case 91:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_internet)), Toast.LENGTH_SHORT).show();
					// Only the offline case brings the start button back for another try.
					bInAction.setVisibility(Button.VISIBLE);
					break;
				default:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.just_error_later)), Toast.LENGTH_LONG).show();
					break;
				}
			}   
		}
	}
	////End doInAction Class 

	////doOnFinish Class 
	private class doOnFinish extends AsyncTask<String, String, Boolean> {
		/**
		 * Reports the finished meeting; more than one row in names2 sends response 55 with the
		 * first row's email, a single partner sends 33 with emails22.
		 */
		protected Boolean doInBackground(String... strings) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("inaction", "1"));
			// names2 must already be set by getAccepteds; in the group reply it has length 1, so
			// the single-partner form is used.
			if (names2.length > 1) {
				nameValuePairs.add(new BasicNameValuePair("response", 55 + ""));
				nameValuePairs.add(new BasicNameValuePair("oemail", emails2[0] ));
			} else {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails22));
				nameValuePairs.add(new BasicNameValuePair("response", 33 + ""));
			}
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responserequest.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}


			Boolean trueFalse = false;
			// 109 stays when the reply cannot be parsed, and any code other than 91 gives the
			// general error message.
			onFinishCase = 109;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					trueFalse = jsonObject.getBoolean("truefalse");
					onFinishCase = jsonObject.getInt("error");
				}else{
					onFinishCase = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;

		}


		@Override
		protected void onPostExecute(Boolean result) {
			pb.setVisibility(ProgressBar.GONE);
			if (result) {
				// Success clears the local state and the notification count, then opens the
				// dashboard, with a rating hint when the meeting was in action.
				myInAction = 0;
				myOnWay = 0;
				minusSavedNotiCount(true);
				if(isbusy22 == 2){
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.on_finish_rate)), Toast.LENGTH_LONG).show();
					startActivity(intentMain); 
				} else{
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.on_finish)), Toast.LENGTH_LONG).show();
					startActivity(intentMain); 
				}
			} else {
				switch(onFinishCase){
				case 91:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_internet)), Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.just_error_later)), Toast.LENGTH_LONG).show();
					break;
				}
			}
		}   
	}
	//End doOnFinish Class


	// Delete Meeting Class \\\
	private class deleteAccepteds extends AsyncTask<String, String, Boolean> {
		/**
		 * Cancels the meeting using the same endpoint and partner choice as doOnFinish, but
		 * without the "inaction" field.
		 */
		protected Boolean doInBackground(String... strings) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			if (names2.length > 1) {
				nameValuePairs.add(new BasicNameValuePair("response", 55 + ""));
				nameValuePairs.add(new BasicNameValuePair("oemail", emails2[0] ));
			} else {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails22));
				nameValuePairs.add(new BasicNameValuePair("response", 33 + ""));
			}
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responserequest.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}


	
			Boolean trueFalse = false;
			try {
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					// Success needs both "truefalse" true and error 100; codes 7 and 3 are
					// recorded, but onPostExecute only treats 91 separately.
					if(jsonObject.getBoolean("truefalse") && jsonObject.getInt("error") == 100){
						trueFalse = true;
					} else if(jsonObject.getInt("error") == 7){
						deleteError= 7;
						trueFalse = false;
					}else{
						trueFalse = false;
						deleteError= 3;
					}
				} else{
					deleteError= 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			pb.setVisibility(ProgressBar.GONE);
			// Success clears the notification count, stops timeService, opens the requests list
			// and cancels the meeting alarm.
			if (result) {
				Toast.makeText(getApplicationContext(), (getResources().getString(R.string.event_cancelled)), Toast.LENGTH_LONG).show();
				minusSavedNotiCount(true);
				stopService(timeService);
				startActivity(intentBackToReqs);
				removeAlarm();
			} else {
				if(deleteError == 91){
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_internet)), Toast.LENGTH_LONG).show();	
				}else{
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.just_error_later)), Toast.LENGTH_LONG).show();	
				}
			}
		}
	}
	// Delete Meeting Class \\\

	//Accepting an Offer
	private class confirmOffer extends AsyncTask<String, String, Boolean> {
		/**
		 * Accepts the partner's offer with code 11; the partner is the first row's email in a
		 * multi-row reply, otherwise emails22.
		 */
		protected Boolean doInBackground(String... strings) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email" , su));
			nameValuePairs.add(new BasicNameValuePair("responsetooffer", 11 + ""));
			if (names2.length > 1) {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails2[0]));
			} else {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails22));
			}

			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responseoffer.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}


			Boolean trueFalse = false;
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					// Accepted only when "truefalse" is true and error is 805; 2388 is told apart
					// as a blocked account, and anything else becomes 3.
					if (jsonObject.getBoolean("truefalse") && (jsonObject.getInt("error") == 805)) {
						trueFalse = true;
					}else{
						trueFalse = false;
						confError = 3;
						if ((jsonObject.getInt("error")) == 2388) {
							confError = 2388;
						}
					}
				}else{
					confError = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the progress bar is left on, since the activity restarts itself to reload
			// the accepted state.
			if (result) {
				if(isaccepter1 == 0 && text2 != null && !text2.isEmpty() && !text2.matches("NULL") && !text2.matches("null") && text2.startsWith("at ") && text2.length() > 8){
					// A message like "at 18:30 ..." gives "18:30" from characters 3 to 7, which
					// save_time turns into an alarm; only a non-accepter schedules it.
					String meeting_time = text2.substring(3, 8);
					if(!meeting_time.isEmpty() && !meeting_time.matches("") && !meeting_time.matches("null") && meeting_time.length() > 3){
						save_time(meeting_time);
					}
				} 
				Toast.makeText(getApplicationContext(), (getResources().getString(R.string.offer_accepted)), Toast.LENGTH_LONG).show();
				// Finishing and restarting with the same intent runs getAccepteds again, so the
				// screen shows the confirmed meeting.
				final Intent intent = getIntent();
				finish();
				startActivity(intent);
			} else {
				pb.setVisibility(ProgressBar.GONE);
				if(confError == 91){
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_internet)), Toast.LENGTH_LONG).show();
				} else if(confError == 2388){
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.account_blocked)), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.just_error_later)), Toast.LENGTH_LONG).show();	
				}

			}
		}   
	}
	// End of Accepting Offer
	
	
	
	//Reject Offer AsyncTask
	private class rejectOffer extends AsyncTask<String, String, Boolean> {
		/**
		 * Rejects the offer with code 10, using the same partner choice as confirmOffer.
		 */
		protected Boolean doInBackground(String... strings) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email" , su));
			nameValuePairs.add(new BasicNameValuePair("responsetooffer", 10 + ""));
			if (names2.length > 1) {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails2[0]));
			} else {
				nameValuePairs.add(new BasicNameValuePair("oemail", emails22));
			}
			// defaultHttpClient
			DefaultHttpClient httpClient = new DefaultHttpClient(
					new BasicHttpParams());
			HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "responseoffer.php");
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream inputStream = null;
			String result =  null;
			try {
				HttpResponse response = httpClient.execute(httpPost);           
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				// json is UTF-8 by default
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) { 
				e.printStackTrace();
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}



			Boolean trueFalse = false;
			try {
				if(result != null){
					JSONObject jsonObject = new JSONObject(result);
					// Rejected only when "truefalse" is true and error is 200; any other reply
					// counts as a general failure.
					if(jsonObject.getBoolean("truefalse") && jsonObject.getInt("error") == 200){
						trueFalse = true;
					} else{
						trueFalse = false;
						rejError = 3;
					}
				}else{
					rejError = 91;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(getApplicationContext(), (getResources().getString(R.string.offer_rejected)), Toast.LENGTH_LONG).show();
				startActivity(intentBackToReqs);
				// Takes one off the stored notification count instead of clearing it, since other
				// requests may still be waiting.
				minusSavedNotiCount(false);
			} else {
				pb.setVisibility(ProgressBar.GONE);
				if(rejError == 91){
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.no_internet)), Toast.LENGTH_LONG).show();
				}
				else{
					Toast.makeText(getApplicationContext(), (getResources().getString(R.string.just_error_later)), Toast.LENGTH_LONG).show();	
				}
			}
		}   
	}
	//    End of Reject Offer 

	//    START OF Check OnWay And ON InAction 

		private class checkOnWayInAction extends AsyncTask<String, String, Boolean> {
			/**
			 * Reads the user's own profile flags "onway", "inaction" and "fullsearch1" into fields
			 * from the worker thread; onPostExecute then adjusts the buttons and arrival prompts.
			 */
			@Override
			protected Boolean doInBackground(String... strings) {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("email", su));
				nameValuePairs.add(new BasicNameValuePair("password", sp));

				// defaultHttpClient
				DefaultHttpClient httpClient = new DefaultHttpClient(
						new BasicHttpParams());
				HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "profile.php");
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				InputStream inputStream = null;
				String result =  null;
				try {
					HttpResponse response = httpClient.execute(httpPost);           
					HttpEntity entity = response.getEntity();

					inputStream = entity.getContent();
					// json is UTF-8 by default
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
					StringBuilder sb = new StringBuilder();

					String line = null;
					while ((line = reader.readLine()) != null)
					{
						sb.append(line + "\n");
					}
					result = sb.toString();
				} catch (Exception e) { 
					e.printStackTrace();
				}
				finally {
					try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
				}


				Boolean trueFalse = false;
				if(result != null)
					try {
						JSONObject jsonObject = new JSONObject(result);
						// If a field is missing, the fields read before it are already updated and
						// the rest keep their old values, while "truefalse" stays false.
						myOnWay = jsonObject.getInt("onway");
						myInAction = jsonObject.getInt("inaction");
						theMyWant = jsonObject.getString("fullsearch1");
						trueFalse = jsonObject.getBoolean("truefalse");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				return trueFalse;
			}
			@Override
			protected void onPostExecute(Boolean result) {

				// Nothing changes on the screen unless the profile reply reported success.
				if (result) {
					if (myInAction == 1) {
						bInAction.setVisibility(Button.GONE);
						bFinishMeeting.setVisibility(Button.VISIBLE);
						if (theMyWant != null && !theMyWant.equals("other") && !theMyWant.isEmpty()) {
							bShare.setVisibility(Button.VISIBLE);
						} else if (want != null && !want.isEmpty() && !want.equals("other")) {
							bShare.setVisibility(Button.VISIBLE);
						} else {
							bShare.setVisibility(Button.GONE);
						}
					}

					// Only counts and prompts while the last measured distance is within 80 m; -1
					// before any measurement and -333 after a failure skip this part.
					if (lastDistanceMeter >= 0 && lastDistanceMeter <= 80) {
						// Prompts to start at counts 0, 8, 20, 45 and 100 while on way; once in
						// action, prompts to finish at 11, 30, 55 and 100; other counts stay
						// silent.
						if (isConnected() && myOnWay == 1 && myInAction == 0
								&& (myArCount == 0 || myArCount == 8 || 
								myArCount == 20 || myArCount == 45 || 
								myArCount == 100)) {
							showMyDialog(1); 
						} else if (myInAction == 1 && isConnected() 
								&& (myArCount == 11 || myArCount == 30 || 
								myArCount == 55 || myArCount == 100)) {
							showMyDialog(2);
						}
						// One increment per check within 80 m, so the prompts above spread out
						// over later location updates.
						myArCount++;
					}

					// The start button is offered within 1000 m while on way and not started, and
					// hidden in every other state.
					if (lastDistanceMeter >= 0 && lastDistanceMeter <= 1000 && myOnWay == 1 && myInAction == 0) {
						bInAction.setVisibility(Button.VISIBLE);
					} else {
						bInAction.setVisibility(Button.GONE);
					}
				}
			}
		}
		/**
		 * Fetches missing profile photos for the ids in ids3 and stores them through
		 * saveToInternalStorage.
		 */
		private class DownloadTask extends AsyncTask<String, Integer, Integer> {
			Bitmap bitmap = null;
			/**
			 * Becomes 1 once any photo has been saved and is returned as the task's result.
			 */
			private int newValueExist = 0;
			
			@Override
			protected Integer doInBackground(String... theIds) {
				InputStream iStream = null;
				try{
					// ids3 is set by getAccepteds just before this task starts; only the first 60
					// ids are downloaded, but checkImageExist still decodes every stored file.
					for (int i = 0; i < ids3.length; i++) {
						// Each missing photo is requested as "images/<id>.jpeg" under the server
						// base address.
						if(!checkImageExist(ids3[i]) && i < 60){
							URL url = new URL(getResources().getString(R.string.url) + "images/" + ids3[i] + ".jpeg");
							/* Open a connection to that URL. */
							HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
							urlConnection.connect();
							// A failed stream leaves iStream null; the decode and close below then
							// run on it, their exceptions are caught, and no file is written.
							try{iStream = urlConnection.getInputStream();}catch (Exception e){}
							bitmap = BitmapFactory.decodeStream(iStream);
							try {iStream.close();} catch (Exception e) {}
							iStream = null;
							urlConnection.disconnect();
							if(bitmap != null){
								// Rounded with ImageHelper.getRoundedCornerBitmap and 160 before
								// saving, so the stored and cached copies hold the processed
								// image.
								bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
								newValueExist = 1;
								saveToInternalStorage(bitmap, ids3[i]);	
							}
						}
					}
				}catch(Exception e){} 
				finally {
					try {iStream.close();} catch (Exception e) {}
				}
				// Any exception in the loop ends the remaining downloads and keeps the photos
				// saved so far.
				return newValueExist;
			}
		}
}
