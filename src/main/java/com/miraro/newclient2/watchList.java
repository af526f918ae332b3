/*
 * Shows the signed-in user's saved list of other users. On create it reads the stored email and
 * password and posts them to the server. It parses the numbered JSON reply into parallel static
 * arrays and a list of row maps, then binds those maps to a ListView through a SimpleAdapter
 * subclass. After a successful load, a background task fetches missing profile photos into a
 * private image directory and an in-memory cache, then refreshes the adapter so rows switch from
 * the default gender icon to the photo. Location is posted to the server at start and on each
 * update while the screen is resumed, and tapping a row opens the other user's profile with that
 * row's email.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ShareActionProvider;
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

@SuppressWarnings("deprecation")
public class watchList extends Activity implements LocationListener{

	private MySimpleAdapter sAdapter;
	private static LocationManager lm;
	private ListView lvSimple;
	/**
	 * Parallel arrays filled by getFavourites for a multi-entry reply; index i in every array
	 * belongs to the same user.
	 */
	private static String[] names, surnames, emails, genders, genderonlines;
	/**
	 * ids is also read by DownloadTask to choose which photos to fetch, so it has to be set before
	 * that task starts; both success branches of getFavourites set it.
	 */
	private static int[] ages, ids;
	/**
	 * Values for the single-entry reply (error 0), whose user fields sit at the top level of the
	 * JSON instead of under a numbered key.
	 */
	protected static String names1, surnames1, emails1, genderonline, gender;
	private static double[] ratings;
	private static double ratings1;
	protected static int ages1, id;
	/**
	 * Stored password and email from the "userdetails" preferences, sent with every server
	 * request.
	 */
	private static String sp, su;
	/**
	 * Row maps handed to the adapter; each has the keys names, surnames, ages, emails, ratings,
	 * ids and gender-online.
	 */
	private static ArrayList<Map<String,Object>> data;
	private cacheFile CacheFile;
	private Location location;
	private TextView tvError;
	private ImageHelper imageHelper;
	private ProgressBar bar;
	private DialogFragment dlg;
	private LinearLayout llRetry;
	/**
	 * Set by getFavourites and read in its onPostExecute: 7 means an empty list, 91 means no
	 * reply, and 3 means any other server code.
	 */
	private static int error;
	protected ImageView userPhoto;
	protected static Intent intentMyProfile, intentOProfile;
	private String provider;
	private final int [] mphotos = {R.drawable.muserinfo1,R.drawable.muserinfo2,R.drawable.muserinfo3};
	private final int [] fphotos = {R.drawable.fuserinfo1,R.drawable.fuserinfo2,R.drawable.fuserinfo3};

@Override
protected void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	setContentView(R.layout.watchlist);
	getActionBar().setTitle("My list");

	userPhoto = (ImageView)findViewById(R.id.itemphoto);
	dlg = new DialogFragment1();
	bar = (ProgressBar)findViewById(R.id.progressBarSearch1);
	lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	Criteria crit = new Criteria();
	 // When GPS has no last fix, low power is requested so getBestProvider can pick a cheaper
	 // provider.
	 if(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null)
	 {
		 crit.setPowerRequirement(Criteria.POWER_LOW);
	 }
	 llRetry = (LinearLayout)findViewById(R.id.RetryLayout);

	 CacheFile = new cacheFile();
	 
	 // Passing false lets disabled providers be returned, so the last known location may be null;
	 // the check below skips the post in that case.
	 provider = lm.getBestProvider(crit, false);
	 location = lm.getLastKnownLocation(provider);
	 	if (location != null) 
	 	{
	 		double lng = location.getLongitude();
	 		double lat = location.getLatitude();
	 		if(isConnected())
			{
				// The order is latitude then longitude, because postLatLong reads index 0 as
				// latitude and index 1 as longitude.
				new postLatLong().execute(lat,lng);
			}
	 	}
		 
	 // Both intents live in static fields and are reused; the row click puts a fresh "oemail"
	 // extra on each tap, replacing the previous one.
	 intentOProfile = new Intent (this,otherProfile.class);
	 intentMyProfile = new Intent (this,profile.class);
	 lvSimple = (ListView)findViewById(R.id.listView11);
	 tvError = (TextView)findViewById(R.id.tvSearchError);
	 imageHelper = new ImageHelper();
	 // sp and su must be set before getFavourites runs, because its background work reads them.
	 SharedPreferences sPref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	 	sp = sPref.getString("password", "");
	 	su = sPref.getString("email", "");
	 
	 if (isConnected()) 
	 {
		// getFavourites.onPostExecute hides the bar again whatever the result.
		bar.setVisibility(ProgressBar.VISIBLE);
		new getFavourites().execute();
	 }
	 
	 else 
	 {
		 // The retry layout stays visible until a later load succeeds.
		 llRetry.setVisibility(LinearLayout.VISIBLE);
		 Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
	 }
	 
	 getActionBar().setDisplayHomeAsUpEnabled(true);
	 getActionBar().setHomeButtonEnabled(true);
}
	
