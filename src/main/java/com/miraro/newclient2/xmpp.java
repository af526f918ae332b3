/*
 * Runs a one-to-one chat with the user whose id comes in the "oid" extra, over an XMPP connection,
 * with a meeting workflow on top that a server profile lookup drives. onCreate loads stored
 * history from sqlData, starts getoProfile to set buttons, tips and the map from the returned case
 * code, and calls connect. connect logs in on a worker thread and hands the connection to
 * setConnection, which registers the incoming-message listener. Sent and received texts go into
 * the shared messages list with an "i:" or "o:" prefix and into sqlData, and setListAdapter
 * rebuilds the view from that list. An 8-second handler loop keeps the connection and presence
 * label current, and most server actions redraw by restarting the activity with its own intent.
 */
package com.miraro.newclient2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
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

public class xmpp extends Activity implements LocationListener, OnMapReadyCallback, View.OnFocusChangeListener{

    /**
     * Standard XMPP client port; connect passes it with HOST and SERVICE to the
     * ConnectionConfiguration.
     */
    public static final int PORT = 5222;
    /**
     * Rebuilt from scratch on every setListAdapter call, one map per message holding "mytext" (the
     * prefixed entry) and "oid".
     */
    private ArrayList<Map<String, Object>> listData;
	/**
	 * oid is the other user's id from the launching intent. sp, su and myid are the password,
	 * email and id read from the "userdetails" preferences. The HTTP tasks post su and sp, and
	 * connect logs in with myid and sp.
	 */
	private String oid,sp, su, myid;
	/**
	 * oid2 and oName2 describe the sender of a message that arrives from someone other than oid.
	 * The packet listener writes them and getoName2 reads them.
	 */
	private String provider, oid2, oName2 = "User";
	private TextView deliveredMess;
	private ImageButton ibOffer;
	/**
	 * Static and set in onCreate from the chat_url resource, as is SERVICE. Every address is built
	 * as id + "@" + HOST, so the domain in addresses is always the host the connection goes to.
	 */
	public static String HOST;
	public static String SERVICE;
	private EditText textMessage;
	/**
	 * Conversation in display order. Each entry is "i:" plus text for own messages or "o:" plus
	 * text for the other user's; setListAdapter relies on these prefixes to decide the delivered
	 * indicator and the acknowledgement.
	 */
	private ArrayList<String> messages;
	private ProgressDialog dialog;
	private String oName = "User";
	private TextView tvWant,tvStatus,tvPres,tvTips,tvTipsFor,tvTipsWant;
	private Location location;
	private RelativeLayout llMap, llTips;
	private LinearLayout llStatus,llFinishShare,llAcceptDecline;
	private ProgressBar bar;
	private View vTriangle;
	private ImageButton bShowMap;
	/**
	 * Counts regXmpp attempts from both the send button and failed logins, so registration is
	 * requested at most three times per activity instance.
	 */
	private int regTryCount = 0;
	/**
	 * oCase starts at 200, which matches no case in onMeetOffer, onMapReady or the profile switch,
	 * so until getoProfile replaces it the offer button only shows the try_later toast.
	 */
	private int oCase = 200, isactive = 0;
    /**
     * Created on the UI thread, so runnables posted to it from the packet listener's thread run on
     * the UI thread and can touch views.
     */
    private Handler mHandler = new Handler();
    private Handler xmppHandler;
    private Runnable xmppRunnable;
    private RecyclerView lvSimple;
    private RecyclerView.Adapter xAdapter;
    private LinearLayoutManager mLayoutManager;
    private String myWant = null;
    private String oWant = null;
    private int oAction = 0, myAction = 0, oActive = 0, myActive = 0;
    /**
     * aCase, theCase, delCase and finishCase hold the result codes of the server tasks. The tasks
     * set 91 themselves when no response body was read, and each onPostExecute maps 91 to the
     * no_internet toast.
     */
    private int countEnter = 0,aCase = 0, delCase = 0, finishCase = 0, theCase = 0;
    /**
     * The 200 defaults fall outside the latitude and longitude ranges checked in
     * getoProfile.onPostExecute, so the map panel stays hidden unless the server supplies real
     * coordinates.
     */
    private double along = 200, alat = 200;
    /**
     * Filled from the profile JSON and read only when building the header text in
     * getoProfile.onPostExecute.
     */
    private String atime = null, namesids = null,reqwant = null;
    /**
     * Taken from the "isoffersent" extra. When true, setConnection sends the request control
     * message once, as soon as a connection exists.
     */
    private Boolean isOfferSent = false;
    private sqlData sql;
    /**
     * 1 until the profile is known, 2 once the map panel is shown, 0 for cases 18 to 20.
     * onFocusChange and the 8-second loop branch on it.
     */
    private int isMap =1;
    /**
     * Set by onFocusChange while isMap is still 1. The 8-second loop clears focus once isMap
     * becomes 2, so the map layout is applied to focus the user gave before the profile loaded.
     */
    private Boolean clearFocusLater = false;
    private Roster roster = null;
    private Presence presenceStatus = null;
    /**
     * Set when sendDelivered finds no connection. setConnection then rebuilds the list, which runs
     * sendDelivered again now that a connection exists.
     */
    private Boolean tryAgainSeen = false;

    protected Button bAccept;
    protected Button bDecline;
    protected Button bShare;
    protected Button bFinish;
    protected Button bCancel;

    protected GoogleMap googleMap;
    protected CameraUpdate cameraUpdate;
    protected CameraPosition cameraPosition;
    protected CameraUpdate mCameraUpdate;
    protected CameraPosition mCameraPosition;

    protected Drawable marker;
    private ActionBar ab;

