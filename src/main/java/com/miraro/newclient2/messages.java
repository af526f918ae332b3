/*
 * Shows the user's list of conversations from a local store, keeps it current, and listens for
 * incoming chat messages over XMPP. onCreate reads the stored credentials from the "userdetails"
 * preferences, fills the list through sql.getNameId, starts a background photo download, posts the
 * last known location and calls connect(). connect's worker thread logs in and hands the
 * connection to setConnection, which installs a chat-message listener. Messages from known senders
 * are stored directly; unknown senders go through getDatas, which asks the server for a name
 * first. Every stored message leads to refreshList on the UI thread, which rebuilds the adapter.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.harmony.javax.security.sasl.SaslException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class messages extends Activity implements LocationListener{
	
	/**
	 * Rows shown in the list; each map carries "names", "ids" and "messages", as bound in
	 * addToList. refreshList clears and refills this same list object.
	 */
	private ArrayList<HashMap<String, String>> data;
	private static ListView lvSimple;
	private sqlData sql;
	private sqlData2 sql2;
	private cacheFile CacheFile;
	private LinearLayout llNoMess;
	/**
	 * su and sp hold the "email" and "password" preferences. su keys every local query, and both
	 * are sent with each form post.
	 */
	private String su,sp;
	/**
	 * The "id" preference, used as the XMPP login name and as the owner key for spam lookups in
	 * sql2.
	 */
	private String myid;
	private TextView tvError;
	private Handler mHandler = new Handler();
	protected Intent intentXmpp;
	private Intent intentMain;
	/**
	 * Written from connect's worker thread through setConnection and read on the UI thread in
	 * onResume and onDestroy, so it is volatile.
	 */
	private volatile XMPPConnection connection;
	/**
	 * Last worker thread started by connect; connect checks whether it is still alive before
	 * starting another.
	 */
	private Thread connecting;
	/**
	 * HOST and SERVICE both come from the same string resource in onCreate; connect reads them, so
	 * they must be set before it runs.
	 */
	public static String HOST;
    public static String SERVICE;
    /**
     * Standard XMPP client port.
     */
    public final static int PORT = 5222;	
    private ImageHelper imageHelper;
    private static LocationManager lm;
    private Location location;
    /**
     * Chosen once in onCreate and reused by onResume when it requests updates.
     */
    private String provider;
    private MySimpleAdapter sAdapter;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);	
		// Assigned before connect() at the end of onCreate, because the connection thread reads
		// them.
		HOST = getResources().getString(R.string.chat_url);
		SERVICE = getResources().getString(R.string.chat_url);
				
		getActionBar().setTitle("Messages");
		sql = new sqlData(this);
		sql2 = new sqlData2(this);
		lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		// With no cached GPS fix, the criteria ask for low power, steering getBestProvider away
		// from GPS; with a cached fix they stay unrestricted. The false argument lets a disabled
		// provider be returned.
		if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) { 
			crit.setPowerRequirement(Criteria.POWER_LOW);
		}
		imageHelper = new ImageHelper();
		CacheFile = new cacheFile();
		provider = lm.getBestProvider(crit, false);
	    // Null when the provider has never had a fix, and then no position is posted.
	    location = lm.getLastKnownLocation(provider);
	    if(location != null) {
	    	double longitude = location.getLongitude();
	    	double latitude = location.getLatitude();
	    	if(isConnected()){
	    	new postLatLong().execute(latitude, longitude);
	    	}
    	}
		intentMain = new Intent(this, dashBoard.class);
		intentXmpp = new Intent(this, xmpp.class);
		lvSimple = (ListView) findViewById(R.id.listView11);
		llNoMess = (LinearLayout) findViewById(R.id.errorLayout);
		tvError = (TextView) findViewById(R.id.tvSearchError);
		// Missing preferences default to empty strings, which then go to the store, the server and
		// the login unchanged.
		SharedPreferences settings1 = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		sp = settings1.getString("password", "");
		su = settings1.getString("email", "");
		myid = settings1.getString("id", "");		
		data = sql.getNameId(su);
		// An empty store shows the error layout with the no_messages text instead of the list.
		if(!data.isEmpty()) {
			addToList(data);
			llNoMess.setVisibility(View.GONE);
		}else{
			llNoMess.setVisibility(View.VISIBLE);
			tvError.setText(getResources().getString(R.string.no_messages)+"  ");
		}
		if(!isConnected()) {
			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
		}
		// The user is now looking at messages, so the stored counter is reset and all of this
		// app's notifications are cancelled.
		clearMessNotiCount();
		// Runs even when offline; its network failures are swallowed inside the task.
		new DownloadTask().execute();
		cancelNotification(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	    getActionBar().setHomeButtonEnabled(true);
	    // Called last because the thread needs HOST, SERVICE, myid and sp, all set above.
	    connect(); 
	    
	}
	
	/**
	 * True only when an active network exists and reports itself connected; every network action
	 * in this class checks it first.
	 */
	private boolean isConnected() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	    getSystemService(Activity.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected())
	            return true;
	        else
	            return false;   
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the updates requested in onResume, so no location callbacks arrive while paused.
		lm.removeUpdates(this);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if(isConnected()) {
			// At most one update every 650000 ms (650 s, about 10 min 50 s) and only after moving
			// 1000 m; requested only when online.
			lm.requestLocationUpdates(provider, 650000, 1000, this);
		}
		// If the store throws IllegalStateException, data keeps its previous contents.
		try{
		data = sql.getNameId(su);	
		}catch(IllegalStateException e){}
		// Only hides the empty-state layout; it is not shown again here when the list is empty.
		if(!data.isEmpty()) {
			addToList(data);	
			llNoMess.setVisibility(View.GONE);
		}
		// Online with no live connection: reconnect (connect itself refuses a second thread).
		// Offline with a live connection: disconnect it, and ignore a NotConnectedException.
		if(isConnected() && (connection == null || !connection.isConnected())) { connect(); } else if(connection!=null) {if(!isConnected()) {if(connection.isConnected()) {try {connection.disconnect(); } catch (SmackException.NotConnectedException e) {}}}}
	}
	
	
	public void onBack(View v) {
        onBackPressed();
    }
	
	
	public void addToList(ArrayList<HashMap<String, String>> items){
		// "ids" appears twice: once as text in itemId3 and once for the image view, where
		// MySimpleAdapter.setViewImage turns the id into the cached photo.
		final String[] from = new String[] { "names", "ids", "messages", "ids"};
		final int[] to = new int[] { R.id.itemTvName3, R.id.itemId3, R.id.message3, R.id.messitemphoto};
		// A new adapter is built on every call rather than updating the existing one.
		sAdapter = new MySimpleAdapter(this, items,
				R.layout.messagesitem, from,
				to);
		lvSimple.setAdapter(sAdapter);
		lvSimple.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
            	// The id and name are read back from the clicked row's views, not from data. They
            	// are put on the shared intentXmpp, so each click overwrites the previous extras.
            	String oid = ((TextView) view.findViewById(R.id.itemId3)).getText().toString();
            	String theOName = ((TextView) view.findViewById(R.id.itemTvName3)).getText().toString();
            	intentXmpp.putExtra("oid", oid);
            	intentXmpp.putExtra("oName", theOName);
            	startActivity(intentXmpp);
            }             
        });
		sAdapter.notifyDataSetChanged();
		lvSimple.invalidateViews();
	}
	
	
	@Override
	public void onBackPressed() {
	    // When the launching intent carries "fromService", back opens dashBoard instead of the
	    // default back behaviour.
	    if (getIntent().hasExtra("fromService")){
	    	startActivity(intentMain);
	    } else {	    	
	      super.onBackPressed();
	    }
	}
	
	
	/**
	 * Looks in the memory cache first, then decodes imageDir/<id>.jpg and caches the result.
	 * Returns null when the file is missing, and the adapter then shows the placeholder.
	 */
	private Bitmap loadImageFromStorage(String idString) {   
		ContextWrapper cw = new ContextWrapper(getApplicationContext());
		File directory;
		Bitmap b=CacheFile.getBitmapFromMemCache(idString);
		
		if(b==null){
		try {
		     directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		     File f = new File(directory, idString +".jpg");
		     FileInputStream fis = new FileInputStream(f);
		     b = BitmapFactory.decodeStream(fis);
		     try { fis.close(); } catch (IOException e) {}
		     if(b!=null){CacheFile.addBitmapToMemoryCache(idString, b);}
		}catch (FileNotFoundException e)
		{
			return null;
		}}
		return b;
	}
	
	
	@Override
	public void onLocationChanged(Location loc) {
		// Sends each new position to the server when online; otherwise it only shows the
		// no-internet toast.
		double latitudeU = loc.getLatitude();
    	double longitudeU = loc.getLongitude();
    	if(loc != null) {
    		if(isConnected()){
    		new postLatLong().execute(latitudeU, longitudeU);
    		}else{
    			Toast.makeText(getApplicationContext(),R.string.no_internet, Toast.LENGTH_SHORT).show();
    		}
    	}
	}

	/**
	 * Provider state changes are ignored; updates stop only in onPause.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_share);
        // The share action is given the intent built by getDefaultShareIntent.
        ShareActionProvider mShareActionProvider = (ShareActionProvider) item.getActionProvider();  
        mShareActionProvider.setShareIntent(getDefaultShareIntent());
        return true;
    }	
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
            	Intent intentSettings = new Intent(this, settings.class);
                startActivity(intentSettings);
                break;
            // Home repeats the "fromService" check that onBackPressed also makes, so either way it
            // leads to dashBoard for such launches.
            case android.R.id.home:
            	if (getIntent().hasExtra("fromService")){
        	    	startActivity(intentMain);
        	    } else {	    	
        	      onBackPressed();
        	    }
                break;
            default:
                break;
        }     
        // The superclass is called after handling, and its result is returned for every item.
        return super.onOptionsItemSelected(item);
    }

	private Intent getDefaultShareIntent(){
	    String appPackageName = getApplicationContext().getPackageName();
	    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");
	    // The text is the share_text resource followed by a store address built from this app's
	    // package name.
	    shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text)+Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
	    shareIntent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
	    return shareIntent;
	}
	
	
	/**
	 * Called from connect's worker thread with the logged-in connection, or with null after a
	 * failure; only a non-null connection gets the listener.
	 */
	public void setConnection(XMPPConnection connection) {
		final HashMap<String, ReferralListItem> gArrayList1 = new HashMap<String, ReferralListItem>();
		final HashMap<String, List<Message>> gArrayList2 = new HashMap<String, List<Message>>();
		
        this.connection = connection;
        if (connection != null) {
        	
        // Only chat-type messages reach the listener; other message types are not handled.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(new PacketListener() {
        	
                @Override
                public void processPacket(Packet packet) {
                	
                   org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                   
                    if (message.getBody() != null) {
                    	
                    	// For a sender like 42@host/res, the bare address 42@host splits on "@"
                    	// into "42", which parseInt turns into 42. A local part that is not digits
                    	// makes parseInt throw.
                    	String[] fromIdString = StringUtils.parseBareAddress(message.getFrom()).split("@");
                    	String chatType = StringUtils.parseResource(message.getFrom());
                    	
                    	int fromId = Integer.parseInt(fromIdString[0]);
                    	
                    	String nameFromId = sql.getNameById(fromId+"");
                    	                        		
                    	// Messages are accepted only from a positive id that sql2 has not marked
                    	// as spam for myid.
                    	if(fromId>0 && !sql2.getSpam(fromId+"", myid)){
                    	
                    	// A sender whose stored name is longer than one character and not
                    	// literally "null" is stored at once; anyone else goes to the server
                    	// lookup below.
                    	if(!nameFromId.isEmpty() && nameFromId != null && !nameFromId.matches("") && !nameFromId.matches("null") && nameFromId.length()>1) {
                     		// matches() treats the mess_req resource as a regular expression that
                     		// must match the whole body. Offer and accept bodies are stored with
                     		// fixed English text, not with the body itself.
                     		if(message.getBody().matches(getResources().getString(R.string.mess_req))) {
           	     				HashMap<String, String> queryValues = new HashMap<String, String>();
           	     				queryValues.put("id", fromId+"");	
           	                	queryValues.put("myemail", su);
           	                	queryValues.put("name", nameFromId);
           	                	queryValues.put("message", "I sent a meeting offer");
           	                	queryValues.put("who", "o");
           	                	sql.addMessage(queryValues);
           	                	// refBackground does no work in the background; its onPostExecute
           	                	// runs refreshList on the UI thread.
           	                	new refBackground().execute();
           	                	mHandler.post(new Runnable(){
                            		public void run(){
                            		}
                            	});
		           	        } else if(message.getBody().matches(getResources().getString(R.string.mess_acc))) {
		           	            HashMap<String, String> queryValues = new HashMap<String, String>();	                  
		           	            queryValues.put("id", fromId+"");
		           	            queryValues.put("myemail", su);
		           	            queryValues.put("name", nameFromId);
		           	            queryValues.put("message", "I accepted the offer");
		           	            queryValues.put("who", "o");
		           	            sql.addMessage(queryValues);
		           	            new refBackground().execute();
		           	            mHandler.post(new Runnable(){
                            		public void run(){
                            		}
                            	});
		           	        } else {
			           	        HashMap<String, String> queryValues = new HashMap<String, String>();
			           	        queryValues.put("id", fromId+"");
			           	        queryValues.put("myemail", su);
			           	        queryValues.put("name", nameFromId);
			           	        queryValues.put("message", message.getBody());
			           	        queryValues.put("who", "o");
			           	        sql.addMessage(queryValues);
			           	        new refBackground().execute();
			           	        mHandler.post(new Runnable(){
                            		public void run(){
                            		}
                            	});
		           	        }
                        }else{
	                    	// An unknown sender's message is stored only if the name lookup can
	                    	// start; while offline it is not stored.
	                    	if(isConnected()){
	                    		new getDatas().execute(fromId+"" , message.getBody());
	                    	}
                    	}
                    }
                    }
                            }      
        }, filter);
        }
    }
	
	
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // The connection may be null or already closed, so any exception here is ignored
	        // before both stores are closed.
	        try{
	        connection.disconnect();
	        }catch(Exception e){}
	        sql2.close();
	        sql.close();
	    }
	 
	
	 
	 
	 public void connect () 
	 {
		 // onCreate and onResume both call it: one connection at a time
		 if(connecting != null && connecting.isAlive()) return;
		 final Thread t = new Thread(new Runnable() {
	             public void run() {
	                 ConnectionConfiguration connConfig = new ConnectionConfiguration(HOST, PORT, SERVICE);
	                 // The connection must use TLS; a server without it fails to connect.
	                 connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
	                 // login sends no presence: the server answers it with offline messages and subscription requests, lost unless the listener and the roster are there
	                 connConfig.setSendPresence(false);
	                 // This local variable shadows the field; the field changes only through
	                 // setConnection.
	                 XMPPTCPConnection connection = new XMPPTCPConnection(connConfig);   
	                 
	                 try {
	                     connection.connect();
	                 } catch(XMPPException e) {
	                 	setConnection(null);
	                 } catch (SmackException e) {
	 					e.printStackTrace();
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 				}
	                 
	                 try {
	                     // Logs in with myid as the user name and sp as the password, both read in
	                     // onCreate.
	                     connection.login(myid, sp);
	                     setConnection(connection);
	                     Roster roster = connection.getRoster();
	                     roster.getEntries();
	                     // Presence goes out only after setConnection has added the listener and
	                     // the roster has been fetched.
	                     Presence presence = new Presence(Presence.Type.available);
	                     connection.sendPacket(presence);
	                 } catch(XMPPException e) {
	                 	try {connection.disconnect(); } catch (SmackException.NotConnectedException e1) {}
	                 	setConnection(null);
	                 } catch (SaslException e) {
	 					e.printStackTrace();
	 				} catch (SmackException e) {
	 					e.printStackTrace();
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 				}
	             }
	         });
		 t.start(); connecting = t; }
	 
	 private void refreshList() {
   		// Refills the same list in place and rebuilds the adapter. It touches views, so it must
   		// run on the UI thread; all callers are onPostExecute methods.
   		data.clear();
   		data.addAll(sql.getNameId(su));
   		if(!data.isEmpty()) {
   			llNoMess.setVisibility(View.GONE);
   			addToList(data);	
   			}
    }
	
	 /**
	  * Static, so any Context can call it; it cancels every notification this app has posted, not
	  * only message ones.
	  */
	 public static void cancelNotification(Context ctx) {
	     String ns = Context.NOTIFICATION_SERVICE;
	     NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
	     nMgr.cancelAll();
	 }
	 
	 /**
	  * Caches the bitmap under its id string first, so loadImageFromStorage hits memory. It then
	  * writes PNG data to imageDir/<id>.jpg, the name that loadImageFromStorage and
	  * checkImageExist read; BitmapFactory detects the format from the content. With a null
	  * bitmap, compress throws and the exception is caught.
	  */
	 private String saveToInternalStorage(Bitmap bitmapImage, int theId) {
		 if(bitmapImage!=null){
			 CacheFile.addBitmapToMemoryCache(theId+"", bitmapImage);
		 }
		 ContextWrapper cw = new ContextWrapper(getApplicationContext());
		 File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		 File mypath=new File(directory,theId +".jpg");
		 FileOutputStream fos = null;
		 try {
			 fos = new FileOutputStream(mypath);
			 bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 try { if(fos != null) fos.close(); } catch (IOException e) {}
		 }
		 return directory.getAbsolutePath();
	 }
	 
	 
	 /**
	  * True only when the file exists and decodes. A file that cannot be decoded counts as
	  * missing, so DownloadTask fetches it again.
	  */
	 private Boolean checkImageExist(int idCheck){
		 Boolean b;
		 ContextWrapper exw = new ContextWrapper(getApplicationContext());
		 try {
		     File exdirectory = exw.getDir("imageDir", Context.MODE_PRIVATE);
		     File exfile = new File(exdirectory, idCheck +".jpg");
		     FileInputStream exfis = new FileInputStream(exfile);
		     Bitmap exImage= BitmapFactory.decodeStream(exfis);
		     try { exfis.close(); } catch (IOException e) {}
		     b  = (exImage!=null ? true: false);
		} catch (FileNotFoundException e)
		{
			b = false;
		}	
		return b;
	}
	 
	 
	 private void clearMessNotiCount(){
		 SharedPreferences messPrefs = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		 SharedPreferences.Editor editor = messPrefs.edit();
		 editor.putInt("messes_noti_count", 0);
		 // commit writes the counter synchronously before onCreate goes on.
		 editor.commit();
	 }
	 
	
	/**
	 * Takes the sender id and the message body. Both are kept in fields during doInBackground for
	 * onPostExecute, which AsyncTask runs on the UI thread.
	 */
	private class getDatas extends AsyncTask<String, String, String> {     
		 String fromId;
		 String messageBody;
     protected String doInBackground(String... params) { 
 		  List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
 		  nameValuePairs.add(new BasicNameValuePair("email",su)); 
 		  nameValuePairs.add(new BasicNameValuePair("password",sp));
 		  // The numeric sender id is sent under the key "oemail".
 		  nameValuePairs.add(new BasicNameValuePair("oemail",params[0]));
 		  HttpParams httpParameters = new BasicHttpParams();
 	      DefaultHttpClient client = new DefaultHttpClient(httpParameters); 
 	      HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"otherprofile.php");
 	     
 	      try {
 		  httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 		  } catch (UnsupportedEncodingException e) {
 		  e.printStackTrace();
 		  }
 	     
 		  InputStream inputStream = null;
 		  String result = null; 
 		  
 	      try {
 		  HttpResponse response = client.execute(httpPost);  
 	      HttpEntity entity = response.getEntity();
 		  inputStream = entity.getContent();
 		  // Reads the whole response and joins its lines with "\n" before parsing it as JSON.
 		  BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
 		  StringBuilder sb = new StringBuilder();
 		  String line = null;
 		  while ((line = reader.readLine()) != null)
 		  {
 		  sb.append(line + "\n");
 		  }
 		  result = sb.toString();
 		  } catch (Exception e) { e.printStackTrace();} finally{ try{
 		  if(inputStream != null)inputStream.close();
 			  }catch(Exception squish){
 		  }
 		  }
          String theName = null;
          if(result!=null){
          	try {
          		JSONObject jsonObject = new JSONObject(result);
  	      		// A missing "name" key throws JSONException, which is caught, and the name stays
  	      		// null.
  	      		theName = jsonObject.getString("name");
  	      		 if(theName.isEmpty() || theName == null || theName.matches("") || theName.matches("null") || theName.length()<2) {sql2.spamUser(params[0], myid);}
  	      		
              } catch (JSONException e) {
                  e.printStackTrace();
              }
          }
	          	// Reached on every path, because all earlier failures are caught above.
	          	fromId = params[0];
	     		messageBody = params[1];
	          	return theName;
         }

         protected void onPostExecute(String results) {
        	 
        	 int fromIdInt = Integer.parseInt(fromId);
        	 // a sender the server named as no user is marked spam; when it could not answer, the message is kept without a name
        	 if(!sql2.getSpam(fromId, myid) && fromIdInt>0) {
        	 // Spam is checked again here, so a sender that doInBackground has just flagged is
        	 // dropped. Offer and accept messages are stored with the mess_req_simple and
        	 // mess_acc_simple texts.
        	 if(messageBody.matches(getResources().getString(R.string.mess_req))) {
        		 HashMap<String, String> queryValues = new HashMap<String, String>();
        		 queryValues.put("id", fromIdInt+"");	
           	     queryValues.put("myemail", su);
           	 	 queryValues.put("name", results);
           	 	 queryValues.put("message", getResources().getString(R.string.mess_req_simple));
           	 	 queryValues.put("who", "o");
           	 	 sql.addMessage(queryValues);
           	 	 // Already on the UI thread, so the list is refreshed directly.
           	 	 refreshList();
           	 	 mHandler.post(new Runnable(){
           	 		public void run(){
           	 		}});

             } else if(messageBody.matches(getResources().getString(R.string.mess_acc))) {
       	            HashMap<String, String> queryValues = new HashMap<String, String>();	                  
       	            queryValues.put("id", fromIdInt+"");
       	            queryValues.put("myemail", su);
       	            queryValues.put("name", results);
       	            queryValues.put("message", getResources().getString(R.string.mess_acc_simple));
       	            queryValues.put("who", "o");
       	            sql.addMessage(queryValues);
       	            refreshList();
       	            mHandler.post(new Runnable(){
       	            	public void run(){
       	            	}
       	            });
             } else {
                 HashMap<String, String> queryValues = new HashMap<String, String>();
                 queryValues.put("id", fromIdInt+"");
                 queryValues.put("myemail", su);
                 queryValues.put("name", results);
                 queryValues.put("message", messageBody);
                 queryValues.put("who", "o");
                 sql.addMessage(queryValues);
                 refreshList();
                 mHandler.post(new Runnable(){
               	 public void run(){
             }});
         }
       }
     }
 }
	
	
	 /**
	  * Downloads missing profile photos for the conversation rows, rounds their corners and saves
	  * them locally, then refreshes the list if any photo was saved.
	  */
	 private class DownloadTask extends AsyncTask<String, Integer, Integer> {
         Bitmap bitmap = null;
		 private int newValueExist = 0;
         private Boolean smthAlreadyDownloaded = false;
         @Override
         protected Integer doInBackground(String... theIds) { int i=0;
         InputStream iStream = null;
         int idP;
                 try {
                	 // The store is queried again for each row, so the loop follows any change
                	 // made while it runs.
                	 while(i<sql.getNameId(su).size()){	 
                		 idP = Integer.parseInt(sql.getNameId(su).get(i).get("ids"));
                		 if(!checkImageExist(idP)) {
                			 // Only the first 60 rows are fetched; later rows are checked but
                			 // never downloaded.
                			 if(i<60){
                			URL url =new URL(getResources().getString(R.string.url)+"images/"+idP+".jpeg");
                            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();        
                            urlConnection.connect();       
                            iStream = null;
                            try {
                            iStream = urlConnection.getInputStream();
                            } catch (Exception streamEx) {}
                            bitmap = BitmapFactory.decodeStream(iStream);
                            try { iStream.close(); } catch (Exception squish) {}
                            urlConnection.disconnect();
                            if(bitmap!=null){
                            // The corner radius is 160 pixels of the downloaded bitmap.
                            bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 160);
                         	newValueExist=1;  
                        	saveToInternalStorage(bitmap,idP);
                            smthAlreadyDownloaded=true;
                            }}
                		 }
                		i++; 
                 }    
                 } catch (Exception ex) {
				}finally{
				 // Any exception in the loop ends it; the remaining rows wait for the next run of
				 // the task.
				 try {  iStream.close();  } catch (Exception squish) {}
		       }
                 return newValueExist;
         }
         @Override
         protected void onPostExecute(Integer result) {
             // The list is rebuilt only when at least one photo was saved, so the new photos
             // appear.
             if(smthAlreadyDownloaded){ 
            	 refreshList();
             }
       }
 }
	 
	 
	 /**
	  * An inner class, so it can use the activity's resources and loadImageFromStorage.
	  */
	 class MySimpleAdapter extends SimpleAdapter {

		    public MySimpleAdapter(Context context, List<? extends Map<String, ?>> items, int resource, String[] from, int[] to) {
		        super(context, items, resource, from, to);
		    }
		    @Override
		    public void setViewText(TextView v, String text) {
		        super.setViewText(v, text);
		        if(v.getId() == R.id.message3){
		            // A message whose text wholly matches the mess_delivered pattern is shown
		            // blank; other text is shown as it is.
		            if (!text.matches(getResources().getString(R.string.mess_delivered))) {
		            	v.setText(text);
		            }
		            else {
		            	v.setText("");
		            }
		        }
		    }
		    @Override
		    public void setViewImage(ImageView v, String value) {
		        // SimpleAdapter first treats the numeric id as a resource number or URI. Whatever
		        // it sets is then replaced here by the stored photo or the placeholder.
		        super.setViewImage(v, value);
		        if(v.getId() == R.id.messitemphoto){
		        	Bitmap newBitmap = loadImageFromStorage(value);
		        	if(newBitmap!=null) {
		        		v.setImageBitmap(newBitmap);
		        		v.setPadding(0, 0, 0, 0);
		        	}else{v.setImageResource(R.drawable.userlist);
                	// The placeholder is inset by 15 on each side, while a real photo fills the
                	// view.
                	v.setPadding(15, 15, 15, 15);
		        }}
		    }
		}
	 
	 /**
	  * Posts the user's position with the credentials. params[0] is latitude and params[1] is
	  * longitude, matching both callers.
	  */
	 private class postLatLong extends AsyncTask<Double, String, Boolean> {     
	     protected Boolean doInBackground(Double... params) {        
	  		   List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	  		   nameValuePairs.add(new BasicNameValuePair("email", su)); 
	  		   nameValuePairs.add(new BasicNameValuePair("password", sp));
	  		   nameValuePairs.add(new BasicNameValuePair("longitude",""+params[1]));	
	  		   nameValuePairs.add(new BasicNameValuePair("latitude", ""+params[0]));
	  		   HttpParams httpParameters = new BasicHttpParams();
	  		   DefaultHttpClient client = new DefaultHttpClient(httpParameters);   
	  		   HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"postcoarselocation.php");
	  		   
	  		  try {
	  		  httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	  		  } catch (UnsupportedEncodingException e) {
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
	  		 } catch (Exception e) { e.printStackTrace();
	  		 } finally {
	  	  		try{
	  	  		if(inputStream != null)inputStream.close();
	  	  		}catch(Exception squish){}
	  		}   
	  		  Boolean trueFalse = false;
	  		   if(result!=null)
	  		   {   		          	
	  		   try {
	  		   JSONObject jsonObject = new JSONObject(result);   		      		 		      	 
	  		   // The server's answer is read from "truefalse"; a missing key or a failed request
	  		   // leaves it false.
	  		   trueFalse = jsonObject.getBoolean("truefalse");
	  		   
	  		   } catch (JSONException e) {
	  		   e.printStackTrace();
	  		   }
	  		  } 
		     return trueFalse;
	      }
	  }
	 
	 /**
	  * A task with an empty background step, used so that the XMPP listener thread can get
	  * refreshList run on the UI thread. Each stored message starts a new one.
	  */
	 private class refBackground extends AsyncTask<String, String, String> {     
         @Override
		protected String doInBackground(String... params) { 
	         return null;
         }
         protected void onPostExecute(String results) {
        	 refreshList();
         }}


}