/**
 * Returns true only when an active network exists and reports itself connected; a null active
 * network counts as offline.
 */
private boolean isConnected()
{
	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
			Context.CONNECTIVITY_SERVICE);
	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	return networkInfo != null && networkInfo.isConnected();
}

@Override
protected void onPause() 
{
	super.onPause(); 
	// Unregisters this listener so onLocationChanged does not fire while paused; onResume
	// registers it again.
	lm.removeUpdates(this); 
}

@Override
protected void onResume()
{
	super.onResume();
	if (isConnected())
	{
		// Updates arrive at most every 650000 ms and only after 1000 metres of movement; when
		// offline, nothing is registered.
		lm.requestLocationUpdates(provider, 650000, 1000, this);
	}
}

/**
 * Restarts the screen by finishing and relaunching its own intent, so onCreate runs the whole load
 * again; when offline it only shows a toast.
 */
public void onRetry(View v)
{
	if (isConnected())
	{
		Intent intent = getIntent();
	    finish();
	    startActivity(intent);
	}
	
	else
	{
		Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
	}
}

public void addToList (ArrayList<Map<String,Object>> listData)
{
	// "gender-online" appears twice so the photo view and the online view both get the same
	// "gender-id" style string, which MySimpleAdapter.setViewImage splits; ratings goes to
	// MyViewBinder and the rest use default text binding.
	String from[] = {"names", "surnames", "ages", "emails",  "ratings", "ids", "gender-online", "gender-online"};
	int to[] = {R.id.itemtvName, R.id.itemtvSurname, R.id.itemtvAge, R.id.itememail, R.id.ratingBar11, 
			R.id.itemid, R.id.itemphoto, R.id.imageViewOnlineAway};
	
	sAdapter = new MySimpleAdapter(this, listData, R.layout.watchitem, from, to);
	sAdapter.setViewBinder(new MyViewBinder());
	lvSimple.setAdapter(sAdapter); 
	 
	lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The email is read from the row's email TextView, so the value passed on is exactly
			// what was bound for that row.
			String oEmail = ((TextView)view.findViewById(R.id.itememail)).getText().toString();							
			intentOProfile.putExtra("oemail", oEmail);				
			startActivity(intentOProfile);
		}
	});	
}


@Override
public boolean onCreateOptionsMenu(Menu menu) 
{
	getMenuInflater().inflate(R.menu.custom_menu, menu);	
	// The share intent is attached once, when the menu is built.
	ShareActionProvider mShareActionProvider = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
    mShareActionProvider.setShareIntent(getDefaultShareIntent());
	return true;
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	switch (item.getItemId())
	{
	case android.R.id.home:
		
		onBackPressed();
		break;
		
	case R.id.action_settings:
		
		Intent intentSettings = new Intent (this,settings.class);
		startActivity(intentSettings);	
		break;
	}
	// Both handled items still fall through to the superclass, and its return value is what gets
	// returned.
	return super.onOptionsItemSelected(item);
}

/**
 * Builds a plain-text send intent whose text is the share string followed by a store page address
 * built from this app's package name, with the app name as subject.
 */
private Intent getDefaultShareIntent()
{
	String appPackageName = (getApplicationContext().getPackageName());
	Intent intent=new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, 
    		getResources().getString(R.string.share_text)+Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName));
    intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
    return intent;
}

