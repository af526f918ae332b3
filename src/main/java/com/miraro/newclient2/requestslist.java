/*
 * Shows two server-fetched lists for the signed-in user, requests addressed to them and accepted
 * ones, where a tap opens a chat and a long press opens a dialog for that row. onCreate reads the
 * stored credentials and may schedule a meeting alarm from a "meet_time" extra. It also reports
 * the last known location and starts getFavourites and getAccepteds side by side. Each task parses
 * a JSON reply into the static row lists data or data2, then on the UI thread binds them through
 * addToList or addToList2 and starts DownloadTask or DownloadTask2 to fetch missing profile photos
 * into imageDir. When a download saves a photo, the matching fetch task runs again, so the
 * adapters rebind and setViewImage finds the photo through loadImageFromStorage.
 */
package com.miraro.newclient2;

import android.app.ActionBar;
import android.app.Activity;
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
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the LocationListener that onResume registers. Static fields such as lm,
 * latlongs, data and data2 are shared by every instance of this activity, not held per screen.
 */
public class requestslist extends Activity implements LocationListener {

	private DialogFragment dlg;
	private Intent intentXmpp;
	private DialogFragment reqDialog;
	/**
	 * Set in onCreate before onResume or onPause can run, since both call removeUpdates or
	 * requestLocationUpdates on it.
	 */
	private static LocationManager lm;

	private Location location;
	private String provider;

	/**
	 * Holds the latest position as "latitude:longitude", written by onCreate and onLocationChanged
	 * and handed to ReqDialog on a long press; it keeps its initial value until a first fix
	 * arrives.
	 */
	private static String latlongs = "200:200";

		
	protected static Intent intentOProfile,intentMyProfile;
	
	protected int id, id2,ages1,case1,case2,ages22,isbusy2,isbusy22,hour=70,minute=70;
	protected String names22,emails22,gender2,surnames22,names1,emails1,gender,surnames1,isbusy2text,isbusy2text2,text2,search2,text,search;
	private String[] names, surnames, texts, genderonlines, isbusy2texts, genders, emails, searches,names2, surnames2, texts2, genderonlines2, isbusy2texts2, genders2, emails2, searches2;
	private int[] isbusy2s2, isbusy2s;
	/**
	 * Holds the meeting place as "lat:long", taken from index 0 of a multi-row reply or from the
	 * single row.
	 */
	private static String meets;
	/**
	 * data holds the request rows built by getFavourites and data2 the accepted rows built by
	 * getAccepteds; each stays null until its task first succeeds, and each list's scroll listener
	 * checks the other list's field.
	 */
	private static ArrayList<Map<String, Object>> data,data2;
	private int[] ages,error2s,ages2, ids, ids2,count2s;
	private int error, error2, error22;
	private double ratings22, meetlat, meetlat22, meetlong, meetlong2;
	private double[] ratings, ratings2, meetlats, meetlongs,meetlats2, meetlongs2,ratings3;
	private double ratings1;
	protected int count2;
	private ProgressBar bar;
	/**
	 * sp and su are the password and email read from the "userdetails" preferences, and every POST
	 * in this activity sends them.
	 */
	private static String sp;
	private static String su;
	private static ListView lvSimple, lvSimple2;
	/**
	 * Replaced by a new adapter on every addToList or addToList2 call, so a rerun of a fetch task
	 * rebinds the whole list.
	 */
	private static MySimpleAdapter sAdapter;
	private static MySimpleAdapter2 sAdapter2;
	private TextView tvError, tvToMeReqs,tvOfferConds, tvError2;
	protected ImageView userPhoto;
	private LinearLayout llRetry;
	private RelativeLayout rlReqs, rlAccs;
	private ImageHelper imageHelper;
	/**
	 * Memory cache that loadImageFromStorage asks first and that saveToInternalStorage and
	 * loadImageFromStorage fill, so rebinding rows does not decode the imageDir files again.
	 */
	private cacheFile CacheFile;
	private ImageButton ibMoreAcc,ibMoreReq;
	protected String genderonline;
	protected String genderonline2;
	private ActionBar ab;
	private int isactive2;
	private int[] isactive22;
	
	private final int mphotos[] = {
			R.drawable.muserinfo1,
			R.drawable.muserinfo2,
			R.drawable.muserinfo3
	};
	
	private final int fphotos[] = {
			R.drawable.fuserinfo1,
			R.drawable.fuserinfo2,
			R.drawable.fuserinfo3
	};

	/**
	 * The order matters: lm and provider must be set here before onResume registers for updates,
	 * and sp and su must be read before the fetch tasks start, because their doInBackground reads
	 * those static fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.requests);
		
        ab = getActionBar();
        ab.setTitle("");
		
		userPhoto = (ImageView) findViewById(R.id.itemphoto);

		dlg = new DialogFragment1();
		reqDialog = new ReqDialog();
		CacheFile = new cacheFile();
		
		// A "meet_time" extra schedules an alarm for the meeting time before anything else runs.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("meet_time")) {
			String meeting_time = getIntent().getStringExtra("meet_time");
			// The value must be non-empty, not the text "null" and longer than three characters,
			// as in "18:30", before save_time splits and parses it.
			if(meeting_time.isEmpty() == false && meeting_time.matches("") != true && meeting_time.matches("null") != true && meeting_time.length() > 3) {
				save_time(meeting_time);
			}
		}
		
		// Clears every notification this app has posted, which removes the one that opened this
		// screen.
		cancelNotification(requestslist.this);
	    
	    intentXmpp = new Intent(this, xmpp.class);
		
		bar = (ProgressBar)findViewById(R.id.progressBarSearch1);

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 

		imageHelper = new ImageHelper();
		
		// With no last GPS fix the criteria ask for low power; getBestProvider with enabledOnly
		// false may then return a provider that is switched off.
		Criteria crit = new Criteria();
		
		if(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) { 
			crit.setPowerRequirement(Criteria.POWER_LOW); 
	    }
		
		llRetry = (LinearLayout) findViewById(R.id.RetryLayout);
		rlReqs  = (RelativeLayout)  findViewById(R.id.rlReqs);
		rlAccs  = (RelativeLayout)  findViewById(R.id.rlAccs);
        
		// Kept in a field so that onResume registers for updates on the same provider.
		provider = lm.getBestProvider(crit, false);

		location = lm.getLastKnownLocation(provider);
		
		// With a cached fix, the position is stored and posted right away when online; without
		// one, managed dialog 1 offers to open the location settings.
		if (location != null) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			latlongs = String.valueOf(latitude) + ":" + String.valueOf(longitude);
			if (isConnected() == true) {
				new postLatLong().execute(latitude, longitude);
			}
		}else {
			showDialog(1);
		}

		intentOProfile = new Intent(this, otherProfile.class);
		intentMyProfile = new Intent(this, profile.class);
		
		lvSimple = (ListView) findViewById(R.id.listView111);
		lvSimple2 = (ListView) findViewById(R.id.listViewAccepteds);
		
		tvError = (TextView) findViewById(R.id.tvSearchError);
		tvToMeReqs = (TextView) findViewById(R.id.tvtomeReqs);
		tvOfferConds = (TextView) findViewById(R.id.offercond);
		tvError2 = (TextView) findViewById(R.id.tvAcceptedsError);
		ibMoreAcc = (ImageButton) findViewById(R.id.ibMoreAcc);
		ibMoreReq = (ImageButton) findViewById(R.id.ibMoreReq);
		
        // This is the same preferences file that saveMeetingTime writes the alarm keys into.
        SharedPreferences sPref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        sp = sPref.getString("password", "");
        su = sPref.getString("email", "");
        
        // Both fetch tasks run at once and share one progress bar, which whichever task finishes
        // first hides; offline, the retry layout is shown instead.
        if (isConnected() == true) {
			bar.setVisibility(View.VISIBLE);
    		new getFavourites().execute();
    		new getAccepteds().execute();
        } else {
        	llRetry.setVisibility(View.VISIBLE);
        	Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected; both a null
	 * network info and a connecting state give false.
	 */
	private boolean isConnected () {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops location callbacks while paused, so onLocationChanged never posts from a screen in
		// the background.
		lm.removeUpdates(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isConnected() == true) {
			// Asks for fixes at most every 650000 ms and only after 1000 m of movement; while
			// offline no updates are registered until the next resume.
			lm.requestLocationUpdates(provider, 650000, 1000, this);
		}
	}