    private Intent intentMain,intentMap, rIntent, go_oProfile, intentMap2;
    private int inetName;
    private XMPPConnection connection;
    /**
     * Static manager shared by onCreate, onResume and onPause; the activity registers itself as
     * the listener.
     */
    private static LocationManager lm;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.xmpp_main);

        // HOST and SERVICE come from the same resource, so the XMPP service name and the connect
        // host are always equal.
        HOST = getResources().getString(R.string.chat_url);
        SERVICE = getResources().getString(R.string.chat_url);


        ab = getActionBar();

        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);


        // Local message store used for history, names and inserts; closed in onDestroy.
        sql = new sqlData(this);

        // The same preferences file holds the credentials and the "tip_xmpp" counter that
        // plusOneCountSave raises; tips are shown only while it is below 15.
        SharedPreferences sPref = getSharedPreferences("userdetails" , Context.MODE_PRIVATE);
        sp = sPref.getString("password" , "");
        su = sPref.getString("email" , "");
        countEnter = sPref.getInt("tip_xmpp", 0);

        Intent intent = getIntent();
	    oid = intent.getStringExtra("oid");
        myid = sPref.getString("id" , "");
	    if (intent.hasExtra("oName")) {
	    	oName = intent.getStringExtra("oName");
	    } 
	    
		dialog = new ProgressDialog(this);

        if (intent.hasExtra("isoffersent")){
            isOfferSent = intent.getBooleanExtra("isoffersent",false);
        }


        intentMap2 = new Intent(this,map2.class);

        // A null result means no stored conversation, and an empty list is used instead. The null
        // test is reused in the profile step to decide whether to suggest a compose hint.
        if (sql.getMessage(oid, su) != null) {
            messages = sql.getMessage(oid, su);

        } else {

            messages = new ArrayList<String>();

        }

        // The map loads asynchronously; onMapReady stores googleMap, and setMapLocZoom does
        // nothing while it is still null.
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.acmapbrief);
        mapFragment.getMapAsync(this);


        intentMain = new Intent (this, dashBoard.class);

        intentMap = new Intent (this, map.class);

        go_oProfile = new Intent (this, otherProfile.class);

        // The profile screen receives the other user's id under the "oemail" key, the same key the
        // server tasks use for it.
        go_oProfile.putExtra("oemail", oid);

        // onPostExecute runs on the UI thread only after onCreate returns, so the views looked up
        // below are ready when it uses them.
        new getoProfile().execute();

        tvWant = (TextView)findViewById(R.id.tvNames);
        lvSimple = (RecyclerView)findViewById(R.id.listMessages);
        ibOffer = (ImageButton)findViewById(R.id.ibOffer);
        llMap = (RelativeLayout)findViewById(R.id.llMap);
        llAcceptDecline = (LinearLayout)findViewById(R.id.llAcceptDecline);
        llFinishShare = (LinearLayout)findViewById(R.id.llFinishShare);
        llTips = (RelativeLayout)findViewById(R.id.llTips);
        llStatus = (LinearLayout)findViewById(R.id.llStatus);
        tvStatus = (TextView)findViewById(R.id.tvStatus);
        tvTips = (TextView)findViewById(R.id.tvTips);
        deliveredMess = (TextView)findViewById(R.id.textDelivered);
        tvTipsWant = (TextView)findViewById(R.id.tvTipsWant);
        tvTipsFor = (TextView)findViewById(R.id.tvTipsFor);
        tvPres = (TextView)findViewById(R.id.tvPres);
        bAccept = (Button)findViewById(R.id.bAccept);
        bDecline = (Button)findViewById(R.id.bDecline);
        bShare = (Button)findViewById(R.id.bShare);
        bFinish = (Button)findViewById(R.id.bFinish);
        bCancel = (Button)findViewById(R.id.bCancel);
        bar = (ProgressBar)findViewById(R.id.progressBarXmpp);
        vTriangle = findViewById(R.id.v_triangle);
        bShowMap = (ImageButton)findViewById(R.id.ib_show_map);

        // First build of the list, which needs lvSimple and deliveredMess found above. The second
        // call below leaves xAdapter non-null, so the tap listener is not attached twice.
        setListAdapter();

        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria crit = new Criteria();
        // Without a last GPS fix a low power requirement is set, which lets getBestProvider choose
        // a cheaper provider. Passing false also allows a provider that is currently disabled.
        if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)==null){
            crit.setPowerRequirement(Criteria.POWER_LOW);
        }
        provider = lm.getBestProvider(crit, false);
        location = lm.getLastKnownLocation(provider);




	    textMessage = (EditText) findViewById(R.id.chatET);

        // The activity handles focus changes on the compose field to hide or show the map while
        // typing.
        textMessage.setOnFocusChangeListener(this);

	    setListAdapter();

	    ab.setTitle(oName);

        ImageButton sendMessage = (ImageButton) findViewById(R.id.sendBtn);
	    sendMessage.setOnClickListener(new View.OnClickListener() {
    	  public void onClick(View view) {
        	  // The message to oid@HOST is built first, but it is sent only when a connection
        	  // object exists, the network is up, the connection is live and the text is
        	  // non-empty. An empty field does nothing.
        	  HashMap<String, String> queryValues = new HashMap<String, String>();
        	  String to = oid;
        	  String text = textMessage.getText().toString();

        	  String s = String.valueOf(to);
        	  Message msg = null;
        	  msg = new Message(s + "@" + HOST, Message.Type.chat);
        	  msg.setBody(text);
        	  if (connection != null){
                  if (isConnected()) {
                      if (connection.isConnected()) {
                          if (!textMessage.getText().toString().isEmpty()) {
                              // The three resource strings are the texts the listeners treat as
                              // control messages (skipped, request, accept). Typed text containing
                              // any of them is refused with a toast so that it cannot trigger
                              // those branches on either side.
                              if (!textMessage.getText().toString().contains(getResources().getString(R.string.no_char)) && !textMessage.getText().toString().contains(getResources().getString(R.string.mess_acc)) && !textMessage.getText().toString().contains(getResources().getString(R.string.mess_req))) {
                                  textMessage.setHint("Type to compose");
                                  try {
                                      connection.sendPacket(msg);
                                  } catch (SmackException.NotConnectedException e) {
                                      e.printStackTrace();
                                      // not sent: neither shown nor stored, the text stays to send again
                                      return;
                                  }

                                  queryValues.put("id", oid);
                                  queryValues.put("myemail", su);
                                  queryValues.put("name", oName);
                                  queryValues.put("message", text);
                                  queryValues.put("who", "i");

                                  // Only after a successful send is the field cleared, the "i:"
                                  // entry appended and the list rebuilt, so the screen shows
                                  // exactly what went out.
                                  textMessage.setText("");

                                  messages.add("i:" + text);
                                  setListAdapter();

                                  try {

                                      // If sqlData throws IllegalStateException the message stays
                                      // only in the in-memory list and is missing from history on
                                      // the next start.
                                      sql.addMessage(queryValues);

                                  } catch (IllegalStateException e) {

                                  }

                              } else {

                                  Toast.makeText(getApplicationContext(), R.string.invalid_word, Toast.LENGTH_SHORT).show();

                              }
                          }

                      } else if (isConnected()) {
                          // A connection object exists but is down while the network is up, so a
                          // reconnect starts and the typed text stays in the field for another
                          // try.
                          if ((connection != null) && (connection.isConnected()) == false) {
                              connect();
                          }
                      }

                  } else {

                      Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
                  }

              } else {

            	  // With no connection object at all, a registration request is started;
            	  // regXmpp.onPostExecute calls connect when the server reports success. After
            	  // three attempts only the conn_error toast is shown.
            	  if (regTryCount < 3) {

                      new regXmpp().execute();

                        regTryCount++;

                  } else {

                      Toast.makeText(getApplicationContext(), R.string.conn_error, Toast.LENGTH_SHORT).show();

                  }

                  if (isConnected()) {

                      // Trace: the first press raises regTryCount to 1, the second raises it to 2
                      // and also calls connect directly here, and later presses never reach this
                      // call.
                      if (((connection == null) || (connection.isConnected()) == false) && regTryCount == 2) {
                          connect();
                      }

                  }

              }

          }

	    });


        // Initial connect when the network is up. connect returns at once if its progress dialog
        // is already showing.
        if (isConnected()){

            if ((connection == null) || (connection.isConnected()) == false) {

                connect();

            }

        }

        // Clears every notification this app has posted, not only those for this conversation.
        cancelNotification(this);


        xmppHandler = new Handler();

        // Three exclusive branches: reconnect when the network is up but XMPP is down, disconnect
        // when XMPP is up but the network is gone, otherwise refresh the presence label from the
        // roster.
        xmppRunnable = new Runnable() {
            public void run() {

                if (isConnected() && ((connection == null) || (connection.isConnected()) == false)) {

                    connect();

                } else if (connection != null && !isConnected() && connection.isConnected()){

                    try {
                        connection.disconnect();
                    } catch (SmackException.NotConnectedException e) {

                    }

                } else {

                    if (roster != null) {
                        // roster is set by connect's worker thread after login, so presence is
                        // shown only after a successful login.
                        presenceStatus = roster.getPresence(oid+"@"+HOST);

                        tvPres.setVisibility(View.VISIBLE);
                        if (presenceStatus.getType() == Presence.Type.available) {
                            tvPres.setText("  online  ");
                        } else {
                            tvPres.setText("  offline  ");
                        }
                    }

                }

                // Runs after the connection branches. Clearing focus fires onFocusChange with
                // isMap now 2, which applies the deferred map and show-map button layout.
                if (clearFocusLater && (isMap == 2)){

                    textMessage.clearFocus();

                    clearFocusLater = false;

                }

                // Reposts itself, so the loop runs every 8 seconds until onStop removes all
                // callbacks. onRestart starts it again.
                xmppHandler.postDelayed(this, 8000);

            }
        };

        xmppHandler.postDelayed(xmppRunnable, 8000);

	}



	@Override
	public void onBackPressed(){

		// A screen opened with the "fromService" extra goes to dashBoard on back instead of the
		// default behaviour. The home button in onOptionsItemSelected makes the same choice.
		if (getIntent().hasExtra("fromService")){

			startActivity(intentMain);

		} else {

			super.onBackPressed();

		}
	}

    /**
     * Returns the compose-field hint for a want value. The 13 names in wantsPlay give "Hi, let's
     * play " plus the want, listed names give a fixed phrase, and any other value gives "Type to
     * compose". aWant must be non-null, because a switch on a null String throws
     * NullPointerException; callers check this first.
     */
    private String hintWant(String aWant){

        String hintWantText;
        String[] wantsPlay = {"american football", "basketball", "board game", "card game", "football", "golf",
                "outdoor game", "rugby", "tennis", "table tennis", "volleyball", "prank", "badminton" };

        // Exact, case-sensitive list membership: "Tennis" is not in the list and falls through to
        // the switch default.
        if (Arrays.asList(wantsPlay).contains(aWant)){

            hintWantText = "Hi, let's play "+aWant;

        } else {

            switch (aWant) {

                case "tour" : hintWantText = "Hi, let's ride tour together";
                    break;

                case "light sport" : hintWantText = "Hi, let's play";
                    break;

                case "skateboard" : hintWantText = "Hi, let's ride together";
                    break;

                case "equestrian sport" : hintWantText = "Hi, let's ride together";
                    break;

                case "combat sport" : hintWantText = "Hi, let's ride fight";
                    break;

                case "hunting" : hintWantText = "Hi, let's hunt together";
                    break;

                case "cycling" : hintWantText = "Hi, let's cycle together";
                    break;

                case "race" : hintWantText = "Hi, let's race";
                    break;

                case "inline skating" : hintWantText = "Hi, let's ride together";
                    break;

                case "music and dance" : hintWantText = "Hi, let's dance and sing";
                    break;

                case "fun" : hintWantText = "Hi, let's have fun together";
                    break;

                case "study" : hintWantText = "Hi, let's study together";
                    break;

                case "love" : hintWantText = "date";
                    break;

                default: hintWantText = "Type to compose";
                    break;

            }

        }

        return hintWantText;

    }

    /**
     * Builds the phrase shown in tips after "for", wrapped in a colored font tag that
     * Html.fromHtml turns into a span. For example "tennis" gives "<font color='#4C9A9C'>playing
     * tennis</font>", and an unknown want such as "chess" is shown as is. aWant must be non-null
     * for the same switch reason as hintWant.
     */
    private String totalWant(String aWant){

        String totalWantText;
        String[] wantsPlay = {"american football", "basketball", "board game", "card game", "football", "golf",
                "outdoor game", "rugby", "tennis", "table tennis", "volleyball", "prank", "badminton" };

        if (Arrays.asList(wantsPlay).contains(aWant)){

            totalWantText = "playing "+aWant;

        } else {

            switch (aWant) {

                case "friend": totalWantText = "a friendly meetup";
                    break;

                case "computer science": totalWantText = "a programming meetup";
                    break;

                case "animal":  totalWantText = "pet meetup";
                    break;

                case "profession":  totalWantText = "a vocational meeting";
                    break;

                case "business":  totalWantText = "a business meetup";
                    break;

                case "art":  totalWantText = "an art meetup";
                    break;

                case "tour":  totalWantText = "touring together";
                    break;

                case "light sport":   totalWantText = "playing";
                    break;

                case "skateboard":  totalWantText = "skateboarding together";
                    break;

                case "equestrian sport" :  totalWantText = "riding horses together";
                    break;

                case "combat sport" :  totalWantText = "fighting";
                    break;

                case "hunting":  totalWantText = "hunting together";
                    break;

                case "cycling":  totalWantText = "cycling together";
                    break;

                case "race":   totalWantText = "racing";
                    break;

                case "inline skating" :   totalWantText = "skating together";
                    break;

                case "music and dance":   totalWantText = "dancing & singing";
                    break;

                case "fun":   totalWantText = "having fun together";
                    break;

                case "study":   totalWantText = "studying together";
                    break;

                case "love":   totalWantText = "date";
                    break;

                case "bat and ball sport":  totalWantText = "playing bat and ball game";
                    break;

                case "parachute": totalWantText= "Parachuting";
                    break;

                default:   totalWantText = aWant;
                    break;

            }

        }

        totalWantText = "<font color='#4C9A9C'>"+totalWantText+"</font>";

        return totalWantText;

    }

    /**
     * Called from connect's worker thread, with null on failure or with the logged-in connection
     * on success. Only a non-null connection gets UI work and a listener, and each successful
     * connect adds a new listener to its own new connection.
     */
    public void setConnection(XMPPConnection connection) {

        // Both maps are created once per call and captured by the listener, so every incoming
        // message overwrites the same five keys before it is stored.
        final HashMap<String, String> queryValues1 = new HashMap<String, String>();
        final HashMap<String, String> queryValues2 = new HashMap<String, String>();

        this.connection = connection;
        if (connection != null) {

            // Switched to the UI thread because both branches update views through sendAcceptOffer
            // or setListAdapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (isOfferSent) {

                        isOfferSent = false;
                        // sent once: the restarts reuse this intent
                        getIntent().putExtra("isoffersent", false);

                        // Sends the readable mess_req_simple locally and the mess_req control text
                        // to the other user. The flag and the extra were cleared just before, so
                        // this runs once per offer.
                        sendAcceptOffer(getResources().getString(R.string.mess_req_simple), getResources().getString(R.string.mess_req));

                    } else if (tryAgainSeen){

                        // Rebuilding the list runs sendDelivered again, now with a connection, to
                        // send the acknowledgement that failed earlier.
                        setListAdapter();

                        tryAgainSeen = false;

                    }
                }
            });


            // Only chat-type messages reach the listener; other message types are ignored.
            PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

            connection.addPacketListener(new PacketListener() {

                @Override
                public void processPacket(Packet packet) {

                    Message message = (Message) packet;

                    // Bodies that are null or contain the no_char text are dropped without being
                    // stored or shown.
                    if (message.getBody() != null &&
                            !message.getBody().contains(getResources().getString(R.string.no_char))) {

                        // The resource part is stripped from the sender address so it can be
                        // compared with oid@HOST. String.matches requires the whole address to
                        // match, read as a regular expression.
                        String fromName = StringUtils
                                .parseBareAddress(message.getFrom());

                        if (fromName.matches(oid+"@"+HOST)){

                            // A request control message is stored as the readable mess_req_simple.
                            // The activity then restarts with its own intent so that getoProfile
                            // fetches and draws the new meeting state.
                            if (message.getBody().matches(getResources().getString(R.string.mess_req))){

                                messages.add("o:"+getResources().getString(R.string.mess_req_simple));

                                queryValues1.put("id", oid);
                                queryValues1.put("myemail", su);
                                queryValues1.put("name", oName);
                                queryValues1.put("message", getResources().getString(R.string.mess_req_simple));
                                queryValues1.put("who", "o");

                                try {
                                    sql.addMessage(queryValues1);
                                } catch (IllegalStateException e) {

                                }
                                startActivity(getIntent());
                                finish();

                            } else if (message.getBody().matches(getResources().getString(R.string.mess_acc))) {

                                messages.add("o:"+getResources().getString(R.string.mess_acc_simple));

                                queryValues1.put("id", oid);
                                queryValues1.put("myemail", su);
                                queryValues1.put("name", oName);
                                queryValues1.put("message", getResources().getString(R.string.mess_acc_simple));
                                queryValues1.put("who", "o");

                                try {
                                    sql.addMessage(queryValues1);
                                } catch (IllegalStateException e) {

                                }

                                startActivity(getIntent());
                                finish();

                            } else {

                                // An ordinary message is appended and stored here on the
                                // listener's thread, and the list rebuild is posted to mHandler so
                                // views are touched only on the UI thread.
                                messages.add("o:" + message.getBody());

                                queryValues1.put("id", oid);
                                queryValues1.put("myemail", su);
                                queryValues1.put("name", oName);
                                queryValues1.put("message", message.getBody());
                                queryValues1.put("who", "o");

                                try {
                                    sql.addMessage(queryValues1);
                                } catch (IllegalStateException e) {

                                }

                                mHandler.post(new Runnable() {

                                    public void run() {

                                        setListAdapter();

                                    }
                                });

                            }

                        } else {

                            // A message from anyone else is only stored under the sender's numeric
                            // id, never shown here. The id is the part before "@", and the name
                            // comes from sqlData or, when unknown, from getoName2 using the
                            // network.
                            String[] fromIdParts = fromName.split("@");
                            int fromId = Integer.parseInt(fromIdParts[0]);
                            oid2 = fromId+"";
                            oName2 = sql.getNameById(fromId+"");
                            if (fromId > 0) {
                               // A stored name is required to file the message directly. Control
                               // texts are again replaced by their readable versions before
                               // storing.
                               if (oName2 != null && !oName2.isEmpty() && oName2 != ""){
                                    if (message.getBody().matches(getResources().getString(R.string.mess_req))){

                                        queryValues2.put("id", fromId+"");
                                        queryValues2.put("myemail", su);
                                        queryValues2.put("name", oName2);
                                        queryValues2.put("message", getResources().getString(R.string.mess_req_simple));
                                        queryValues2.put("who", "o");
                                        try {
                                            sql.addMessage(queryValues2);
                                        } catch (IllegalStateException e) {

                                        }

                                    } else if (message.getBody().matches(getResources().getString(R.string.mess_acc))){

                                        queryValues2.put("id", fromId+"");
                                        queryValues2.put("myemail", su);
                                        queryValues2.put("name", oName2);
                                        queryValues2.put("message", getResources().getString(R.string.mess_acc_simple));
                                        queryValues2.put("who", "o");
                                        try {
                                            sql.addMessage(queryValues2);
                                        } catch (IllegalStateException e) {

                                        }

                                    } else {

                                        queryValues2.put("id", fromId+"");
                                        queryValues2.put("myemail", su);
                                        queryValues2.put("name", oName2);
                                        queryValues2.put("message", message.getBody());
                                        queryValues2.put("who", "o");
                                        try {
                                            sql.addMessage(queryValues2);
                                        } catch (IllegalStateException e) {

                                        }

                                    }

                                } else {

                                    // The unknown sender's body goes to getoName2, which fetches
                                    // the name into oName2 and then stores the message with the
                                    // same control-text mapping.
                                    if (isConnected()){
                                        new getoName2().execute(message.getBody());
                                    }
                                }
                            }
                        }
                    }
                }
            }, filter);
        }

    }





	/**
	 * Rebuilds the whole list from messages on each call. Along the way it decides whether to show
	 * the delivered label and whether to acknowledge the last received message.
	 */
	private void setListAdapter() {

        Boolean prepreMyText = false,preMyText = false;
        // the tap listener is added once, not at each refresh of the list
        Boolean firstList = (xAdapter == null);

        // Hidden by default and shown below only when the last two entries pass the check.
        deliveredMess.setVisibility(View.GONE);



        // A snapshot array, so the loop and the last-entry check read one consistent view of the
        // list.
        String[] themess = messages.toArray(new String[messages.size()]);

            // A new layout manager on each call. Stacking from the end keeps the newest message at
            // the bottom after every rebuild.
            mLayoutManager = new LinearLayoutManager(this);
            mLayoutManager.setStackFromEnd(true);
            lvSimple.setLayoutManager(mLayoutManager);


        listData = new ArrayList<Map<String, Object>>(themess.length);


        // Delivered check: the label shows when the second-to-last entry is "i:" and the last is
        // an "o:" whose text matches mess_delivered. For example [..., "i:hello", "o:" + delivered
        // text] shows it, while [..., "o:hi", "o:" + delivered text] does not.
        for (int i = 0; i < themess.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("mytext", themess[i]);
            m.put("oid",oid);

            listData.add(m);

            //checking whether to show message delivered
            if (i == themess.length - 2) {

                if (themess[i].startsWith("i:")){

                    prepreMyText = true;

                }


            } else if (i == themess.length - 1) {

                if (prepreMyText && themess[i].startsWith("o:")) {

                    // The split limit of 2 keeps colons inside the text: "o:see you at 5:30" gives
                    // "see you at 5:30".
                    String aNewText = themess[i].split(":",2)[1];
                    if (aNewText.matches(getResources().getString(R.string.mess_delivered))) {

                        preMyText = true;
                    }

                }

            }

        }


        if (preMyText) {
            deliveredMess.setVisibility(View.VISIBLE);
        }

        // If the newest entry is a real message from the other user, a delivered acknowledgement
        // is sent. Skipping it when the newest entry is itself the delivered text stops the two
        // sides from acknowledging each other endlessly.
        if (themess.length > 0 ) {

            if (themess[themess.length - 1].startsWith("o:")) {

                String aONewText = themess[themess.length - 1].split(":",2)[1];

                if (!aONewText.matches(getResources().getString(R.string.mess_delivered))) {
                    sendDelivered();
                }

            }

        }

        // A fresh adapter over the new listData on each rebuild, with a click callback that does
        // nothing; taps are handled through the touch listener added on the first build.
        xAdapter = new xmppAdapter(listData, getApplicationContext(), new xmppAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });

        lvSimple.setAdapter(xAdapter);
        // An xmppAdapter also serves as the item touch listener, and a tap on any row opens the
        // other user's profile. It keeps the listData of the first build.
        if (firstList) lvSimple.addOnItemTouchListener(new xmppAdapter(listData, getApplicationContext(), new xmppAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                startActivity(go_oProfile);
            }
        }));



    }


    public void onIbUser(View v){

        startActivity(go_oProfile);

    }

    /**
     * The catch takes any exception, which also covers a connection that was never created. The
     * database is closed afterwards in every case.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            connection.disconnect();
        } catch (Exception e) {
            // Ignore
        }

        sql.close();
    }

    /**
     * Makes the presence label visible and sets its text; connect uses it for the presence known
     * at call time.
     */
    protected void setTvPres(String presText){

        tvPres.setVisibility(View.VISIBLE);
        tvPres.setText(presText);

    }

	/**
	 * Shows the progress dialog and returns at once if it is already showing, so calls made while
	 * a connect is in progress do nothing. The network work then runs on a new thread.
	 */
	public void connect() {
		
		dialog.setMessage("Connecting");

		if (dialog.isShowing()==false){
            dialog.show();
		} else {
            return;
        }

		Thread t = new Thread(new Runnable() {
			public void run() {

				// The connection is built with TLS required, from HOST, PORT and SERVICE.
				ConnectionConfiguration connConfig = new ConnectionConfiguration(
						HOST, PORT, SERVICE);
				connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				// login sends no presence: the server answers it with offline messages and subscription requests, lost unless the listener and the roster are there
				connConfig.setSendPresence(false);
				XMPPTCPConnection connection = new XMPPTCPConnection(connConfig);

				try {
					connection.connect();
				} catch (XMPPException ex) {
					setConnection(null);
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Login uses myid and sp. After setConnection has registered the listener, the
				// roster is set to accept all requests, an available presence is sent and a
				// subscription to oid@HOST is requested, so the 8-second loop can read the other
				// user's presence.
				try {
					connection.login(myid,sp);
					setConnection(connection);

                    // Create a Roster
                    roster = connection.getRoster();
                    // Accept all incoming subscription requests automatically
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
					Presence presence = new Presence(Presence.Type.available);
					connection.sendPacket(presence);
                    // Subscribe to the other user's presence
                    Presence subscribe = new Presence(Presence.Type.subscribe);
                    subscribe.setTo(oid+"@"+HOST);
                    connection.sendPacket(subscribe);

                    // Presence read right after subscribing; the roster may not yet know it, and
                    // the 8-second loop reads it again later.
                    presenceStatus = roster.getPresence(oid+"@"+HOST);



				} catch (XMPPException ex) {

					// When login fails, the connection is closed, a registration request is made
					// while regTryCount is below 3, and setConnection(null) leaves the fields with
					// no new listener. regXmpp calls connect again on success.
					try {
						connection.disconnect();
					} catch (SmackException.NotConnectedException e) {
					}

					if (regTryCount < 3) {

	                	  new regXmpp().execute();
	                	  regTryCount++;
	                	  
	                }

					setConnection(null);
				} catch (SmackException e) {

				} catch (IOException e) {

				}
				// Runs on the worker thread at the end of every path, so the dialog always closes
				// once the attempt has finished or failed.
				dialog.dismiss();
			}
		});
		t.start();

		if (dialog.isShowing()==false){
            dialog.show();
		}
		
		// Uses the presenceStatus from an earlier connect, because the thread just started has not
		// yet set a new one.
		if (presenceStatus != null){
            if (presenceStatus.getType() == Presence.Type.available) {
                setTvPres("  online  ");
            } else {
                setTvPres("  offline  ");
            }
        }

	}

	@Override
    protected void onResume() {
        super.onResume();

        // Location updates are asked for only with a network, at most every 650000 ms and 1000 m,
        // because each fix is posted to the server. onPause removes them.
        if (isConnected()){

            lm.requestLocationUpdates(provider, 650000, 1000, this);

        } else{

            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop removed the 8-second poll: post it again
        xmppHandler.postDelayed(xmppRunnable, 8000);
    }

    @Override
	protected void onStop() {
		super.onStop();
		// Closes the progress dialog and removes every pending callback on xmppHandler (a null
		// token removes all), which stops the 8-second loop until onRestart.
		if (dialog.isShowing()==true){
            dialog.dismiss();
        }

        xmppHandler.removeCallbacksAndMessages(null);
	}

    /**
     * Checks only the device's active network, not the XMPP connection; callers test
     * connection.isConnected() separately.
     */
    private boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Are we connected?
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the updates started in onResume, so no fixes are posted while the screen is in the
        // background.
        lm.removeUpdates(this);


    }
    @Override
    public void onLocationChanged(Location loc) {

        // Latitude is passed first and longitude second; postLatLong reads them in that order as
        // arg[0] and arg[1].
        double latitudeU = loc.getLatitude();
        double longitudeU = loc.getLongitude();

        if (loc != null){

            if (isConnected()){

                new postLatLong().execute(latitudeU,longitudeU);

            } else{

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            }

        }

    }

    @Override
    public void onProviderDisabled(String arg0) {

    }

    @Override
    public void onProviderEnabled(String arg0) {

    }

    @Override
    public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.xmpp_menu, menu);
		return true;
	}
	
	/**
	 * home returns true directly. Every other item falls through to the superclass, and its return
	 * value is the result, after the action here has run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;

	    switch (item.getItemId()) {
        case android.R.id.home:
        	
        	if (getIntent().hasExtra("fromService")){
    			
    			startActivity(intentMain);
    			
    		} else {
    			
    			super.onBackPressed();
    			
    		}
        	
			return true;
        case R.id.action_settings:

            Intent intentSettings = new Intent(this, settings.class);
            startActivity(intentSettings);
            break;
        case R.id.help:
            Intent helpIntent = new Intent(this, help.class);
            startActivity(helpIntent);
            break;

        case R.id.action_refresh:

            // Finishing and restarting with the same intent reloads the profile, history and
            // connection from scratch.
            if (isConnected()) {
                Intent intent = getIntent();
                finish();
                startActivity(intent);

            } else {

                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            }

            break;
        case R.id.search_icon:


            Intent intentSearch = new Intent(this, dashBoard.class);

            startActivity(intentSearch);
            break;
        case R.id.go_oprofile:


            startActivity(go_oProfile);
            break;
        case R.id.del_conv:
            // Deletes this conversation from the local store by oid and leaves for dashBoard.
            // Nothing is sent to the server.
            sql.deletePerson(oid);

            Intent delIntent = new Intent (this,dashBoard.class);

            startActivity(delIntent);
            break;

        default:
	        break;
	    }

	    handled = super.onOptionsItemSelected(item);

	    return handled;
	}

    /**
     * oCase comes from getoProfile: 18 and 19 ask for confirmation through dialogs whose OK button
     * runs offerPlace, and 20 opens the map activity with want, id and name and finishes. Any
     * other value, including the initial 200, shows try_later.
     */
    public void onMeetOffer(View v){

        switch (oCase) {

            case 18: showDialog(18);
                break;

            case 19: showDialog(19);
                break;

            case 20:

                intentMap.putExtra("oWant", oWant);
                intentMap.putExtra("oid", oid);
                intentMap.putExtra("oName", oName);

                startActivity(intentMap);
                finish();

                break;
            default: Toast.makeText(getApplicationContext(), R.string.try_later, Toast.LENGTH_SHORT).show();
                break;

        }
    }

	/**
	 * Builds the dialogs for showDialog ids: 1 is a plain info dialog, and 18 and 19 differ only
	 * in their message and share offerClickListener.
	 */
	protected Dialog onCreateDialog(int id){
	  Dialog dialog;
      switch (id) {
          case 1: {
              AlertDialog.Builder adb = new AlertDialog.Builder(this);
              adb.setTitle(R.string.loc);
              adb.setMessage(R.string.turn_loc_access);
              adb.setIcon(android.R.drawable.ic_dialog_info);
              dialog = adb.create();
              break;
          }
          case 18: {
              AlertDialog.Builder adb = new AlertDialog.Builder(this);
              adb.setTitle(R.string.ask_meet_title);
              adb.setMessage(R.string.ask_our_meet);
              adb.setPositiveButton(R.string.ok, offerClickListener);
              adb.setNegativeButton(R.string.cancel, offerClickListener);
              dialog = adb.create();
              break;
          }
          case 19: {
              AlertDialog.Builder adb = new AlertDialog.Builder(this);
              adb.setTitle(R.string.ask_meet_title);
              adb.setMessage(R.string.ask_their_meet);
              adb.setPositiveButton(R.string.ok, offerClickListener);
              adb.setNegativeButton(R.string.cancel, offerClickListener);
              dialog = adb.create();
              break;
          }
          default:
              dialog = super.onCreateDialog(id);
              break;
      }
        return dialog;
		
	}

    /**
     * Static so that it can be called with any Context. cancelAll removes all of this app's
     * notifications.
     */
    public static void cancelNotification(Context ctx){
        NotificationManager nMgr = (NotificationManager) ctx.
                getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

    /**
     * Increments the tip counter and saves it at once with commit, so tips stop after 15 visits on
     * which one was shown.
     */
    private void plusOneCountSave(){

        countEnter++;

        SharedPreferences prefs =
                getSharedPreferences(
                        "userdetails", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove("tip_xmpp");

        editor.putInt("tip_xmpp", countEnter);

        editor.commit();
    }



    /**
     * Adds a green marker at alat and along and animates the camera there at zoom 17, tilt 20 and
     * bearing 45. If onMapReady has not run yet, googleMap is null and nothing happens.
     */
    private void setMapLocZoom() {


        if (googleMap != null) {

            googleMap.addMarker(new MarkerOptions().position(new LatLng(alat, along)).title(getResources().getString(R.string.meet_place_big)))
                    .setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));


            LatLng myLatLng = new LatLng(alat, along);

            cameraPosition = new CameraPosition.Builder()
                    .target(myLatLng)      // Sets the center of the map to the meeting place
                    .bearing(45)                // Sets the orientation of the camera
                    .tilt(20)                   // Sets the tilt of the camera to 20 degrees
                    .zoom(17)                   // Sets the zoom
                    .build();

            cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

            googleMap.animateCamera(cameraUpdate);



        }


    }

    /**
     * Shows the progress bar and posts the accept; acceptOffer.onPostExecute hides the bar again.
     * Without a network only a toast appears.
     */
    public void onAccept(View v) {

        if (isConnected()) {

            bar.setVisibility(v.VISIBLE);

            new acceptOffer().execute();

        } else {

            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Same pattern for declining: the bar is hidden again in declineOffer.onPostExecute.
     */
    public void onDecline(View v){

        if (isConnected()) {

            bar.setVisibility(v.VISIBLE);

            new declineOffer().execute();

        } else {

            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

        }

    }


    /**
     * Same pattern for cancelling the user's own offer through cancelOffer.
     */
    public void onCancel(View v) {

        if (isConnected()) {

            bar.setVisibility(v.VISIBLE);

            new cancelOffer().execute();

        } else {

            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Builds plain-text share content; the store link and the other user's want are included only
     * when the want is non-empty and not "other".
     */
    public void onShare(View v){

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        if (oWant != null && !oWant.equals("other") && !oWant.isEmpty()) {

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_text_part_1)+"  "+ Uri.parse("https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName())+getResources().getString(R.string.share_text_part_2)+" '"+oWant+"'"+getResources().getString(R.string.share_text_part_3));

        } else {

            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_text)+Uri.parse("https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()));

        }

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));

        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_via_if)));

    }


    /**
     * Same pattern for ending the meeting; on success finishMeeting leaves for the dashboard.
     */
    public void onFinish(View v){

        if (isConnected()) {

            bar.setVisibility(v.VISIBLE);

            new finishMeeting().execute();

        } else {

            Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

        }

    }





    //sends the control text to the other user and stores the readable text locally
    void sendAcceptOffer(String text, String cText){

        // The readable text is shown and stored even when sendPacket throws NotConnectedException;
        // the method does nothing only when there is no connection object or no network. It also
        // clears the compose field.
        HashMap<String, String> queryValues = new HashMap<String, String>();
        Message msg = null;
        String to = oid;
        String s = String.valueOf(to);
        msg = new Message(s + "@" + HOST, Message.Type.chat);
        msg.setBody(cText);
        if (connection != null && isConnected()) {

            try {
                connection.sendPacket(msg);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }

            queryValues.put("id", oid);
            queryValues.put("myemail", su);
            queryValues.put("name", oName);
            queryValues.put("message", text);
            queryValues.put("who", "i");

            textMessage.setText("");

            messages.add("i:" + text);
            setListAdapter();
            try {
                sql.addMessage(queryValues);
            } catch (IllegalStateException e){

            }

        }


    }

    /**
     * Sends the mess_delivered text as an ordinary chat message. On the other side it arrives as
     * an "o:" entry, which their setListAdapter uses to show the delivered label.
     */
    void sendDelivered(){
        tryAgainSeen = false;
        Message msg = null;
        String to = oid;
        String s = String.valueOf(to);
        msg = new Message(s + "@" + HOST, Message.Type.chat);
        String aText = getResources().getString(R.string.mess_delivered);


        msg.setBody(aText);

        // Only a missing connection object sets tryAgainSeen. A connection that exists while the
        // network is down sends nothing and asks for no retry.
        if (connection != null) {

            if (isConnected()){
                try {
                    connection.sendPacket(msg);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }

        } else {

            tryAgainSeen = true;
        }

    }


    /**
     * Only the positive button acts: it shows the progress bar and starts offerPlace. The negative
     * button just closes the dialog.
     */
    DialogInterface.OnClickListener offerClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:

                    		bar.setVisibility(View.VISIBLE);
                    		new offerPlace().execute();

                    		break;

                default:
                    break;

            }

        }

    };

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored for setMapLocZoom, which may already have run and skipped drawing if the profile
        // arrived first.
        this.googleMap = googleMap;

        googleMap.getUiSettings().setCompassEnabled(false);
        //disable tool bar
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        googleMap.setOnMapClickListener ( new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng arg0) {

                // Only in cases 14 and 17 does map2 receive the meeting coordinates. Any tap opens
                // map2 and finishes, and intentMap2 also carries the want, id and name that
                // getoProfile added.
                switch (oCase){

                    case 14 : case 17 :

                        intentMap2.putExtra("mlat", alat);
                        intentMap2.putExtra("mlong", along);

                        break;

                }

                startActivity(intentMap2);
                finish();

            }
        });

    }

    //on change focus of edittext
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

      // With isMap 1 the layout waits for the 8-second loop. With 2, typing hides the map only
      // while the offer button is hidden, and any other focus change brings the map back. With 0
      // nothing changes.
      if (isMap == 1) {

          clearFocusLater = true;

      } else if (isMap == 2){

          if (hasFocus && ibOffer.getVisibility() == View.GONE) {

              llMap.setVisibility(View.GONE);
              bShowMap.setVisibility(View.VISIBLE);

          } else {

              llMap.setVisibility(View.VISIBLE);
              bShowMap.setVisibility(View.GONE);

          }

      }
    }

    public void onShowMap(View v){


        // Clearing focus fires onFocusChange with hasFocus false, which shows the map and hides
        // this button.
        textMessage.clearFocus();

    }


    /**
     * Posts the credentials and the other user's id, reads the whole response as text and parses
     * it as JSON into the activity's fields. The task's result is the "truefalse" value.
     */
    private class getoProfile extends AsyncTask<String, String, Boolean> {
        protected Boolean doInBackground(String... arg) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"new_geto.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                // Keys are read in order. A missing key throws JSONException and stops parsing
                // there, so earlier fields keep their new values, later ones keep their old
                // values, and the result stays false if "truefalse" was not reached.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    oName = jsonObject.getString("name");
                    oCase = jsonObject.getInt("case");
                    oWant = jsonObject.getString("want");
                    isactive = jsonObject.getInt("isactive");
                    trueFalse = jsonObject.getBoolean("truefalse");
                    alat = jsonObject.getDouble("lat");
                    along = jsonObject.getDouble("long");
                    atime = jsonObject.getString("time");
                    namesids = jsonObject.getString("namesids");
                    reqwant = jsonObject.getString("req_want");




                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
            return trueFalse;
        }


        /**
         * Draws the meeting state only when the lookup succeeded, oWant is non-empty and isactive
         * is 1. Each case shows its panels, and cases 10 and 12 to 17 show the map only for a
         * latitude in -85..85 and a longitude in -180..180.
         */
        protected void onPostExecute(Boolean results) {

            String wantText = null, statusText = null;

            Boolean boolReqWant = false, boolSame = true;

            // oWant can be the literal text "null" here; the tip and header checks below exclude
            // that separately.
            if (results  && (oWant != null) && !oWant.isEmpty() && (isactive == 1)) {

                switch (oCase){

                    case 10 :  if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                        }

                        llFinishShare.setVisibility(View.VISIBLE);
                        llAcceptDecline.setVisibility(View.GONE);

                        break;

                    case 11 : llStatus.setVisibility(View.VISIBLE);
                        tvStatus.setText(getResources().getString(R.string.both_busy));
                        break;

                    case 12 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                            statusText = getResources().getString(R.string.accept_our);

                        }

                        llAcceptDecline.setVisibility(View.VISIBLE);
                        llFinishShare.setVisibility(View.GONE);
                        // Cases 12 and 13 show the same accept and decline panel and differ only
                        // in the accept label and the status text.
                        bAccept.setText("ACCEPT MORE");

                        break;

                    case 13 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                            statusText = getResources().getString(R.string.accept_their);

                        }

                        llAcceptDecline.setVisibility(View.VISIBLE);
                        llFinishShare.setVisibility(View.GONE);
                        bAccept.setText("JOIN THEM");

                        break;

                    case 14 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                        }

                        llAcceptDecline.setVisibility(View.VISIBLE);
                        llFinishShare.setVisibility(View.GONE);

                        break;

                    case 15 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                            statusText = getResources().getString(R.string.offer_our);

                            bCancel.setVisibility(View.VISIBLE);

                        }

                        break;

                    case 16 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                            statusText = getResources().getString(R.string.offer_their);

                            bCancel.setVisibility(View.VISIBLE);

                        }

                        break;

                    case 17 : if (((alat >= -85) && (alat <= 85)) && ((along >= -180) && (along <= 180))){

                            llMap.setVisibility(View.VISIBLE);
                            isMap = 2;

                            setMapLocZoom();

                            statusText = getResources().getString(R.string.offer_wait);

                            bCancel.setVisibility(View.VISIBLE);

                        }

                        break;

                    // Cases 18 to 20 set isMap to 0, show the offer button and, while countEnter
                    // is below 15, show a tip that counts as one visit. The "love" want shows only
                    // the totalWant phrase without the tip prefix.
                    case 18 : isMap = 0;
                        ibOffer.setVisibility(View.VISIBLE);
                        if (countEnter < 15) {
                            if (oWant != null && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other")) {

                                llTips.setVisibility(View.VISIBLE);
                                vTriangle.setVisibility(View.VISIBLE);
                                tvTips.setText(getResources().getString(R.string.tip_meet_our));
                                if (oWant != null && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other") && !oWant.matches("love")) {

                                    tvTips.setText(Html.fromHtml(getResources().getString(R.string.tip_meet_our) + " for " + totalWant(oWant)), TextView.BufferType.SPANNABLE);

                                } else if (oWant.matches("love")){

                                    tvTips.setText(Html.fromHtml(totalWant(oWant)), TextView.BufferType.SPANNABLE);

                                }

                                plusOneCountSave();

                            }

                        }
                        break;

                    case 19 : isMap = 0;
                        ibOffer.setVisibility(View.VISIBLE);
                        if (countEnter < 15) {
                            if (oWant != null && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other")) {

                                llTips.setVisibility(View.VISIBLE);
                                vTriangle.setVisibility(View.VISIBLE);
                                tvTips.setText(getResources().getString(R.string.tip_meet_their));

                                if (oWant != null  && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other") && !oWant.matches("love")) {

                                    tvTips.setText(Html.fromHtml(getResources().getString(R.string.tip_meet_their) + " for " + totalWant(oWant)), TextView.BufferType.SPANNABLE);

                                    // A want-based compose hint is suggested only for a
                                    // conversation with no stored history and a want other than
                                    // "friend".
                                    if (sql.getMessage(oid, su) == null && !oWant.matches("friend")) {
                                            textMessage.setHint(hintWant(oWant));
                                    }

                                } else if (oWant.matches("love")){

                                    tvTips.setText(Html.fromHtml(totalWant(oWant)), TextView.BufferType.SPANNABLE);

                                }

                                plusOneCountSave();

                            }
                        }
                        break;

                    case 20 :  isMap = 0;
                        ibOffer.setVisibility(View.VISIBLE);
                        if (countEnter < 15) {
                            llTips.setVisibility(View.VISIBLE);
                            vTriangle.setVisibility(View.VISIBLE);
                            tvTips.setText(getResources().getString(R.string.tip_meet));


                            if (oWant != null && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other") && !oWant.matches("love")) {

                                tvTips.setText(Html.fromHtml(getResources().getString(R.string.tip_meet)+" for "+totalWant(oWant)), TextView.BufferType.SPANNABLE);
                                if (sql.getMessage(oid,su) == null && !oWant.matches("friend")){
                                        textMessage.setHint(hintWant(oWant));
                                }
                                 } else if (oWant.matches("love")){

                                tvTips.setText(Html.fromHtml(totalWant(oWant)), TextView.BufferType.SPANNABLE);

                            }

                            plusOneCountSave();

                        }
                        
                        break;

                    default :
                        break;

                }

                // Header text: the request's want if meaningful, replaced by oWant when both
                // exist. If they differ the text names both and boolSame is false, so time, names
                // and status are not appended. Example: oWant "tennis", reqwant "tennis", time T,
                // names N gives "tennis at T with N".
                if ((reqwant != null) && !reqwant.isEmpty() && !reqwant.matches("null") && !reqwant.matches("other")){

                    wantText = reqwant;

                    tvWant.setVisibility(View.VISIBLE);

                    tvWant.setText(wantText);

                    boolReqWant = true;

                }

                if ((oWant != null) && !oWant.isEmpty() && !oWant.matches("null") && !oWant.matches("other")){

                    if (wantText != null) {

                        wantText = oWant;

                        // reqwant is non-null here, because wantText is non-null only after the
                        // reqwant branch ran; it is used as the regular expression.
                        if (!oWant.matches(reqwant)){

                            wantText = "Meeting want is "+oWant+", Offer want is "+reqwant;

                            boolSame = false;

                        }


                   } else {

                        wantText = oWant;
                    }

                    tvWant.setVisibility(View.VISIBLE);
                    tvWant.setText(wantText);

                    // "Meeting Time" is the value offerPlace sends as the time, so an offer made
                    // from this screen never shows a time here.
                    if (boolSame && atime != null && !atime.isEmpty() && !atime.matches("null")  && !atime.matches("null")  && !atime.matches("time") && !atime.matches("Meeting Time")){

                        wantText = wantText + " at " + atime;

                        tvWant.setText(wantText);

                    }

                }

                if (namesids != null && !namesids.isEmpty() && !namesids.matches("null")){

                    if (wantText == null) {

                        wantText = "with "+namesids;

                    } else if (boolSame){

                        wantText = wantText+" with "+namesids;

                    }

                    tvWant.setText(wantText);
                }

                // With a status and no want, the status stands alone. With matching wants it
                // becomes "status for tennis at T with N". A mismatched want pair keeps the want
                // text unchanged.
                if (statusText != null){

                    if (wantText == null) {

                        wantText = statusText;

                    } else if (boolReqWant && !boolSame) {


                    } else {

                        wantText = statusText + " for " + wantText;

                    }

                    tvWant.setText(wantText);

                }



               // Prepares the map2 intent that onMapReady's click handler starts.
               intentMap2.putExtra("oWant", oWant);
                intentMap2.putExtra("oid", oid);
                intentMap2.putExtra("oName", oName);

            } else if ((isactive == 0) && isConnected()){

                llStatus.setVisibility(View.VISIBLE);
                tvStatus.setText(getResources().getString(R.string.user_not_active));


            }


        } }


    /**
     * Fetches only the other user's name into oName and the success flag; there is no
     * onPostExecute, so nothing on screen changes.
     */
    private class getoName extends AsyncTask<String, String, Boolean> {
        protected Boolean doInBackground(String... arg) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"otherprofile.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    oName = jsonObject.getString("name");
                    trueFalse = jsonObject.getBoolean("truefalse");

                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
            return trueFalse;
        }
    }


    /**
     * Resolves the name of a sender other than oid through oid2, then stores the message passed as
     * arg[0] under that id. Fields on the task instance keep the body and the map between the two
     * steps.
     */
    private class getoName2 extends AsyncTask<String, String, Boolean> {
        String theMessage = "";
        final HashMap<String, String> queryValues = new HashMap<String, String>();
        protected Boolean doInBackground(String... arg) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("oemail", oid2));

            theMessage = arg[0];

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"otherprofile.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    oName2 = jsonObject.getString("name");
                    trueFalse = jsonObject.getBoolean("truefalse");




                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
            return trueFalse;
        }


        protected void onPostExecute(Boolean results) {

            // Without a name from the server the message is not stored at all. Control texts
            // become their readable versions, as in the listener.
            if (results){

                if (theMessage.matches(getResources().getString(R.string.mess_req))){

                    queryValues.put("id", oid2);
                    queryValues.put("myemail", su);
                    queryValues.put("name", oName2);
                    queryValues.put("message", getResources().getString(R.string.mess_req_simple));
                    queryValues.put("who", "o");
                    try {
                        sql.addMessage(queryValues);
                    } catch (IllegalStateException e) {

                    }

                } else if (theMessage.matches(getResources().getString(R.string.mess_acc))) {

                    queryValues.put("id", oid2);
                    queryValues.put("myemail", su);
                    queryValues.put("name", oName2);
                    queryValues.put("message", getResources().getString(R.string.mess_acc_simple));
                    queryValues.put("who", "o");
                    try {
                        sql.addMessage(queryValues);
                    } catch (IllegalStateException e) {

                    }

                } else {

                    queryValues.put("id", oid2);
                    queryValues.put("myemail", su);
                    queryValues.put("name", oName2);
                    queryValues.put("message", theMessage);
                    queryValues.put("who", "o");
                    try {
                        sql.addMessage(queryValues);
                    } catch (IllegalStateException e) {

                    }

                }
            }

        } }

    /**
     * Posts the latitude and longitude with the credentials. The result is parsed but has no
     * onPostExecute, so failures are silent.
     */
    private class postLatLong extends AsyncTask<Double, String, Boolean> {
        protected Boolean doInBackground(Double... arg) {

            InputStream inputStream = null;
            String result = null;
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            //add my email and password
            nameValuePairs.add(new BasicNameValuePair("email", su));
            nameValuePairs.add(new BasicNameValuePair("password", sp));
            nameValuePairs.add(new BasicNameValuePair("longitude", (arg[1]) + ""));
            nameValuePairs.add(new BasicNameValuePair("latitude", (arg[0]) + ""));

            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"postcoarselocation.php");

            try{

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);

                StringBuilder sBuilder = new StringBuilder();


                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {

                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");

                } catch (JSONException e1) {
                    e1.printStackTrace();

                }
            }

            return trueFalse;
        }
    }

    /**
     * Posts a meeting request with a fixed time text and a fixed "meets" value. The server's case
     * code goes into theCase, and 91 is set when no response was read.
     */
    private class offerPlace extends AsyncTask<String, String, Boolean> {

        protected Boolean doInBackground(String... arg) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            nameValuePairs.add(new BasicNameValuePair("time", "Meeting Time"));
            nameValuePairs.add(new BasicNameValuePair("meets", "200:200"));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"new_sendrequest.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                    theCase = jsonObject.getInt("case");




                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {

                theCase = 91;
            }
            return trueFalse;
        }


        protected void onPostExecute(Boolean results){

            bar.setVisibility(View.GONE);

            // Codes 11 to 15 count as a sent request: the control message goes out, the activity
            // restarts to redraw, and a success toast shows. The chain below maps the other codes
            // to their toasts.
            if (theCase >= 11  && theCase <= 15){

                sendAcceptOffer(getResources().getString(R.string.mess_req_simple), getResources().getString(R.string.mess_req));

                startActivity(getIntent());
                finish();

                Toast.makeText(getApplicationContext(), R.string.successful, Toast.LENGTH_SHORT).show();

            }

            if (theCase == 91){

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else if (theCase == 9){

                Toast.makeText(getApplicationContext(), R.string.both_busy_req_error, Toast.LENGTH_LONG).show();

            } else if (theCase == 93){

                Toast.makeText(getApplicationContext(), R.string.not_sent_want_not_match, Toast.LENGTH_LONG).show();

            } else if (theCase == 4){

                Toast.makeText(getApplicationContext(), R.string.not_sent_spam, Toast.LENGTH_SHORT).show();

            } else if (!results) {

                Toast.makeText(getApplicationContext(), R.string.not_sent_mess, Toast.LENGTH_SHORT).show();

            }


        } }

    /**
     * Posts the accept for oid; on success the screen restarts and the accept control message goes
     * out, otherwise aCase picks the error toast.
     */
    private class acceptOffer extends AsyncTask<String, String, Boolean> {

        protected Boolean doInBackground(String... arg) {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"new_accept.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                    aCase = jsonObject.getInt("case");




                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {

                aCase = 91;
            }
            return trueFalse;
        }


        protected void onPostExecute(Boolean results){

            bar.setVisibility(View.GONE);


            if (results) {

                Toast.makeText(getApplicationContext(), R.string.successful, Toast.LENGTH_SHORT).show();
                // finish() only schedules destruction, so the connection is still open when
                // sendAcceptOffer runs right after it and the other side receives mess_acc.
                startActivity(getIntent());
                finish();
                sendAcceptOffer(getResources().getString(R.string.mess_acc_simple), getResources().getString(R.string.mess_acc));

            } else if (aCase == 61){

                Toast.makeText(getApplicationContext(), R.string.both_busy_acc_error, Toast.LENGTH_LONG).show();

            } else if (aCase == 8){

                Toast.makeText(getApplicationContext(), R.string.meet_req_want_not_match, Toast.LENGTH_LONG).show();

            } else if (aCase == 9){

                Toast.makeText(getApplicationContext(), R.string.meet_req_want_not_match, Toast.LENGTH_LONG).show();

            } else if (aCase == 91){

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            }  else if (aCase == 6){

                Toast.makeText(getApplicationContext(), R.string.accept_not_sent, Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getApplicationContext(), R.string.not_sent_mess, Toast.LENGTH_SHORT).show();

            }

        } }


    private class declineOffer extends AsyncTask<String, String, Boolean> {

        protected Boolean doInBackground(String... arg) {
            // Reset on each run; here only the missing-response case sets it, to 91.
            delCase = 0;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post

            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

            HttpPost httppost = new HttpPost(getResources().getString(R.string.url) + "new_delreq.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {

                delCase = 91;
            }

            return trueFalse;
        }


        protected void onPostExecute(Boolean results){

            bar.setVisibility(View.GONE);

            // On success the screen restarts with its own intent to show the new state.
            if (results) {

                startActivity(getIntent());
                finish();
                Toast.makeText(getApplicationContext(), R.string.successful, Toast.LENGTH_SHORT).show();
            } else if (delCase == 91){

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else if (delCase == 3 || delCase == 4){

                startActivity(getIntent());
                finish();

            } else {

                Toast.makeText(getApplicationContext(), R.string.not_sent_mess, Toast.LENGTH_SHORT).show();

            }

        } }

    /**
     * Posts the withdrawal of the user's own offer; delCase is shared with declineOffer and reset
     * at the start of each run.
     */
    private class cancelOffer extends AsyncTask<String, String, Boolean> {

        protected Boolean doInBackground(String... arg) {
            delCase = 0;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"new_cancel_req.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {

                delCase = 91;
            }

            return trueFalse;
        }

        protected void onPostExecute(Boolean results){

            bar.setVisibility(View.GONE);

            if (results) {

                Intent sameIntent = getIntent();
                // Clearing the extra before restarting stops setConnection on the new screen from
                // sending the request message again.
                sameIntent.putExtra("isoffersent", false);

                startActivity(sameIntent);
                finish();
                Toast.makeText(getApplicationContext(), R.string.successful, Toast.LENGTH_SHORT).show();
            } else if (delCase == 91){

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(getApplicationContext(), R.string.not_sent_mess, Toast.LENGTH_SHORT).show();

            }

        } }

    /**
     * Posts the end of the meeting; on success it goes to the dashboard with the on_finish_rate
     * toast instead of restarting this screen.
     */
    private class finishMeeting extends AsyncTask<String, String, Boolean> {
        protected Boolean doInBackground(String... arg) {
            finishCase = 0;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);

            nameValuePairs.add(new BasicNameValuePair("password", sp));

            nameValuePairs.add(new BasicNameValuePair("email", su));

            nameValuePairs.add(new BasicNameValuePair("oemail", getIntent().getStringExtra("oid")));

            InputStream inputStream = null;
            String result = null;
            //http post
            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"new_finish.php");

            try {
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sBuilder = new StringBuilder();

                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {
                }
            }

            Boolean trueFalse = false;



            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            } else {

                finishCase = 91;
            }

            return trueFalse;
        }

        protected void onPostExecute(Boolean results){

            bar.setVisibility(View.GONE);

            if (results) {

                startActivity(intentMain);
                finish();
                Toast.makeText(getApplicationContext(), R.string.on_finish_rate, Toast.LENGTH_LONG).show();
            } else if (finishCase == 91){

                Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();

            } else {

                Toast.makeText(getApplicationContext(), R.string.not_sent_mess, Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Posts the user's email and password to the registration endpoint. On success onPostExecute
     * connects if no live connection exists, which closes the retry loop started by the send
     * button and by failed logins.
     */
    private class regXmpp extends AsyncTask<String, String, Boolean> {
        protected Boolean doInBackground(String... arg) {

            InputStream inputStream = null;
            String result = null;
            List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
            //add my email and password
            nameValuePairs.add(new BasicNameValuePair("email", su));
            nameValuePairs.add(new BasicNameValuePair("password", sp));

            DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
            HttpPost httppost = new HttpPost(getResources().getString(R.string.url)+"registerxmpp.php");

            try{

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // execute http request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                inputStream = entity.getContent();

                // read response to string
                BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);

                StringBuilder sBuilder = new StringBuilder();


                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }

                result = sBuilder.toString();
            } catch (Exception ex) {

                ex.printStackTrace();
            }

            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception squish) {

                }
            }

            Boolean trueFalse = false;





            if (result != null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");


                } catch (JSONException e1) {
                    e1.printStackTrace();

                }
            }
            return trueFalse;
        }



        protected void onPostExecute(Boolean results) {


            if (results) {

                // Connecting only when nothing is live avoids a second login. connect itself also
                // returns while its dialog is showing.
                if ((connection == null) || ((connection.isConnected()) == false)) {
                      connect();
                }

            }

        } }

}