/**
 * Each update is posted to the server when connected; otherwise the user gets a no-internet toast.
 */
@Override
public void onLocationChanged(Location loc) 
{
	double lat = loc.getLatitude();
	double lon = loc.getLongitude();
	
	if (loc != null)
	{
		if (isConnected())
		{
			new postLatLong().execute(lat,lon);
		}
		
		else
		{
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
	}
}

/**
 * Only the negative button of dialog 1 is handled, and it leaves the screen through onBackPressed.
 */
DialogInterface.OnClickListener myClickListener = new DialogInterface.OnClickListener() 
{
	public void onClick(DialogInterface dialog, int which )
	{
		switch (which)
		{
			case Dialog.BUTTON_NEGATIVE:
				onBackPressed();	
				break;
		}
	}
};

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
 * Dialog 1 is the empty-list notice shown by getFavourites when error is 7; any other id goes to
 * the default handler.
 */
protected Dialog onCreateDialog(int id)
{
	Dialog dialog = null;
	
	switch(id)
	{
		case 1:
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.no_watches_title);
			adb.setMessage(R.string.no_watches);
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setNegativeButton(R.string.no_watches_back, myClickListener);
			dialog = adb.create();
			break;

		default:
			
			dialog = super.onCreateDialog(id);
			break;
    }
	return dialog;
}

/**
 * Posts the email, password and a coordinate pair to the location script, reads the reply as text
 * and returns its "truefalse" field.
 */
private class postLatLong extends AsyncTask<Double, String, Boolean>
{		
	@Override
	protected Boolean doInBackground(Double...params)
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			
		nameValuePairs.add(new BasicNameValuePair("email", su));
		nameValuePairs.add(new BasicNameValuePair("password", sp));
		nameValuePairs.add(new BasicNameValuePair("longitude", ""+params[1]));
		nameValuePairs.add(new BasicNameValuePair("latitude", ""+params[0]));
		
		DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
		// The server base address comes from the url string resource with the script name
		// appended.
		HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"postcoarselocation.php");
		
		try 
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} 
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		
		InputStream inputStream = null;
		String result = null;
		try 
		{
			HttpResponse response = client.execute(httpPost);           
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			// Reads the whole body line by line and appends a newline after each line, so the
			// result is the full reply text.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null) 
		    {
		         sb.append(line + "\n");
		    }
		    result = sb.toString();
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
		    try
		    {
		    	if(inputStream != null)
		    	{
		    		inputStream.close();
		    	}
		    }
		    catch(Exception e)
		    {
		    }
		}
		
		// Stays false when the request failed, the body is not JSON, or the key is missing.
		Boolean trueFalse = false;
		
		if (result != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				trueFalse = jsonObject.getBoolean("truefalse");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return trueFalse; 
	}
}

/**
 * Checks the memory cache first, then the file id + ".jpg" in the private imageDir. A decoded file
 * is added to the cache so later rebinds skip the disk. Returns null when neither source has the
 * image, which makes the caller show the default icon.
 */
private Bitmap loadImageFromStorage(String idString) 
{
	Bitmap b = null;
	FileInputStream fis = null;
	ContextWrapper cw = new ContextWrapper(getApplicationContext());
	b = CacheFile.getBitmapFromMemCache(idString);
	
	if(b == null)
	{
		File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		
		try 
		{
		    File f=new File(directory, idString+".jpg");
		    fis = new FileInputStream(f);
		    b = BitmapFactory.decodeStream(fis);
		    try { fis.close(); } catch (Exception e) {}
		    
		    if(b != null)
		    {
		    	CacheFile.addBitmapToMemoryCache(idString, b);
		    }
		}
			  catch (FileNotFoundException e) 
		{
	    }
	}
	return b;
}	

/**
 * Caches the bitmap under the id string, the same key loadImageFromStorage uses, then writes PNG
 * data into id + ".jpg", the file name that the load and exists checks look for.
 */