	/**
	 * Toggles the request panel rlReqs between VISIBLE and GONE and flips the arrow icon; a panel
	 * in the INVISIBLE state is left as it is.
	 */
	public void onMoreAcc (View v) {
		if (rlReqs.getVisibility() == View.VISIBLE) {
			rlReqs.setVisibility(View.GONE);
			ibMoreAcc.setImageResource(R.drawable.ic_keyboard_arrow_up_36pt);
		} else if (rlReqs.getVisibility() == View.GONE) {
			rlReqs.setVisibility(View.VISIBLE);
			ibMoreAcc.setImageResource(R.drawable.ic_keyboard_arrow_down_36pt);
		}
	}

	/**
	 * Toggles the accepted panel rlAccs in the same way as onMoreAcc toggles rlReqs.
	 */
	public void onMoreReq (View v) {
		if (rlAccs.getVisibility() == View.VISIBLE) {
			rlAccs.setVisibility(View.GONE);
			ibMoreReq.setImageResource(R.drawable.ic_keyboard_arrow_up_36pt);
		} else if (rlAccs.getVisibility() == View.GONE) {
			rlAccs.setVisibility(View.VISIBLE);
			ibMoreReq.setImageResource(R.drawable.ic_keyboard_arrow_down_36pt);
		}
	}
	
	/**
	 * Restarts this activity with the intent it was started with, so onCreate runs again,
	 * including both fetches and any "meet_time" extra.
	 */
	public void onRetry (View v) {
		if (isConnected() == true) {
			Intent intent = getIntent();
			finish();
			startActivity(intent); 
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();  
		}
	}
	
