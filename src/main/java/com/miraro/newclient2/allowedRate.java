/*
 * Shows the users the signed-in user may rate, and sends one rating per user, taking each rated
 * user off the list. onCreate checks the network and starts getAllowedRates, which posts the saved
 * email and password and parses the JSON reply into the static arrays and the row list data. Its
 * onPostExecute starts DownloadTask to fetch avatars and calls addToList to bind MySimpleAdapter.
 * A rating or remove tap calls removeListElement, which starts the rate task and rebuilds the
 * adapter. Data is passed between the tasks, the adapter and the handlers only through the static
 * fields, so each step expects the one before it to have filled them.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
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
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class allowedRate extends Activity {

	/**
	 * One map per row, with keys such as "names", "emails", "ids", "gender-online" and "search".
	 * getView reads it by adapter position, so its order and size must match names.
	 */
	private static  ArrayList<Map<String, Object>> data;
	/**
	 * The length of names is the adapter's item count; the text of each row comes from data, not
	 * from these arrays.
	 */
	private static  String[] names, surnames, emails, genders, genderonlines, searches;
	/**
	 * ids is what DownloadTask walks to fetch avatars; it is only filled by getAllowedRates.
	 */
	private static  int[] ages, ids,rateCounts;
	private static  double[] ratings;
	protected static Intent intentMain;
	/**
	 * The saved password and email, sent with every request; each falls back to "" when it is not
	 * stored.
	 */
	private static  String sp, su;
	/**
	 * Result code from getAllowedRates: 7 means no users to rate, 91 means no reply body was read,
	 * and 3 means any other server error. onPostExecute picks the message from it.
	 */
	private static  int error;
	
	/**
	 * Written on the background threads of both tasks; only rate.onPostExecute reads it.
	 */
	private Boolean offline = false;
	private LinearLayout llRetry, llError;
	private ProgressBar bar; 
	private TextView tvError; 
	private static ListView lvSimple;
	private static MySimpleAdapter sAdapter;
	/**
	 * Single-user values, filled only by the branch of getAllowedRates where key "1" reports error
	 * 0.
	 */
	protected static  int id, rateCount;
	protected static  String surnames1, names1, emails1, gender, genderonline, search;
	protected static  int ages1;
	private static double ratings1;
	private DialogFragment dlg;
	protected ImageView userPhoto;
	/**
	 * In-memory bitmap cache keyed by the user id as a string, checked before the image files.
	 */
	private cacheFile CacheFile;
    private ImageHelper imageHelper;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allowedrate);

		this.dlg = new DialogFragment1();
		getActionBar().setTitle("Rate");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		intentMain = new Intent(this, mapaccepteds.class);

		// Reads the credentials once per launch; a retry restarts the activity and so reads them
		// again.
		SharedPreferences sPref=getSharedPreferences("userdetails",Context.MODE_PRIVATE);
		sp = sPref.getString("password", "");
		su = sPref.getString("email", "");

		llRetry = (LinearLayout)findViewById(R.id.RetryLayout3);
		llError = (LinearLayout)findViewById(R.id.errorLayout);
		lvSimple = (ListView) findViewById(R.id.listView11);
		tvError = (TextView)findViewById(R.id.tvSearchError);
        userPhoto=(ImageView)findViewById(R.id.itemphoto);
		bar = (ProgressBar)findViewById(R.id.progressBarSearch1);
		this.imageHelper = new ImageHelper();
		this.CacheFile = new cacheFile();

		// The fetch runs only when a network is up; otherwise the retry layout is shown and
		// nothing is loaded until onRetry restarts the activity.
		if(isConnected()){
			bar.setVisibility(View.VISIBLE);
			new getAllowedRates().execute();
		}else{
			llRetry.setVisibility(View.VISIBLE);
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
		// Clears notification id 5 each time this screen is created.
		cancelNotification(this);
		
	}  

	/**
	 * Restarts the screen with its own intent, so onCreate runs again and repeats the fetch; it
	 * stays put and only shows a toast while offline.
	 */
	public void onRetry(View v){
		if(isConnected()){
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}else{
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * True only when an active network exists and reports itself connected; getActiveNetworkInfo
	 * returns null when there is no default network.
	 */
	private boolean isConnected(){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else {
			return false;    
		}
	}

	/**
	 * Opens the dashboard on top of this screen without finishing it.
	 */
	public void onBack(View v){
		Intent intentDashboard=new Intent(this,dashBoard.class);
		startActivity(intentDashboard);
	}

	/**
	 * The listData argument is not read: row count comes from names and row content from the
	 * static data list.
	 */
	public void addToList(ArrayList<Map<String, Object>> listData){
		sAdapter = new MySimpleAdapter(this, R.layout.rateitem, names);
		lvSimple.setAdapter(sAdapter);
	}
	/**
	 * Sends the rating for the row and then drops the row. rating is rounded half up, e.g. 3.5
	 * stars becomes 4; the remove button passes 0.
	 */
	private void removeListElement(final int element, float rating){
		int theRate = Math.round(rating);
		// The email and id must be read before data.remove below, or the request would go out for
		// the row that slides into this position.
		new rate().execute(data.get(element).get("emails").toString(), data.get(element).get("ids")+"", theRate+"");
		// Only the length matters, since getView reads data: with 3 rows, removing position 1
		// leaves names.length 2 and data rows 0 and the old row 2 at position 1.
		names = new String[names.length-1];
		data.remove(element);
		// A new adapter rebinds every row, so each row's listener captures its new position after
		// the shift.
		sAdapter = new MySimpleAdapter(this, R.layout.rateitem, names);
		lvSimple.setAdapter(sAdapter);
		// Shows the empty layout at once; rate.onPostExecute adds the empty-list text once the
		// server confirms.
		if(names.length == 0){
			llError.setVisibility(View.VISIBLE);
		}else if(names.length > 0){
			llError.setVisibility(View.GONE);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.req_menu, menu);
		return(true);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		Intent intent;
		switch(item.getItemId()){
		case R.id.action_settings:intent=new Intent(this,settings.class);startActivity(intent);break;
		case R.id.action_help:intent=new Intent(this,help.class);startActivity(intent);break;
		case android.R.id.home: onBackPressed(); break;
		}
		return(super.onOptionsItemSelected(item));
	} 
	/**
	 * Binds rows of R.layout.rateitem; the String array passed in only sets how many rows there
	 * are.
	 */
	class MySimpleAdapter extends ArrayAdapter<String> {
		Context ctx;
		public MySimpleAdapter(Context context, int textViewResourceId,
				String[] objects) 
		{
			super(context, textViewResourceId, objects);
			ctx = context;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given and inflates only when convertView is null.
			View row = convertView;
			if (row == null)
			{
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.rateitem, parent, false);
			}
			TextView tvName = (TextView)row.findViewById(R.id.itemtvName);
			tvName.setText(data.get(position).get("names").toString());
			TextView tvSurname = (TextView)row.findViewById(R.id.itemtvSurname);
			tvSurname.setText(" "+data.get(position).get("surnames").toString());
			TextView tvEmail = (TextView)row.findViewById(R.id.itememail);
			tvEmail.setText(data.get(position).get("emails").toString());
			TextView tvId = (TextView)row.findViewById(R.id.itemid);
			tvId.setText(data.get(position).get("ids").toString());
			TextView tvSearch = (TextView)row.findViewById(R.id.tvSearch1);
			tvSearch.setText(data.get(position).get("search").toString());
			ImageView v = (ImageView) row.findViewById(R.id.itemphoto);
            ImageView ivOnlineAway = (ImageView) row.findViewById(R.id.imageViewOnlineAway);
            // The value is "gender-onlinestatus-id", e.g. "f-2-17" splits into ["f","2","17"]: 17
            // picks the avatar file, f the placeholder, 2 the status colour.
            String[] parts = data.get(position).get("gender-online").toString().split("-");
            // A cached or stored avatar is shown without padding; otherwise a gender placeholder
            // with 15 px padding is used.
            Bitmap newBitmap = loadImageFromStorage(parts[2]);
            if(newBitmap != null){
                v.setImageBitmap(newBitmap);
                v.setPadding(0, 0, 0, 0);
            }else{
                // matches compares the whole string, so only exactly "m" or "f" set a placeholder;
                // any other value leaves the image view as it was.
                if(parts[0].matches("m")){
                    v.setImageResource(R.drawable.user_male);
                    v.setPadding(15, 15, 15, 15);
                }else if(parts[0].matches("f")){
                    v.setImageResource(R.drawable.user_female);
                    v.setPadding(15, 15, 15, 15);
                }
            }
			// Status colour: 0 grey, 1 yellow, 2 light green; other values leave the background
			// unchanged.
			if(parts[1].matches("0")){
                ivOnlineAway.setBackgroundColor(Color.GRAY);
            }else if(parts[1].matches("1")){
                ivOnlineAway.setBackgroundColor(Color.YELLOW);
            }else if(parts[1].matches("2")){
                ivOnlineAway.setBackgroundColor(getResources().getColor(android.R.color.holo_green_light));
            }
			// The position is captured when the row is bound; the listeners below act on the row
			// at that index in data.
			final int itemPosition = position;
			final Toast noInternetToast = Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT);
			noInternetToast.setGravity(Gravity.CENTER, 0, 0);
			RatingBar rb = (RatingBar)row.findViewById(R.id.ratingBar211);
			ImageButton ibRemove = (ImageButton)row.findViewById(R.id.ibRemove);
			ibRemove.setTag(position);
			ibRemove.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The network is checked before removing, because removeListElement drops the
					// row before the server has answered.
					if(isConnected()){
						removeListElement(itemPosition, 0);
					}else{
						noInternetToast.show();
					}
				}
			});
			rb.setTag(position);
			rb.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
				
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					// Only a user's touch counts, so setting the bar from code does not send a
					// rating.
					if(fromUser){
						if(isConnected()){
							removeListElement(itemPosition, rating);
						}else{
							noInternetToast.show();
						}
					}
				}
			});
			
			return row;
		}
	}
	/**
	 * Puts the bitmap into the memory cache, then writes it to the app-private "imageDir" as
	 * "<id>.jpg". The bytes are PNG, and BitmapFactory decodes by content, so loading still works.
	 */
	private String saveToInternalStorage(final Bitmap bitmapImage, final int theId){ 
        if (bitmapImage != null){
            CacheFile.addBitmapToMemoryCache(theId + "", bitmapImage);
        }
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath=new File(directory,theId+".jpg");
        FileOutputStream fos = null;
        try {           
            fos = new FileOutputStream(mypath);
            // A write failure is printed and swallowed, so the memory cache can hold an image that
            // has no file.
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the directory path whether or not the write succeeded.
        return directory.getAbsolutePath();
    }
	/**
	 * Looks in the memory cache first, then decodes "<id>.jpg" from imageDir and caches it. It
	 * returns null for a missing file or one that does not decode, and getView then shows the
	 * placeholder.
	 */
	private Bitmap loadImageFromStorage(final String idString){
        //get context wrapper
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        Bitmap lruImage = CacheFile.getBitmapFromMemCache(idString);
        if(lruImage == null){
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            try {
                File f=new File(directory, idString + ".jpg");
                FileInputStream fis = new FileInputStream(f);
                Bitmap b = BitmapFactory.decodeStream(fis);
                try { fis.close(); } catch (Exception e) {}
                if(b != null){
                    CacheFile.addBitmapToMemoryCache(idString, b);
                }
                return b;
            }catch (FileNotFoundException fnfe) {
                return null;
            }
        }else{
            return lruImage;
        }
    }
    /**
     * True only when the file exists and decodes to a bitmap, so a corrupt file counts as absent
     * and is downloaded again.
     */
    private Boolean checkImageExist(final int idCheck){
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        Boolean b;
        try {
            File exdirectory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File exfile=new File(exdirectory, idCheck + ".jpg");
            FileInputStream exfis = new FileInputStream(exfile);
            Bitmap exImage = BitmapFactory.decodeStream(exfis);
            try { exfis.close(); } catch (Exception e) {}
            if(exImage!=null){
                b = true;
            }else{
                b = false;
            }
        }catch (FileNotFoundException fnfe) {
            b = false;
        }
        return b;
    }
    /**
     * Runs on THREAD_POOL_EXECUTOR so avatar downloads do not wait behind the rate tasks on the
     * default serial executor.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Integer> {
        private int newValueExist = 0;
        Bitmap bitmap= null;
        @Override
        protected Integer doInBackground(String... theIds) {
            InputStream iStream = null;
            try {
                for(int i=0; i<ids.length; i++) {
                    // Only the first 60 entries of ids are considered, and only those with no
                    // decodable local file.
                    if(!checkImageExist(ids[i]) && i<60) {
                        // Download Image from URL
                        URL url = new URL(getResources().getString(R.string.url) + "images/" + ids[i] + ".jpeg");
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        try {
                            // A failed connect is swallowed and the loop goes on; if no bitmap
                            // decodes, nothing is saved for that id.
                            urlConnection.connect();
                            iStream = urlConnection.getInputStream();
                        } catch (Exception e) {

                        }
                        // Decode Bitmap
                        bitmap = BitmapFactory.decodeStream(iStream);
                        try { iStream.close(); } catch (Exception e) {}
                        iStream = null;
                        urlConnection.disconnect();
                        if (bitmap != null) {
                            // Corners are rounded with radius 160 before saving, so both caches
                            // hold the rounded image.
                            bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
                            // Set when at least one new avatar was saved, so the list is refreshed
                            // only if something changed.
                            newValueExist = 1;
                            saveToInternalStorage(bitmap, ids[i]);
                        }
                    }
                }
            }catch (Exception e) {
                try {
                    iStream.close();
                } catch (Exception e1) {

                }
            } finally {
                try {
                    iStream.close();
                } catch (Exception e) {

                }
            }
            return newValueExist;
        }

        @Override
        protected void onPostExecute(Integer newValueExist) {
            if (newValueExist == 1) {
                // sAdapter is already set: addToList ran on the UI thread right after this task
                // started, and onPostExecute is queued on that same thread later.
                sAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * NotificationManager.cancel(int) removes the notification with id 5 and no tag, if it is
     * showing.
     */
    public static void cancelNotification(Context ctx) {

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(5);
    }

	private class getAllowedRates extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("password", sp));
			nameValuePairs.add(new BasicNameValuePair("email", su));
			HttpParams httpParams = new BasicHttpParams();

			DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"allowed_rate.php");


			try {
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			InputStream is = null;
			String result = null;
			JSONObject jsonObject=null;

			try
			{

				// Any network or read failure leaves result null, which is reported below as error
				// 91 and shows the retry layout.
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// Each line gets "\n" back, since readLine strips the line ends.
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
					if(is != null){
						is.close();
					}
				}
				catch(Exception ex){}
			}

			Boolean truefalse = false;
			try{
				if(result!=null){
					offline = true;
					jsonObject=new JSONObject(result);
					// The reply is an object keyed "1".."n", one user per key; the list branch
					// needs more than one key and error 100 on key "1".
					if(jsonObject.length()>1 && jsonObject.getJSONObject("1").getInt("error")==100){
						truefalse = true;
						names = new String[jsonObject.length()]; 
						surnames = new String[jsonObject.length()]; 
						emails = new String[jsonObject.length()]; 
						ages = new int[jsonObject.length()]; 
						ratings = new double[jsonObject.length()]; 
						ids = new int[jsonObject.length()]; 
						genders = new String[jsonObject.length()];
						genderonlines = new String[jsonObject.length()];
						searches = new String[jsonObject.length()];
						rateCounts = new int[jsonObject.length()]; 
						// Keys are read in reverse: with 3 entries count goes 4→3,2,1, so index 0
						// holds key "3" and index 2 holds key "1".
						int count = jsonObject.length()+1;
						for(int i=0; i<jsonObject.length(); i++){
							count--;
							String key = count+"";
							names[i] = jsonObject.getJSONObject(key).getString("name");
							emails[i] = jsonObject.getJSONObject(key).getString("email");
							ages[i] = jsonObject.getJSONObject(key).getInt("age");
							ratings[i] = jsonObject.getJSONObject(key).getDouble("rating");
							rateCounts[i] = jsonObject.getJSONObject(key).getInt("ratings_count");
							surnames[i] = jsonObject.getJSONObject(key).getString("surname");
							ids[i] = jsonObject.getJSONObject(key).getInt("id");
							genders[i] = jsonObject.getJSONObject(key).getString("gender");
							genderonlines[i] = jsonObject.getJSONObject(key).getString("gender") + "-" + jsonObject.getJSONObject(key).getInt("onlineaway")+ "-" + jsonObject.getJSONObject(key).getInt("id");
							searches[i] = jsonObject.getJSONObject(key).getString("search");
							// "other" becomes an empty string; any other value gets a "   -   "
							// separator so it reads as a suffix in the row.
							if(searches[i].matches("other")){
								searches[i] = "";
							}else{
								searches[i] = "   -   "+searches[i];
							}
						}
						data= new ArrayList<Map<String, Object>>(names.length);
						Map<String, Object> m;
						for(int i = 0; i < names.length; i++) {
							m = new HashMap<String, Object>();
							// Two trailing spaces separate the name from the surname in the row's
							// text.
							m.put("names", names[i] + "  ");
							m.put("surnames", surnames[i]);
							m.put("ratings", ratings[i]);
							m.put("ages", ages[i]);
							m.put("emails", emails[i]);
							m.put("ids", ids[i]);
							m.put("gender-online", genderonlines[i]);
							m.put("search", searches[i]);
							m.put("rateCount", rateCounts[i]);
							m.put("ratings_0", 0);
							data.add(m);
						}
						return truefalse;

					}else if(jsonObject.getJSONObject("1").getInt("error")==0){

						names = new String[1];
						ids = new int[1];
						names1 = jsonObject.getString("name");
						names[0] = jsonObject.getString("name");
						emails1 = jsonObject.getString("email");
						ages1 = jsonObject.getInt("age");
						id = jsonObject.getInt("id");
						ids[0] = jsonObject.getInt("id");
						gender = jsonObject.getString("gender");
						ratings1 = jsonObject.getDouble("rating");
						surnames1 = jsonObject.getString("surname");
						genderonline = jsonObject.getString("gender")+"-"+jsonObject.getInt("onlineaway")+ "-" + jsonObject.getInt("id");
						search = jsonObject.getString("search");
						rateCount = jsonObject.getInt("ratings_count");
						if(search.matches("other")){
							search = "";
						}else{
							search = "   -   "+search;
						}
						data= new ArrayList<Map<String, Object>>(1);
						Map<String, Object> m = new HashMap<String, Object>();
						m.put("names", names1);
						m.put("surnames", surnames1);
						m.put("ratings", ratings1);
						m.put("ages", ages1);
						m.put("emails", emails1);
						m.put("gender-online", genderonline);
						m.put("ids", id);
						m.put("search", search);
						m.put("rateCount", rateCount);
						m.put("ratings_0", 0);
						data.add(m);
						return true;

					}else{
						// Error 7 is shown as an empty-list message; any other code is stored as 3
						// and shown as a generic error.
						if(jsonObject.getJSONObject("1").getInt("error")==7){
							error = 7;
							return false;
						}else{
							error = 3;
							return false;
						}
					}
				}else{
					error = 91;
					offline = false;
				}
			}catch (JSONException e) {
				e.printStackTrace();
			}
			return truefalse;
		}

		@Override
		protected void onPostExecute(Boolean results) {
			// Both the progress bar and retry layout are hidden first, and the branches below show
			// whichever layout fits.
			bar.setVisibility(View.GONE);
			llRetry.setVisibility(View.GONE);
			if(results){
				// Avatars start loading before the adapter exists; rows show placeholders until
				// DownloadTask refreshes the list.
				new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				addToList(data);
				tvError.setText("");
				llError.setVisibility(View.GONE);
			}
			else if(!results){
				if(error==7){
					llError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.no_alloweds_rate);
				}
				else if(error==91){
					llRetry.setVisibility(View.VISIBLE);
				}
				else{
					llError.setVisibility(View.VISIBLE);
					tvError.setText(R.string.just_error);
				}
			}
		}
	}
    private class rate extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("email", su));
            nameValuePairs.add(new BasicNameValuePair("password", sp));
            nameValuePairs.add(new BasicNameValuePair("oemail", params[0]));
            nameValuePairs.add(new BasicNameValuePair("oid", params[1]));
            nameValuePairs.add(new BasicNameValuePair("response", params[2]));
            HttpParams httpParams = new BasicHttpParams();

            DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"rate.php");


            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            InputStream is = null;
            String result = null;
            JSONObject jsonObject=null;

            try
            {

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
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
                    if(is != null){
                        is.close();
                    }
                }
                catch(Exception ex){}
            }

            try{
                if(result!=null){
                    // A reply body was read, so a failure from here on is shown as a plain error
                    // rather than a lost connection.
                    offline = false;
                    jsonObject=new JSONObject(result);
                    return jsonObject.getBoolean("truefalse");
                }else{
                    offline = true;
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean results) {
            // The row was already removed before this request, so success only adds the empty-list
            // text once names is empty.
            if(results){
                if(names.length == 0){
                    llError.setVisibility(View.VISIBLE);
                    tvError.setText(R.string.no_alloweds_rate2);
                }
            }
            else if(!results){
                // Here offline is true only when no reply body was read at all. A reply that
                // failed to parse counts as a plain error.
                if(offline){
                    Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(), R.string.just_error2, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