private String saveToInternalStorage(Bitmap bitmapImage,int  theId)
{
	if(bitmapImage != null)
	{
		CacheFile.addBitmapToMemoryCache(theId+"", bitmapImage);
	}
	
	File mypath=null;
	ContextWrapper cw = new ContextWrapper(getApplicationContext());
    File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
    mypath=new File(directory,theId+".jpg");
    FileOutputStream fos = null;
	
    try 
	{           
        fos = new FileOutputStream(mypath);
        bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	    fos.close();
	    } 
	    
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	    return directory.getAbsolutePath();
}

/**
 * Decides existence by fully decoding the file, so a file that is present but does not decode
 * counts as missing and is downloaded again.
 */
private Boolean checkImageExist(int idCheck)
{
	FileInputStream exfis = null;
	Boolean exists;
	Bitmap exImage = null;
	ContextWrapper wrapper = new ContextWrapper(getApplicationContext());
	
	try
	{
		File exdirectory = wrapper.getDir("imageDir", Context.MODE_PRIVATE);
		File exfile=new File(exdirectory, idCheck+".jpg");
		exfis = new FileInputStream(exfile);
		exImage = BitmapFactory.decodeStream(exfis);
		try { exfis.close(); } catch (Exception e) {}
		if(exImage != null)
		{
			exists = true;
		}
		else
		{
			exists = false;
		}	
	}
	catch(FileNotFoundException e)
	{
		exists = false;
	}

	return exists;
}

/**
 * Walks ids and, for each user without a decodable saved image, downloads images/<id>.jpeg from
 * the server. It rounds the corners with radius 160 through ImageHelper and saves the result.
 * Returns 1 if at least one new image was saved, otherwise 0.
 */
private class DownloadTask extends AsyncTask<String, Integer, Integer>
{
	Bitmap bitmap = null;
	private int newValueExist = 0;
		
	@Override
	protected Integer doInBackground(String... theIds) 
	{
		  InputStream iStream = null;
		  
		  try 
		  {
			for (int i = 0; i < ids.length; i++)
		    {
				 if(checkImageExist(ids[i]) == false)
				 {
					 // Only the first 60 entries are fetched; later rows keep their default icon
					 // unless an image is already on disk.
					 if(i<60)
					 {
						URL url = new URL(getResources().getString(R.string.url)+"images/"+ids[i]+".jpeg");
					    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
					    
					    try
					    {
					    	// A failed connection is swallowed; the bitmap then comes out null and
					    	// nothing is saved for that id.
					    	urlConnection.connect();
					    	iStream = urlConnection.getInputStream();
					    }
					    
					    catch (Exception e1)
					    {
					    }
					    
					    bitmap = BitmapFactory.decodeStream(iStream);
					    try { iStream.close(); } catch (Exception e) {}
					    // Clearing the reference keeps the next iteration, or the finally block,
					    // from reusing a stream that is already closed.
					    iStream = null;
					    urlConnection.disconnect();
					    if(bitmap != null)
					    {
					    	bitmap = imageHelper.getRoundedCornerBitmap(bitmap, 160);
					    	// Tells onPostExecute that the list needs rebinding.
					    	newValueExist = 1;
					    	saveToInternalStorage(bitmap, ids[i]);
					    }
					}  	
				}					
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			try 
			{
				iStream.close();
			} 
			catch (Exception e) 
			{
				///this exception no body :)
			}
		}
		return newValueExist;
	}

	@Override
	protected void onPostExecute(Integer newValueExist)
	{
		if (newValueExist == 1)
		{
			// Rebinds the rows so setViewImage loads the new photos from the cache; sAdapter
			// already exists, since addToList ran before this task could finish.
			sAdapter.notifyDataSetChanged();
		}
	}
}

class MySimpleAdapter extends SimpleAdapter{