    /**
     * Expects "H:M" text; a value without ':' or with non-numeric parts throws from the index or
     * from parseInt, and out-of-range values schedule nothing.
     */
    private void save_time(String myTime) {
		String[] timeString = myTime.split(":");
		hour = Integer.parseInt(timeString[0]);
		minute = Integer.parseInt(timeString[1]);
		
		if (hour <= 23 && hour >= 0 && minute <= 59 && minute >= 0) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY,hour);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, 0);
			
			Calendar rightNow = Calendar.getInstance(); 
			// Milliseconds the local zone is ahead of UTC, including daylight saving, so that the
			// line below yields local time since midnight.
			long offset = rightNow.get(Calendar.ZONE_OFFSET) + rightNow.get(Calendar.DST_OFFSET); 
			// Epoch time plus the offset, taken modulo one day, gives the local milliseconds
			// elapsed since midnight.
			long sinceMidnight = (rightNow.getTimeInMillis() + offset) % (24 * 60 * 60 * 1000);
			
			// the time has already passed today, so the alarm goes off tomorrow
			if (hour*60*60*1000 + minute*60*1000 < sinceMidnight) {
				// Example: "18:30" gives 18*3600000 + 30*60000 = 66,600,000 ms; at 19:00 local
				// time sinceMidnight is 68,400,000, so the alarm moves to tomorrow, while at 17:00
				// it stays today.
				calendar.add(Calendar.DATE, 1);
			}
			
			long when = calendar.getTimeInMillis();
			Intent intent = new Intent(this, timeService.class);
			// The same service intent with request code 0 is built every time, so AlarmManager.set
			// replaces any earlier meeting alarm instead of adding another. RTC does not wake a
			// sleeping device.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			alarmManager.set(AlarmManager.RTC,when, pendingIntent);
			// Stores both the text form and the absolute trigger time, so other code can read back
			// the alarm that is pending.
			saveMeetingTime(myTime,when);
		}
    }
    
    /**
     * commit writes synchronously on the calling thread, so both keys are stored before save_time
     * returns.
     */
    private void saveMeetingTime (String time, long realTime) {
        SharedPreferences prefs = this.getSharedPreferences(
        	      "userdetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alarm_string_time", time);
        editor.putLong("alarm_real_time",realTime);
        editor.commit();
    }

	/**
	 * Builds a new adapter over the request rows and attaches the tap, long-press and scroll
	 * handlers; getFavourites.onPostExecute calls it with the static data list.
	 */
	public void addToList (ArrayList<Map<String, Object>> listData) {
		rlReqs.setVisibility(View.VISIBLE);
		// Keys in from bind by position to the view ids in to; "gender-online" appears twice, so
		// both the photo and the online marker receive the same "gender-state-id" string through
		// setViewImage.
		String[] from = new String[] {"names","surnames","ages", "emails","ratings","ids","gender-online","text","search","isbusy2text","gender-online"};
        int[] to = new int[] { R.id.reqitemtvName, R.id.reqitemtvSurname, R.id.reqitemtvAge, R.id.itememail, R.id.reqratingBar11, R.id.reqitemid,R.id.reqitemphoto,R.id.reqitemtvtext,R.id.reqitemtvsearch,R.id.isbusy,R.id.imageViewOnlineAway};
        // создаем адаптер
        sAdapter = new MySimpleAdapter(this, listData, R.layout.requestsitem, from, to);
        
        // The binder takes over the rating bar and the search text; every other pair falls back to
        // SimpleAdapter's default binding.
        sAdapter.setViewBinder(new MyViewBinder());
        // определяем список и присваиваем ему адаптер
        lvSimple.setAdapter(sAdapter);
        
        lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
        	
        	// The id and name come from the row's views that "ids" and "names" were bound into,
        	// not from the data list.
        	String theOId = ((TextView) view.findViewById(R.id.reqitemid)).getText().toString();
        	String theOName = ((TextView) view.findViewById(R.id.reqitemtvName)).getText().toString();
        	
        	// The one intentXmpp is reused, so each tap overwrites the "oid" and "oName" extras
        	// left by the previous tap.
        	intentXmpp.putExtra("oid", theOId);
        	intentXmpp.putExtra("oName", theOName);
        	startActivity(intentXmpp);
        	}

        	}); 
        
        // a long press answers the request
        lvSimple.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?>parent, View view, int position, long id) {
        	// The long-pressed row's map is read directly; "" + value turns a missing key into the
        	// text "null" rather than failing.
        	Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
        	// reqDialog is a single instance created in onCreate, so each long press overwrites
        	// the values set by the previous one before it is shown.
        	ReqDialog rd = (ReqDialog) reqDialog;
        	rd.setOEmail("" + row.get("emails"));
        	rd.setOid("" + row.get("ids"));
        	rd.setOName("" + row.get("names"));
        	rd.setNameSurname(row.get("names") + " " + row.get("surnames"));
        	rd.setUserText("" + row.get("text"));
        	rd.setWant("" + row.get("search"));
        	rd.setmeets("" + row.get("meets"));
        	// Passes the current position string, which is the initial value when no fix has been
        	// received yet.
        	rd.setlatlong(latlongs);
        	rd.getsu(su);
        	rd.getsp(sp);
        	rd.show(getFragmentManager(), "reqDialog");
        	return true;
        	}
        	});
        
        // isReqVis becomes true once the list holds more rows than fit on screen; the check runs
        // before the flag is set, so ibMoreReq appears on a later scroll callback and only when
        // data2 has loaded.
        lvSimple.setOnScrollListener(new AbsListView.OnScrollListener() {
    		Boolean isReqVis = false;
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    		}
    		
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			if (isReqVis == true && requestslist.data2 != null) {
    				ibMoreReq.setVisibility(View.VISIBLE);
    			}
    			if ((visibleItemCount < totalItemCount) && (visibleItemCount > 0)) {
    				isReqVis = true;
    			}
    		}
    	});
	}
	
	/**
	 * Shows an alert whose OK button only closes it.
	 */
	public void showmydialogcannotaccept() {
		  new AlertDialog.Builder(requestslist.this)
		    .setTitle("Information")
		    .setMessage(R.string.cannotaccepter)
		    .setNegativeButton(R.string.ok,
		      new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int which) { 
		       }})
		    .setIcon(android.R.drawable.ic_dialog_alert).show();
		}
	
	/**
	 * Does for the accepted rows in data2 what addToList does for requests, using the keys ending
	 * in "2" and the view ids ending in "a".
	 */
	public void addToList2 (ArrayList<Map<String, Object>> listData2) {
		rlAccs.setVisibility(View.VISIBLE);
		
        // массив имен атрибутов, из которых будут читаться данные
		String[] from2 = new String[] {"names2","surnames2","ages2", "emails2","ids2","text2","search2","ratings2","isbusy2text2","gender-online2","gender-online2"};
        
        
        // массив ID View-компонентов, в которые будут вставлять данные
        int[] to2 = new int[] { R.id.reqitemtvNamea, R.id.reqitemtvSurnamea, R.id.reqitemtvAgea, R.id.itememaila, R.id.reqitemida,R.id.reqitemtvtexta,R.id.reqitemtvsearcha,R.id.reqratingBar11a,R.id.isbusya,R.id.reqitemphotoa, R.id.imageViewOnlineAwaya};
        // создаем адаптер
        sAdapter2 = new MySimpleAdapter2(this, listData2, R.layout.acceptedsitem, from2, to2);
        // Устанавливаем связывание с данными
        
        sAdapter2.setViewBinder(new MyViewBinder2());
        // определяем список и присваиваем ему адаптер
        lvSimple2.setAdapter(sAdapter2);
        
        // A tap opens the chat with this row's id and name, read from the row's views, as in the
        // request list.
        lvSimple2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?>parent, View view, int position, long id) {
        	String theOName = ((TextView) view.findViewById(R.id.reqitemtvNamea)).getText().toString();
        	String theOId = ((TextView) view.findViewById(R.id.reqitemida)).getText().toString();
      
        	intentXmpp.putExtra("oid", theOId);
        	intentXmpp.putExtra("oName", theOName);
        	startActivity(intentXmpp);
        	}

        	}); 
        
        // a long press shows the meeting place, or lets me offer one
        lvSimple2.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	@Override
        	public boolean onItemLongClick(AdapterView<?>parent, View view, int position, long id) {
        	// A new offerDialog is built for every long press, unlike the reused reqDialog, and it
        	// receives no position string.
        	Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
        	offerDialog od = new offerDialog();
        	od.setOEmail("" + row.get("emails2"));
        	od.setOid("" + row.get("ids2"));
        	od.setOName("" + row.get("names2"));
        	od.setNameSurname(row.get("names2") + " " + row.get("surnames2"));
        	od.setWant("" + row.get("search2"));
        	od.setmeets("" + row.get("meets2"));
        	od.getsu(su);
        	od.getsp(sp);
        	od.show(getFragmentManager(), "offerDialog");
        	return true;
        	}
        	});
        
        // Mirrors the request list's scroll listener: once this list overflows the screen,
        // ibMoreAcc is shown on a later callback when data has loaded.
        lvSimple2.setOnScrollListener(new AbsListView.OnScrollListener() {
    		Boolean isAccVis = false;
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) {
    		}
    		
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem,
    				int visibleItemCount, int totalItemCount) {
    			if (isAccVis == true && requestslist.data != null) {
    				ibMoreAcc.setVisibility(View.VISIBLE);
    			}
    			if ((visibleItemCount < totalItemCount) && (visibleItemCount > 0)) {
    				isAccVis = true;
    			}
    		}
    	});
	}
	
	/**
	 * SimpleAdapter calls setViewValue for each view in a row; returning true means it skips its
	 * default binding for that view.
	 */
	class MyViewBinder implements SimpleAdapter.ViewBinder {
	    
	    
	    @Override
	    public boolean setViewValue(View view, Object data,
	            String textRepresentation) {
	    	
			boolean bound = false;
	        if (view.getId() == R.id.reqratingBar11) {
	        	// The rating was stored as a Double, so its text form parses back to the same
	        	// value, for example "3.5" becomes 3.5f.
	        	String str = data.toString();
	            double d = Double.valueOf(str);
	            float rating = (float)d;
	        	
	            ((RatingBar) view).setRating(rating);
	            ((RatingBar) view).setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View arg0, MotionEvent arg1) {
	                    return true;
	                }
	            });
	            ((RatingBar) view).setFocusable(false);
	        	// A rating below 1, such as 0.0, hides the bar; 1.0 or more, such as 3.5, shows
	        	// it.
	        	if (rating < 1) {
	        		((RatingBar) view).setVisibility(View.GONE);
	        	} else {
	        		((RatingBar) view).setVisibility(View.VISIBLE);
	        	}
	        	
	            bound=true;
	        } else if (view.getId() == R.id.reqitemtvsearch) {
	        	// matches needs the whole string to equal "other", so "others" or "Other" are
	        	// still shown as text.
	        	if (data.toString().matches("other")) {
	        		((TextView) view).setVisibility(View.GONE);
	        	} else {
	        		((TextView) view).setVisibility(View.VISIBLE);
	        		((TextView) view).setText(data.toString());
	        	}
	        	
	            bound=true;
	        }
	        return bound;
	        
	    }
	}

	/**
	 * Binder for the accepted list, which handles the rating bar and search text as MyViewBinder
	 * does and also hides an empty message text.
	 */
	class MyViewBinder2 implements SimpleAdapter.ViewBinder {

		@Override
	    public boolean setViewValue(View view, Object data,
	            String textRepresentation) {
	    	
			boolean bound = false;
	        if (view.getId() == R.id.reqratingBar11a) {
	        	String str = data.toString();
	        	double d = Double.valueOf(str);
	        	float rating = (float)d;
	        	
	            ((RatingBar) view).setRating(rating);
	            ((RatingBar) view).setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View arg0, MotionEvent arg1) {
	                    return true;
	                }
	            });
	            ((RatingBar) view).setFocusable(false);
	        	if (rating < 1) {
	        		((RatingBar) view).setVisibility(View.GONE);
	        	} else {
	        		((RatingBar) view).setVisibility(View.VISIBLE);
	        	}
	        	
	            bound=true;
	        } else if (view.getId() == R.id.reqitemtvsearcha) {
	        	if (data.toString().matches("other")) {
	        		((TextView) view).setVisibility(View.GONE);
	        	} else {
	        		((TextView) view).setVisibility(View.VISIBLE);
	        		((TextView) view).setText(data.toString());
	        	}
	        	
	            bound=true;
	        } else if  (view.getId() == R.id.reqitemtvtexta) {
	        	// Here bound stays false, so after this visibility change SimpleAdapter still
	        	// writes the text into the view itself.
	        	if ((!data.toString().matches(""))  && !(data.toString().isEmpty()) && (data.toString() != null)) {
	        		((TextView) view).setVisibility(View.VISIBLE);
	        		((TextView) view).setText(data.toString());
	        	} else {
	        		((TextView) view).setVisibility(View.GONE);
	        	}
	        }
	        return bound;
	        
	    }
	}
	
	/**
	 * SimpleAdapter routes each String value bound to an ImageView through setViewImage, and this
	 * override reads the "gender-state-id" string to choose the photo or the online marker.
	 */
	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context con,
				List<? extends Map<String, ?>> data, int res,
				String[] from, int[] to) {
			super(con, data, res, from, to);
		}
		
		@Override
		public void setViewImage(ImageView v, String value) {
			// The default handling runs first, so the code below overrides whatever image it set.
			super.setViewImage(v, value);
			Bitmap newBitmap;
			// value is "gender-onlineaway-id"
			String[] parts = value.split("-");
	        // Example: "f-2-57" splits into "f", "2" and "57", and the photo for id 57 is looked
	        // up. A value with fewer than three parts throws here.
	        newBitmap = loadImageFromStorage(parts[2]);
	        
	        if (v.getId() == R.id.reqitemphoto) {
	        	
	    		// A stored photo fills the view with no padding; without one, "m" or "f" picks the
	    		// matching placeholder with 15 px padding, and any other code keeps what the
	    		// default handling set.
	    		if (newBitmap != null) {
	    			v.setImageBitmap(newBitmap);
	    			v.setPadding(0, 0, 0, 0);
	    		} else {
	    			if (parts[0].matches("m")) {
	    				v.setImageResource(R.drawable.user_male);
	    				v.setPadding(15, 15, 15, 15);
	    			} else if (parts[0].matches("f")) {
	    				v.setImageResource(R.drawable.user_female);
	    				v.setPadding(15, 15, 15, 15);
	    			}
	    		}  
	    		
	        } else if (v.getId() == R.id.imageViewOnlineAway) {
	    		
	    		// States "0" and "1" both get the offline background and "2" the online one; any
	    		// other value leaves the background unchanged.
	    		if (parts[1].matches("0")) {
	    			v.setBackgroundResource(R.drawable.offline_drawable);
	    		} else if (parts[1].matches("1")) {
	    			v.setBackgroundResource(R.drawable.offline_drawable);
	    		} else if (parts[1].matches("2")) {
	    			v.setBackgroundResource(R.drawable.online_drawable);
	    		}
	    	}
		}
	}

	/**
	 * Same photo and marker logic as MySimpleAdapter, checked against the accepted-row view ids
	 * ending in "a".
	 */
	class MySimpleAdapter2 extends SimpleAdapter {
		
		public MySimpleAdapter2(Context con, List<? extends Map<String, ?>> data,
				int res,String[] from, int[] to) {
			super(con, data, res, from, to);
		}
		
		@Override
		public void setViewImage(ImageView v, String value) {
			super.setViewImage(v, value);
			Bitmap newBitmap;
			String[] parts = value.split("-");
	        newBitmap = loadImageFromStorage(parts[2]);
	        
	        if (v.getId() == R.id.reqitemphotoa) {
	        	
	    		if (newBitmap != null) {
	    			v.setImageBitmap(newBitmap);
	    			v.setPadding(0, 0, 0, 0);
	    		} else {
	    			if (parts[0].matches("m")) {
	    				v.setImageResource(R.drawable.user_male);
	    				v.setPadding(15, 15, 15, 15);
	    			} else if (parts[0].matches("f")) {
	    				v.setImageResource(R.drawable.user_female);
	    				v.setPadding(15, 15, 15, 15);
	    			}
	    		}  
	    		
	        } else if (v.getId() == R.id.imageViewOnlineAwaya) {
			
				if (parts[1].matches("0")) {
					v.setBackgroundResource(R.drawable.offline_drawable);
				} else if (parts[1].matches("1")) {
					v.setBackgroundResource(R.drawable.offline_drawable);
				} else if (parts[1].matches("2")) {
					v.setBackgroundResource(R.drawable.online_drawable);
				}
			}
		}
	}
	
	 /**
	  * Inflates the actions for this screen, which onOptionsItemSelected handles.
	  */
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.req_menu3, menu);
	        return true;
	    }
	    
	    /**
	     * Home opens the dashboard and settings opens the settings screen; both cases still fall
	     * through to the superclass call.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	  Intent intentMainSearch1 = new Intent(this, dashBoard.class);
	              startActivity(intentMainSearch1);
	            break;
	        case R.id.action_settings:
	            Intent intentSettings1 = new Intent(this, settings.class);
	            startActivity(intentSettings1);
	            break;
	    }
	   	return super.onOptionsItemSelected(item);
	    }
	
	    /**
	     * super is not called, so Back starts the dashboard and leaves this activity in the back
	     * stack instead of finishing it.
	     */
	    @Override
        public void onBackPressed() {
              Intent intentMainSearch1 = new Intent(this, dashBoard.class);
              startActivity(intentMainSearch1);
        }
	

	/**
	 * Posts the credentials to getrequests.php and turns the JSON reply into the static data rows,
	 * setting error when no rows result; onPostExecute then binds the list or shows the matching
	 * message.
	 */
	private class getFavourites extends AsyncTask <String, String, Boolean> {
		InputStream inputStream = null;
		String result = null;
		
		@Override
		protected Boolean doInBackground(String... params) {
			// http post
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			// Reads the static credentials loaded in onCreate.
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httppost = new HttpPost(getResources().getString(R.string.url) + "getrequests.php");
			try {
				// If encoding fails, the exception is only printed and the request is still sent.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// Reads the whole body as UTF-8 text, line by line; any network or read failure leaves
			// result null.
			try {

				HttpResponse response = httpclient.execute(httppost);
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
			}
			finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}
			// The reply is an object keyed "0", "1" and upward, with one row per key; key "1" also
			// carries the "error" status.
			Boolean trueFalse = false;
			// Parsing json
			try {
				if (result != null) {
					JSONObject jsonObject = new JSONObject(result);
					// More than one key and error 100 on key "1" select the multi-row branch.
					if (jsonObject.length() > 1 && jsonObject.getJSONObject("1").getInt("error") == 100) {
						trueFalse = true;
						// Every array is sized to the key count, so each key from "0" upward must
						// be a complete row object.
						names = new String[jsonObject.length()];
						surnames = new String[jsonObject.length()];
						emails = new String[jsonObject.length()];
						ages = new int[jsonObject.length()];
						ratings = new double[jsonObject.length()];
						ids = new int[jsonObject.length()];
						genders = new String[jsonObject.length()];
						genderonlines = new String[jsonObject.length()];
						isbusy2s = new int[jsonObject.length()];
						meetlats = new double[jsonObject.length()];
						meetlongs = new double[jsonObject.length()];
						texts = new String[jsonObject.length()];
						searches = new String[jsonObject.length()];
						// l counts down from the key count, so array index i reads key count-1-i.
						int l = jsonObject.length();
						isbusy2texts = new String[jsonObject.length()];
						
						// entries are read from the highest key down
						for(int i=0;  i < jsonObject.length(); i++ ) {
							// Example with three keys: i=0 reads "2", i=1 reads "1" and i=2 reads
							// "0", so the list shows the highest key first.
							l--;
							String key = "" + l;
							names[i] = jsonObject.getJSONObject(key).getString("name");
							emails[i] = jsonObject.getJSONObject(key).getString("email");
							ages[i] = jsonObject.getJSONObject(key).getInt("age");
							ratings[i] = jsonObject.getJSONObject(key).getDouble("rating");
							surnames[i] = jsonObject.getJSONObject(key).getString("surname");
							ids[i] = jsonObject.getJSONObject(key).getInt("id");
							genders[i] = jsonObject.getJSONObject(key).getString("gender");
							meetlats[i] = jsonObject.getJSONObject(key).getDouble("mlat");
							meetlongs[i] = jsonObject.getJSONObject(key).getDouble("mlong");
							isbusy2s[i] = jsonObject.getJSONObject(key).getInt("isbusy2");
							// isbusy2 equal to 2 marks the row "not active"; every other value
							// leaves the text empty.
							if (isbusy2s[i] == 2) {
								isbusy2texts[i] = "not active";
							} else {
								isbusy2texts[i] = "";
							}
							// case1 always comes from key "0", whichever row is being read.
							case1 = jsonObject.getJSONObject("0").getInt("case1");
							
							// Builds the "gender-state-id" string, such as "m-1-12", that
							// setViewImage splits later.
							genderonlines[i] = jsonObject.getJSONObject(key).getString("gender") + "-" + jsonObject.getJSONObject(key).getInt("onlineaway") + "-" + jsonObject.getJSONObject(key).getInt("id");
			
							if (!(jsonObject.getJSONObject(key).getString("texts1").isEmpty())) {
								texts[i] = jsonObject.getJSONObject(key).getString("texts1");
							} else {
								texts[i] = jsonObject.getJSONObject(key).getString("texts1");
							}
							searches[i] = jsonObject.getJSONObject(key).getString("search");
						}
						// Takes the meeting place from index 0, which is the highest key.
						meets = "" + meetlats[0] + ":" +  meetlongs[0];
						data = new ArrayList<Map<String, Object>>(names.length);
				        Map<String, Object> m;
				        for (int i = 0; i < names.length; i++) {
				          m = new HashMap<String, Object>();
				          m.put("names", names[i]);
				          m.put("surnames", surnames[i]);
				          m.put("ratings",ratings[i]);
				          // Age becomes display text, for example 25 gives "25 years old".
				          m.put("ages", String.valueOf(ages[i]) + " years old");
				          m.put("emails", emails[i]);
				          m.put("ids", ids[i]);
				          m.put("gender-online", genderonlines[i]);
				          m.put("meets", "" + meetlats[i] + ":" +  meetlongs[i]);
				          m.put("isbusy2", isbusy2s[i]);
				          // The busy text gets a leading space here, unlike the accepted list.
				          m.put("isbusy2text", " " + isbusy2texts[i]);
				          m.put("text", texts[i]);
				          m.put("search", searches[i]);
				          data.add(m);
				        }
				        
					} else {
						// Single-row case: the fields sit at the top level of the reply, yet key
						// "1" must still exist, or the JSONException catch returns false with
						// error left unchanged.
						if (jsonObject.getJSONObject("1").getInt("error") == 0) {
					ids = new int[1];
					names1 = jsonObject.getString("name");
					emails1 = jsonObject.getString("email");
					ages1 = jsonObject.getInt("age");
					id = jsonObject.getInt("id");
					// A one-element ids array lets DownloadTask fetch this single row's photo.
					ids[0] = jsonObject.getInt("id");
					gender = jsonObject.getString("gender");
					ratings1 = jsonObject.getDouble("rating");
					meetlat = jsonObject.getDouble("mlat");
					meetlong = jsonObject.getDouble("mlong");
					case1 = jsonObject.getInt("case1");
					isbusy2 = jsonObject.getInt("isbusy2");
					surnames1 = jsonObject.getString("surname");
					genderonline = jsonObject.getString("gender") + "-" + jsonObject.getInt("onlineaway") + "-" + jsonObject.getInt("id");
	        		if (!(jsonObject.getString("texts1").isEmpty())) {
	        			text = jsonObject.getString("texts1");
	        		} else {
	        			text = jsonObject.getString("texts1");
	        		}
	        		meets = "" + meetlat + ":" +  meetlong;
	        		if (isbusy2 == 2) {
	        			isbusy2text = "not active";
	        		} else {
	        			isbusy2text = "";
	        		}
					search = jsonObject.getString("search");
						data = new ArrayList<Map<String, Object>>(1);
						Map<String, Object> m;
						m = new HashMap<String, Object>();
						m.put("names", names1);
						m.put("surnames", surnames1);
						m.put("ratings",ratings1);
						m.put("ages", String.valueOf(ages1) + " years old");
						m.put("emails", emails1);
						m.put("gender-online", genderonline);
						m.put("ids", id);
						m.put("meets","" + meetlat + ":" +  meetlong);
						m.put("isbusy2", isbusy2);
						m.put("isbusy2text", " " + isbusy2text);
						m.put("text", text);
						m.put("search", search);
						data.add(m);
						trueFalse = true;
						} else if (jsonObject.getJSONObject("1").getInt("error") == 7){
							trueFalse = false;
							error = 7;
						} else {
							trueFalse = false;
							error = 3;
						}
					}
				} else {
					// 91 marks that no reply text was read, and onPostExecute then shows the retry
					// layout.
					error = 91;
				}
			} catch (JSONException e) {
				// Malformed JSON or a missing field gives false without changing error, so
				// onPostExecute shows the general error text unless an earlier run left 7 or 91.
				e.printStackTrace();
				trueFalse = false;
			}
			return trueFalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			bar.setVisibility(View.GONE);
			llRetry.setVisibility(View.GONE);
			
			if (results == true) {
				// Starts the photo download; when it saves something it reruns this task, which
				// comes back here and rebinds the list.
				new DownloadTask().execute();
				lvSimple2.setMinimumHeight(350);
				tvToMeReqs.setVisibility(View.VISIBLE);
				requestslist.this.addToList(requestslist.data);
				tvError.setText("");
				// The title starts empty. If getAccepteds has not succeeded yet, this list's
				// heading moves into the title; otherwise both headings stay as text views.
				if(ab.getTitle().toString().isEmpty()) {
					tvToMeReqs.setVisibility(View.GONE);
					ab.setTitle(getResources().getString(R.string.resp_req));
				} else {
					tvToMeReqs.setVisibility(View.VISIBLE);
				}
			} else if (results == false) {
				if (error == 7) {
    				tvError.setText(R.string.no_reqs);
    				// The dialog telling that both lists are empty appears only when the other
    				// list already shows its own empty text, so whichever task finishes second
    				// triggers it; any exception from showDialog is ignored.
    				if (tvError2.getText().equals(getResources().getString(R.string.no_accepteds))) {
    					try {
    	    				showDialog(3);
    	    			} catch (Exception e) {}
    				}
				} else if (error == 91){
    				llRetry.setVisibility(View.VISIBLE);
    			} else {
    				tvError.setText(R.string.just_error);
    			}
    		}
		}

	}
	
	/**
	 * Each fix from the registered provider updates latlongs and is posted when online; offline, a
	 * toast is shown instead.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		 double latitudeU = loc.getLatitude();
         double longitudeU = loc.getLongitude();
         latlongs =  String.valueOf(latitudeU) + ":" + String.valueOf(longitudeU);
    if(loc != null){
    	if (isConnected() == true) {
    new postLatLong().execute(latitudeU,longitudeU);
    	} else {
        	Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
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

	/**
	 * Builds managed dialog 1, which asks to turn on location, and dialog 3, which says there are
	 * no requests and no accepted rows; other ids go to the default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id==1) {
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle(R.string.loc);
			adb.setMessage(R.string.turn_loc_access);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.ok, myClickListener);

			adb.setNegativeButton(R.string.cancel, myClickListener);
			return adb.create();
		} else if (id==3) {
			AlertDialog.Builder adb=new AlertDialog.Builder(this);
			adb.setTitle(R.string.info);
			adb.setMessage(R.string.noAccnoReq);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setPositiveButton(R.string.ok, myClickListener2);
			
			return adb.create();
		}
		return super.onCreateDialog(id);
	}

	// обработчик нажатий на кнопки диалога
	DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() {
		// For dialog 1, the positive button opens the system location settings and the negative
		// one shows a centred no-location toast.
		public void onClick(DialogInterface dialog, int which) {
			Intent intent;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// положительная кнопка
				 intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			     startActivity(intent);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// негативная кнопка
				Toast loc_toast = Toast.makeText(getApplicationContext(),R.string.no_location, Toast.LENGTH_SHORT );
				loc_toast.setGravity(Gravity.CENTER, 0, 0);
				loc_toast.show();    
				break;
			default:
				break;
			
			}
		}
		
	};
	
	// обработчик нажатий на кнопки диалога
		DialogInterface.OnClickListener myClickListener2 = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent backMainIntent = new Intent(getApplicationContext(), dashBoard.class);
					startActivity(backMainIntent);	
					break;

				default:
					break;
				
				}
				
			}
			
		};
	
	/**
	 * Posts latitude (params[0]) and longitude (params[1]) with the credentials to
	 * postcoarselocation.php and returns the reply's "truefalse" value.
	 */
	private class postLatLong extends AsyncTask <Double, String, Boolean> {
		InputStream inputStream = null;
		String result = null;
		@Override
		protected Boolean doInBackground(Double... params) {
			// http post
			Boolean trueFalse = false;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("email", su));
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("longitude", "" + params[1]));
			nameValuePairs.add(new BasicNameValuePair("latitude", "" + params[0]));
			DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
			HttpPost httppost = new HttpPost(getResources().getString(R.string.url) + "postcoarselocation.php");
			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			try {
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
			}
			//parsing json
			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
	
					// A missing "truefalse" key or unreadable JSON leaves the result false.
					trueFalse = jsonObject.getBoolean("truefalse");
				} catch (JSONException e) {
					e.printStackTrace();
				}}
			return trueFalse;


		}

	}
	
/**
 * Posts the credentials to new_getaccepteds.php, parses the same keyed format as getFavourites
 * into data2, and also reads "cond2", "isactive2" and "error2" for each row.
 */
private class getAccepteds extends AsyncTask <String, String, Boolean> {
	InputStream inputStream = null;
	String result = null;
	
	@Override
	protected Boolean doInBackground(String... params) {
		// http post
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		nameValuePairs.add(new BasicNameValuePair("password", sp));
		nameValuePairs.add(new BasicNameValuePair("email", su));

		DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httppost = new HttpPost(getResources().getString(R.string.url) + "new_getaccepteds.php");
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		try {

			HttpResponse response = httpclient.execute(httppost);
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
		}
		finally {
			try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
		}
		Boolean trueFalse = false;
		// Parsing json
		try {

			if (result != null) {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.length() > 1 && jsonObject.getJSONObject("1").getInt("error") == 100) {
					trueFalse = true;
					names2 = new String[jsonObject.length()];
					surnames2 = new String[jsonObject.length()];
					emails2 = new String[jsonObject.length()];
					ages2 = new int[jsonObject.length()];
					ratings2 = new double[jsonObject.length()];
					ids2 = new int[jsonObject.length()];
					genders2 = new String[jsonObject.length()];
					genderonlines2 = new String[jsonObject.length()];
					isbusy2s2 = new int[jsonObject.length()];
					meetlats2 = new double[jsonObject.length()];
					meetlongs2 = new double[jsonObject.length()];
					texts2 = new String[jsonObject.length()];
					searches2 = new String[jsonObject.length()];
					int l = jsonObject.length();
					isbusy2texts2 = new String[jsonObject.length()];
					isactive22 = new int[jsonObject.length()];
					error2s = new int[jsonObject.length()];
					// entries are read from the highest key down
					for(int i=0;  i < jsonObject.length(); i++ ) {
						l--;
						String key = "" + l;
						names2[i] = jsonObject.getJSONObject(key).getString("name");
						emails2[i] = jsonObject.getJSONObject(key).getString("email");
						ages2[i] = jsonObject.getJSONObject(key).getInt("age");
						ratings2[i] = jsonObject.getJSONObject(key).getDouble("rating");
						surnames2[i] = jsonObject.getJSONObject(key).getString("surname");
						ids2[i] = jsonObject.getJSONObject(key).getInt("id");
						genders2[i] = jsonObject.getJSONObject(key).getString("gender");
						meetlats2[i] = jsonObject.getJSONObject(key).getDouble("mlat");
						meetlongs2[i] = jsonObject.getJSONObject(key).getDouble("mlong");
						// In this list the busy value comes from "cond2", and the "not active"
						// label depends on isactive2 instead.
						isbusy2s2[i] = jsonObject.getJSONObject(key).getInt("cond2");
						isactive22[i] = jsonObject.getJSONObject(key).getInt("isactive2");
						error2s[i] = jsonObject.getJSONObject(key).getInt("error2");
						// isactive2 equal to 0 marks the row "not active"; any other value leaves
						// the text empty.
						if (isactive22[i] == 0) {
							isbusy2texts2[i] = "not active";
						} else {
							isbusy2texts2[i] = "";
						}
						// case2 is read from the "case1" field of key "0".
						case2 = jsonObject.getJSONObject("0").getInt("case1");
						
						genderonlines2[i] = jsonObject.getJSONObject(key).getString("gender") + "-" + jsonObject.getJSONObject(key).getInt("onlineaway") + "-" + jsonObject.getJSONObject(key).getInt("id");
		
						if (!(jsonObject.getJSONObject(key).getString("texts1").isEmpty())) {
							texts2[i] = jsonObject.getJSONObject(key).getString("texts1");
						} else {
							texts2[i] = jsonObject.getJSONObject(key).getString("texts1");
						}
						searches2[i] = jsonObject.getJSONObject(key).getString("search");
					}
					data2 = new ArrayList<Map<String, Object>>(names2.length);
					Map<String, Object> m;
					for (int i = 0; i < names2.length; i++) {
						m = new HashMap<String, Object>();
						m.put("names2", names2[i]);
						m.put("surnames2", surnames2[i]);
						m.put("ratings2",ratings2[i]);
						m.put("ages2", String.valueOf(ages2[i]) + " years old");
						m.put("emails2", emails2[i]);
						m.put("ids2", ids2[i]);
						m.put("gender-online2", genderonlines2[i]);
						m.put("meets2", "" + meetlats2[i] + ":" +  meetlongs2[i]);
						m.put("isbusy22", isbusy2s2[i]);
						// No leading space is added here, unlike "isbusy2text" in the request
						// list.
						m.put("isbusy2text2", isbusy2texts2[i]);
						m.put("text2", texts2[i]);
						m.put("search2", searches2[i]);
						m.put("isactive2", isactive22[i]);
						m.put("error2", error2s[i]);
						data2.add(m);
					}


				} else {
					// Single-row case with the fields at the top level; only this branch reads
					// "count" into count2.
					if (jsonObject.getJSONObject("1").getInt("error") == 0) {
						ids2 = new int[1];
						names22 = jsonObject.getString("name");
						emails22 = jsonObject.getString("email");
						ages22 = jsonObject.getInt("age");
						id2 = jsonObject.getInt("id");
						ids2[0] = jsonObject.getInt("id");
						gender2 = jsonObject.getString("gender");
						ratings22 = jsonObject.getDouble("rating");
						meetlat22 = jsonObject.getDouble("mlat");
						meetlong2 = jsonObject.getDouble("mlong");
						case2 = jsonObject.getInt("case1");
						isbusy22 = jsonObject.getInt("cond2");
						surnames22 = jsonObject.getString("surname");
						genderonline2 = jsonObject.getString("gender") + "-" + jsonObject.getInt("onlineaway") + "-" + jsonObject.getInt("id");
						error22 = jsonObject.getInt("error2");
						isactive2 = jsonObject.getInt("isactive2");
		        		if (!(jsonObject.getString("texts1").isEmpty())) {
		        			text2 = jsonObject.getString("texts1");
		        		} else {
		        			text2 = jsonObject.getString("texts1");
		        		}
		        		if (isactive2 == 0) {
		        			isbusy2text2 = "not active";
		        		} else {
		        			isbusy2text2 = "";
		        		}
		        		
		        		count2 = jsonObject.getInt("count");
						search2 = jsonObject.getString("search");
							data2 = new ArrayList<Map<String, Object>>(1);
							Map<String, Object> m;
							m = new HashMap<String, Object>();
							m.put("names2", names22);
							m.put("surnames2", surnames22);
							m.put("ratings2",ratings22);
							m.put("ages2", String.valueOf(ages22) + " years old");
							m.put("emails2", emails22);
							m.put("gender-online2", genderonline2);
							m.put("ids2", id2);
							m.put("meets2","" + meetlat22 + ":" +  meetlong2);
							m.put("isbusy22", isbusy22);
							m.put("isbusy2text2", isbusy2text2);
							m.put("text2", text2);
							m.put("search2", search2);
							m.put("isactive2", isactive2);
							m.put("error2", error22);
							data2.add(m);
							trueFalse = true;
		
					} else if (jsonObject.getJSONObject("1").getInt("error") == 7 ){
						// Error 7 makes onPostExecute show the no-accepted-rows text.
						error2 = 7;
						trueFalse = false;
					} else {
						trueFalse = false;
						error2 = 3;
					}
				}
			} else {
				// 91 adds no message for this list; the retry layout is left to getFavourites.
				error2 = 91;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			trueFalse = false;
		}
		return trueFalse;
	}