	public MySimpleAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	/**
	 * value is the gender-online string, for example "f-2-57": parts[0] "f" is the gender,
	 * parts[1] "2" the online state and parts[2] "57" the id that names the stored photo. The
	 * superclass binding runs first and is then overridden here.
	 */
	@Override
    public void setViewImage(ImageView v, String value) 
	{
		super.setViewImage(v, value);
		String[] parts = value.split("-");
		// The photo is looked up for both bound views but is only used for the photo view.
		Bitmap newBitmap = loadImageFromStorage(parts[2]);
		if (v.getId() == R.id.itemphoto) 
		{
			if(newBitmap != null)
			{
				v.setImageBitmap(newBitmap);
				// A real photo fills the view with no padding, while the default gender icons get
				// 15 px padding on every side.
				v.setPadding(0, 0, 0, 0); 
					
			}
			else
			{
				if  (parts[0].matches("m")) 
				{
					v.setImageResource(R.drawable.user_male); 
					v.setPadding(15, 15, 15, 15);
				}
				
				else  if (parts[0].matches("f"))
				{
					v.setImageResource(R.drawable.user_female); 
					v.setPadding(15, 15, 15, 15);
				}
			}
		}
		
		else if (v.getId() == R.id.imageViewOnlineAway) 
		{
			// Online states 0 and 1 both show the offline background and 2 shows online; any other
			// value leaves the background unchanged.
			if  (parts[1].matches("0")) 
			{
				v.setBackgroundResource(R.drawable.offline_drawable); 
			}
			
			else if (parts[1].matches("1"))
			{
				v.setBackgroundResource(R.drawable.offline_drawable); 
			}
			
			else if (parts[1].matches("2"))
			{
				v.setBackgroundResource(R.drawable.online_drawable); 
			}		
		}
	}
}

/**
 * Binds only the rating bar and returns false for every other view, so SimpleAdapter binds those
 * itself.
 */
class MyViewBinder implements SimpleAdapter.ViewBinder{
	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) 
	{	
		boolean result = false;

		if (view.getId() == R.id.ratingBar11) 
		{
			String stringrating = data.toString();
			// The rating arrives as a boxed double and goes through its text form, for example 3.5
			// becomes "3.5" and then 3.5f.
			double dRating = Double.valueOf(stringrating);
			float rating = new Float(dRating);
			
			((RatingBar)view).setRating(rating);
			((RatingBar)view).setOnTouchListener(new View.OnTouchListener(){
			    @Override
			    public boolean onTouch(View v, MotionEvent event){
			           // Consuming every touch and removing focus makes the bar display-only, so a
			           // tap on it still reaches the list's row click.
			           return true;
			    }
			});
			((RatingBar)view).setFocusable(false);
			
			result = true;
		}
		
		return result;
	}
}

/**
 * Posts the credentials to the favourites script. The reply is a JSON object whose keys "0", "1"
 * and so on each hold one user, and entry "1" also carries the status code that picks the branch
 * below.
 */
private class getFavourites extends AsyncTask<String, String, Boolean> 
{
	@Override
	protected Boolean doInBackground(String... params) 
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		
		nameValuePairs.add(new BasicNameValuePair("password", sp));
		nameValuePairs.add(new BasicNameValuePair("email", su));
		