	@Override
	protected void onPostExecute(Boolean results) {
		// Runs on the UI thread and also hides the shared progress bar, in case this task finishes
		// first.
		bar.setVisibility(View.GONE);
		
		if (results == true) {
			// Starts fetching the accepted-row photos, which may rerun this task and rebind.
			new DownloadTask2().execute();
			tvOfferConds.setVisibility(View.VISIBLE);
			requestslist.this.addToList2(requestslist.data2);
			tvError2.setText("");
			// Success always puts the offer heading in the title and shows the request heading as
			// text when request rows are loaded.
			ab.setTitle(getResources().getString(R.string.offer_cond));
			if (data != null) {
				tvToMeReqs.setVisibility(View.VISIBLE);
			}
		} else if (results == false) {
			if (error2 == 7) {
				tvError2.setText(R.string.no_accepteds);
				// Shows dialog 3 only when the request list already shows its own empty text.
				if (tvError.getText().equals(getResources().getString(R.string.no_reqs))) {
					try {
	    				showDialog(3);
	    			} catch (Exception e) {}
				}
			} else if (error2 != 91){
				tvError2.setText(R.string.just_error);
			}
		}
	}

}

/**
 * Downloads the request rows' missing photos, saves them as rounded bitmaps and returns 1 if at
 * least one was saved.
 */
private class DownloadTask extends AsyncTask<String,Integer,Integer>{
    Bitmap bitmap=null;
    InputStream iStream=null;
    private int newValueExist = 0;
    private Boolean smthAlreadyDownloaded = false;
    @Override
    protected Integer doInBackground(String... theIds) {
        try{
        	for (int i = 0; i < ids.length; i++) {
        		// Only ids without a decodable file in imageDir are fetched, and only for the
        		// first 60 positions (indexes 0 to 59); later rows keep their placeholders.
        		if (checkImageExist(ids[i]) != true && i < 60) {
        			URL url = new URL(getResources().getString(R.string.url) + "images/" + ids[i] + ".jpeg");
	
        			// Creating an http connection to communcate with url 
        				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	
        				// Connecting to url 
        				urlConnection.connect();
        				// A failure to open the stream is ignored, and if no bitmap decodes,
        				// nothing is saved for that id.
        				try {
        					// Reading data from url 
        					iStream = urlConnection.getInputStream();
        				}catch (Exception e) {
				
        				}
        				// Creating a bitmap from the stream returned from the url 
        				bitmap = BitmapFactory.decodeStream(iStream);
        				try{iStream.close();}catch(Exception e2){}
        				urlConnection.disconnect();
	
        				// The bitmap is passed through ImageHelper.getRoundedCornerBitmap with 160
        				// before it is cached and written to disk.
        				if (bitmap != null) {
        					bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
        					newValueExist = 1;
        					saveToInternalStorage(bitmap,ids[i]);
        					smthAlreadyDownloaded = true;
        				}
        		}
        	}
        	// Reruns getFavourites once anything was saved; on that pass checkImageExist finds the
        	// saved ids, so the cycle stops once no new photo downloads.
        	if (smthAlreadyDownloaded == true && isConnected() == true) {
            	new getFavourites().execute();
            }
        }
        	catch(Exception e){}
        	finally{
        		try{iStream.close();}
        		catch(Exception e2){}
        	}
            // Returns 1 if any photo was saved in this run and 0 otherwise; any exception ends the
            // loop early.
            return newValueExist;
        }
}