		DefaultHttpClient client = new DefaultHttpClient(new BasicHttpParams());
		HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"getfavourite.php");
		try
		{
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} 
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		
		InputStream inputStream = null;
		String result = null;
		try 
		{
			HttpResponse response = client.execute(httpPost);           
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
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
		    try
		    {
		    	if(inputStream != null)
		    	{
		    		inputStream.close();
		    	}
		    }
		    
		    catch(Exception e)
		    {
		    }
		}
		
		Boolean trueFalse = false;
		
		try
		{
			if (result != null)
			{
				JSONObject jsonObject = new JSONObject(result);
				// The multi-entry case needs more than one key and error 100 in entry "1". The
				// arrays are sized by jsonObject.length() and keys 0 to length-1 are read, so
				// every top-level key must be a numbered entry.
				if(jsonObject.length()>1 && jsonObject.getJSONObject("1").getInt("error") == 100)
				{
						trueFalse = true;
						names = new String[jsonObject.length()];
						surnames = new String[jsonObject.length()];
						emails = new String[jsonObject.length()];
						ages = new int[jsonObject.length()];
						ratings = new double[jsonObject.length()];
						ids = new int[jsonObject.length()];
						genders = new String[jsonObject.length()];
						genderonlines = new String[jsonObject.length()];
						
						for (int i = 0; i < jsonObject.length(); i++)
						{
							String key = ""+i;
							names[i] = jsonObject.getJSONObject(key).getString("name");
							emails[i] = jsonObject.getJSONObject(key).getString("email");
							ages[i] = jsonObject.getJSONObject(key).getInt("age");
							ratings[i] = jsonObject.getJSONObject(key).getDouble("rating");
							surnames[i] = jsonObject.getJSONObject(key).getString("surname");
							ids[i] = jsonObject.getJSONObject(key).getInt("id");
							genders[i] = jsonObject.getJSONObject(key).getString("gender");
							// For example, gender "m", onlineaway 2 and id 57 give "m-2-57".
							genderonlines[i] = jsonObject.getJSONObject(key).getString("gender")+"-"
											  +jsonObject.getJSONObject(key).getInt("onlineaway")+"-"
											  +jsonObject.getJSONObject(key).getInt("id");
						}
						
							data = new ArrayList<Map<String, Object>>(names.length);
							Map<String, Object> m;
							for (int i = 0; i < names.length; i++) 
							{
							      m = new HashMap<String, Object>();
							      m.put("names", names[i]);
							      m.put("surnames", surnames[i]);
							      m.put("ratings", ratings[i]);
							      m.put("ages", ages[i]);
							      m.put("emails", emails[i]);
							      m.put("ids", ids[i]);
							      m.put("gender-online", genderonlines[i]);
							 
							      data.add(m);
						}
				}
					
				 else if (jsonObject.getJSONObject("1").getInt("error") == 0)
				{
						// A one-element ids array lets DownloadTask fetch this single user's
						// photo.
						ids = new int [1];
						names1 = jsonObject.getString("name");
						emails1 = jsonObject.getString("email");
						ages1 = jsonObject.getInt("age");
						id = jsonObject.getInt("id");
						ids[0] =  jsonObject.getInt("id");
						gender =  jsonObject.getString("gender");
						ratings1 = jsonObject.getDouble("rating");
						surnames1 = jsonObject.getString("surname");
						genderonline = jsonObject.getString("gender")+"-"
								  +jsonObject.getInt("onlineaway")+"-"
								  +jsonObject.getInt("id");
						
						data = new ArrayList<Map<String, Object>>(1);
						Map<String, Object> m;
						m = new HashMap<String, Object>();
						m.put("names", names1);
						m.put("surnames", surnames1);
						m.put("ratings", ratings1);
						m.put("ages", ages1);
						m.put("emails", emails1);
						m.put("gender-online", genderonline);
						m.put("ids", id);
						
						data.add(m);
						trueFalse = true;
				}
			   
				else if (jsonObject.getJSONObject("1").getInt("error") == 7)
				{
					 // No saved users; onPostExecute shows dialog 1 and the empty-list text.
					 error = 7;
					 trueFalse = false;
				}
				else
				{
					trueFalse = false;
					error = 3;
				}
			}
			else
			{
				// No readable reply; onPostExecute shows the retry layout.
				error = 91;
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}		
		return trueFalse; 
	}

	@Override
	protected void onPostExecute (Boolean results)
	{
	    bar.setVisibility(ProgressBar.GONE);
		
		if (results == true)
		{
			// Runs on the thread-pool executor so the download does not queue behind other
			// AsyncTasks that use the serial default.
			new DownloadTask().executeOnExecutor(THREAD_POOL_EXECUTOR);
			llRetry.setVisibility(LinearLayout.GONE);
			addToList(data);
			tvError.setText("");	
		}
		
		else if (results == false)
		{
			if (error == 7)
			{
				try
				{
					// Any failure to show the dialog is swallowed; the text view below still shows
					// the empty-list message.
					showDialog(1);
				}
				
				catch (Exception e)
				{
				//nobody :) 
				}
				tvError.setText(R.string.no_watches);
			}
			
			else if (error == 91)
			{
				Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
				llRetry.setVisibility(LinearLayout.VISIBLE);
			}
			
			else
			{
			    // Covers error 3 and any other code left in the static error field.
			    Toast.makeText(getApplicationContext(), R.string.just_error, Toast.LENGTH_SHORT).show();
				tvError.setText(R.string.just_error);
			}
		}
	}
	
}
}