/**
 * Puts the bitmap into the memory cache and writes it to imageDir/<id>.jpg, returning the
 * directory path. The bytes are PNG, and loadImageFromStorage decodes by content, so the file name
 * is what links the two.
 */
private String saveToInternalStorage(Bitmap bitmapImage, int theId){   
	if (bitmapImage != null) {
		CacheFile.addBitmapToMemoryCache(""+theId, bitmapImage);
	}
    ContextWrapper cw = new ContextWrapper(getApplicationContext());
    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
    File mypath=new File(directory,theId+".jpg");

    FileOutputStream fos = null;
    try {           
        fos = new FileOutputStream(mypath);

   // Use the compress method on the BitMap object to write image to the OutputStream
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
    } catch (Exception e) {
        e.printStackTrace();
    } 
    return directory.getAbsolutePath();
}

/**
 * Checks the memory cache first; on a miss it decodes imageDir/<id>.jpg and caches the result if
 * it is not null.
 */
private Bitmap loadImageFromStorage(String idString)
{
    ContextWrapper cw = new ContextWrapper(getApplicationContext());
try {
	Bitmap lruImage = CacheFile.getBitmapFromMemCache(idString);
		if (lruImage == null) {
			File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
			File f=new File(directory, idString+".jpg");
			FileInputStream fis = new FileInputStream(f);
			Bitmap b = BitmapFactory.decodeStream(fis);
			try{fis.close();}catch(Exception squish){}
			if (b != null) {
				CacheFile.addBitmapToMemoryCache(idString, b);
			}
			return b;
		} else {
			return lruImage;
		}
} catch (FileNotFoundException e)
{
// A missing file returns null, so setViewImage falls back to the gender placeholder.
return null;
}
}

/**
 * Decodes the whole file to decide; it returns false both when the file is missing and when its
 * contents cannot be decoded, and true only for a decodable image.
 */
private Boolean checkImageExist(int idCheck)
{
    ContextWrapper cwc = new ContextWrapper(getApplicationContext());
    Boolean b;
try {
    	File exdirectory = cwc.getDir("imageDir", Context.MODE_PRIVATE);
    	File exfile=new File(exdirectory, idCheck+".jpg");
    	FileInputStream fis = new FileInputStream(exfile);
    	Bitmap exImage = BitmapFactory.decodeStream(fis);
    	try{fis.close();}catch(Exception squish){}
    	b = (exImage != null) ? true : false;
    	return b;
} catch (FileNotFoundException e) {
	return false;
}
}

/**
 * Same download cycle as DownloadTask, applied to ids2, and it reruns getAccepteds when a photo
 * was saved.
 */
private class DownloadTask2 extends AsyncTask<String,Integer,Integer>{
	Bitmap bitmap=null;
	InputStream iStream=null;
	private int newValueExist = 0;
	private Boolean smthAlreadyDownloaded = false;
	@Override
	protected Integer doInBackground(String... theIds) {
		try{
			for (int i = 0; i < ids2.length; i++) {
				if (checkImageExist(ids2[i]) != true && i < 60) {
					URL url = new URL(getResources().getString(R.string.url) + "images/" + ids2[i] + ".jpeg");
		
					// Creating an http connection to communcate with url 
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		
						// Connecting to url 
						urlConnection.connect();
						try {
							// Reading data from url 
							iStream = urlConnection.getInputStream();
						}catch (Exception e) {
					
						}
						// Creating a bitmap from the stream returned from the url 
						bitmap = BitmapFactory.decodeStream(iStream);
						try{iStream.close();}catch(Exception e2){}
						urlConnection.disconnect();
		
						if (bitmap != null) {
							bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
							newValueExist = 1;
							saveToInternalStorage(bitmap,ids2[i]);
							smthAlreadyDownloaded = true;
						}
				}
			}
			if (smthAlreadyDownloaded == true && isConnected() == true) {
				new getAccepteds().execute();
			}
		}
			catch(Exception e){}
			finally{
				try{iStream.close();}
				catch(Exception e2){}
			}
			return newValueExist;
		}
}

/**
 * Cancels every notification the app has posted, not just one.
 */
public static void cancelNotification(Context ctx) {

    NotificationManager nMgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    nMgr.cancelAll();
}

}
