/*
 * Keeps a background XMPP chat login alive and turns incoming chat messages into stored messages
 * and status-bar notifications. The Updater thread wakes every 30 seconds and, when the network is
 * up, the chat screens are not on top and there is no live connection, hands MyRun to a one-thread
 * executor. MyRun connects, logs in, installs the message listener through setConnection and
 * announces presence; if login fails, it asks the server to register the account, at most three
 * times per service instance. For senders with no local name, getDatas fetches the name over HTTP
 * before the message is stored and notified. sendNotif and sendNotifReq share one sound throttle
 * through notiSound and previousTime.
 */
package com.miraro.newclient2;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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

public class xmppBackground extends Service {
    public static final int PORT = 5222;
    /**
     * HOST and SERVICE are both filled from the same chat_url resource in onCreate, so MyRun uses
     * one value as both the host and the service name.
     */
    public static String HOST;
	public static String SERVICE;
	private XMPPConnection connection;
	private sqlData sql;
	private sqlData2 sql2;
	private String myid;
	private String sp; 
	private String su;
	private Boolean mSound;
	private Boolean trueFalse;
	/**
	 * The executor has a single worker, so queued MyRun submissions run one after another, never
	 * in parallel.
	 */
	protected MyRun mr;
	protected ExecutorService es;
	private Updater updater;
	private NotificationManager nm;
	/**
	 * Set to the truncated low 32 bits of the clock before each notification; sendNotif2 uses it
	 * as the PendingIntent request code so that each of its intents stays distinct.
	 */
	private int pendCode = 0;
	/**
	 * Counts registration attempts after failed logins; it is only reset in onCreate, so a running
	 * service asks for registration at most three times.
	 */
	private int regTryCount;
	private int error1;
	private Handler mHandler = new Handler();
	private Uri uriSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	/**
	 * Together with previousTime this throttles notification sounds, as traced in sendNotif.
	 */
	private Boolean notiSound = true;
	private long previousTime;
    /**
     * Caches resources, the databases and the stored login details. The preferences are read once,
     * so later changes to them are not seen until the service is created again.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    	HOST = getResources().getString(R.string.chat_url);
    	SERVICE = getResources().getString(R.string.chat_url);
    	nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);    	
    	updater = new Updater(); 
    	es = Executors.newFixedThreadPool(1);
    	mr = new MyRun();
    	sql2 = new sqlData2(this);
    	sql = new sqlData(this);
    	SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);
        sp = sPref.getString("password", "");
        su = sPref.getString("email", "");
        SharedPreferences spref2 = getSharedPreferences("usersettings",MODE_PRIVATE);
        mSound = spref2.getBoolean("msound", true);
        myid = sPref.getString("id", "");
        regTryCount = 0;
        previousTime = System.currentTimeMillis();
    }
	/**
	 * Starts the polling thread only if it is not already running, so repeated start requests do
	 * not start it twice. START_STICKY asks the system to recreate the service after it is killed.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		if(!updater.isAlive()) {
			updater.start();
        }
		return START_STICKY;
	}
	/**
	 * Reports whether the top activity of the most recent task is one of the two chat screens.
	 * While they are shown, Updater does not open the background connection.
	 */
	private boolean isMyForeground() {
		String chatClassName = "com.miraro.newclient2.xmpp";
		String messagesClassName = "com.miraro.newclient2.messages";
		ActivityManager manager = (ActivityManager) this.getSystemService( Context.ACTIVITY_SERVICE );
		List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
		// newer systems list no task of the app while it is in the background
		if(runningTaskInfo.isEmpty()) return false;
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		String topClassName =componentInfo.getClassName().toString();
		return (topClassName.matches(chatClassName) || topClassName.matches(messagesClassName));
	}
	/**
	 * Disconnects, stops the polling thread and closes both databases.
	 */
	public synchronized void onDestroy() {
		super.onDestroy();
		try {
			// The empty catch also absorbs the NullPointerException thrown when no login ever set
			// a connection.
			connection.disconnect();
		} catch (Exception e) {
		}
		if(updater.isRunning()) {
			updater.interrupt();
        }
		pendCode = 0;
		updater = null;
		sql2.close();
    	sql.close();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Builds the new-message notification that opens the messages screen, and counts it in the
	 * stored messages_noti_count.
	 */
	protected void sendNotif(int notifId) {	
		saveMessNotiCount();
		Class<?> targetClass = messages.class;
		pendCode = (int) System.currentTimeMillis();
		final String nTitle = getResources().getString(R.string.app_name);
		final String nMessage = getResources().getString(R.string.new_message);
		NotificationCompat.Builder mBuilder;
		// The task stack gives the opened screen its parent activities, so Back leads into the app
		// rather than out of it.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(targetClass);
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("fromService", "smth");
        intent.putExtra("oid", notifId);
        stackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and replaces its
        // extras, so tapping opens the conversation of the latest sender.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		// Worked example: previousTime is 0 s at onCreate. A message at 3 s plays the sound and
		// clears notiSound; 3 s is not over 10, so it stays off. A message at 8 s is silent. A
		// message at 12 s is still silent, but then 12 > 10 resets previousTime and turns the
		// sound back on for the next one.
		if(mSound && notiSound) {
			mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_black_white)
				.setContentTitle(nTitle)
				.setSound(uriSound)
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.s_color))
				.setPriority(Notification.PRIORITY_HIGH)
				.setVibrate(new long[0])
				.addAction(R.drawable.ic_chat_white_48pt, nMessage, resultPendingIntent);
			notiSound = false;
		}
		else {
			mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_black_white)
				.setContentTitle(nTitle)
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.s_color))
				.setPriority(Notification.PRIORITY_HIGH)
				.setVibrate(new long[0])
				.addAction(R.drawable.ic_chat_white_48pt, nMessage, resultPendingIntent);	
		}		
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification from this method and from sendNotifReq uses id 24, so each new one
        // replaces the one before instead of stacking.
        mNotificationManager.notify(24, mBuilder.build());
        // re-enable the sound once more than 10 seconds have passed
        if( (System.currentTimeMillis() - previousTime) > 10000) {
        	previousTime = System.currentTimeMillis();
        	notiSound = true;
        }
	}
	/**
	 * Same flow as sendNotif for offer messages, with caller-given title and action text; intClass
	 * 1 opens the xmpp screen and any other value opens the request list.
	 */
	protected void sendNotifReq(int notifId,String notifTitle, String notifText, int intClass) {
		Class<?> targetClass = requestslist.class;
		if(intClass == 1) targetClass = xmpp.class;
		pendCode = (int) System.currentTimeMillis();
		String nTitle = notifTitle;
		String nMessage = notifText;
		NotificationCompat.Builder mBuilder;
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(targetClass);
        Intent intent = new Intent(this, targetClass);
        intent.putExtra("fromService", "smth");
        // Here oid is put as a String, while sendNotif puts it as an int, so the opened screen
        // must read it with the matching type.
        intent.putExtra("oid", String.valueOf(notifId));
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		if(mSound && notiSound) {
			mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_black_white)
				.setContentTitle(nTitle)
				.setSound(uriSound)
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.s_color))
				.setPriority(Notification.PRIORITY_HIGH)
				.setVibrate(new long[0])
				.addAction(R.drawable.ic_check_white_48pt, nMessage, resultPendingIntent);
			notiSound = false;
		}
		else {
			mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_black_white)
				.setContentTitle(nTitle)
				.setAutoCancel(true)
				.setColor(getResources().getColor(R.color.s_color))
				.setPriority(Notification.PRIORITY_HIGH)
				.setVibrate(new long[0])
				.addAction(R.drawable.ic_check_white_48pt, nMessage, resultPendingIntent);	
		}		
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(24, mBuilder.build());
        if( (System.currentTimeMillis() - previousTime) > 10000) {
        	previousTime = System.currentTimeMillis();
        	notiSound = true;
        }
	}
	/**
	 * Builds a notification through the older Notification constructor, posted under the sender
	 * id, so each sender gets its own entry.
	 */
	protected void sendNotif2(int notifId) {	
		pendCode = (int) System.currentTimeMillis();
		final Notification notif= new Notification(R.drawable.ic_chat_white_48pt, getResources().getString(R.string.new_message), System.currentTimeMillis());
		Intent intent = new Intent(this, xmpp.class);
		intent.putExtra("fromService", "smth");
		intent.putExtra("oid", String.valueOf(notifId));
		final PendingIntent pIntent = PendingIntent.getActivity(this, pendCode, intent, 0);	
		notif.setLatestEventInfo(this, "Full Life", "Received new message", pIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the entry from being swiped away; it leaves
		// only when tapped, through FLAG_AUTO_CANCEL.
		notif.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		if(mSound) {
			notif.defaults |= Notification.DEFAULT_SOUND;
		}
		nm.notify(notifId, notif);
	}
	/**
	 * Stores the connection for Updater and onDestroy, and registers the listener that handles
	 * every incoming chat message. Passing null only clears the field.
	 */
	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
		if (connection != null) {
			// Only messages of type chat reach the listener; other message types are not handled
			// here.
			PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
			connection.addPacketListener(new PacketListener() {	
				@Override
				public void processPacket(Packet packet) {
					Message message = (Message) packet;
					// Messages without a body are ignored.
					if (message.getBody() != null) {
						// The sender id is the local part of the bare address: "42@host/res" gives
						// "42@host", then "42", then 42. Integer.parseInt throws when the local
						// part is not a decimal number.
						String[] fromIdString = StringUtils.parseBareAddress(message.getFrom()).split("@");
						StringUtils.parseResource(message.getFrom());
						int fromId = Integer.parseInt(fromIdString[0]);
						String nameFromId = sql.getNameById(String.valueOf(fromId));
						// Ids of zero or below, and senders marked as spam for this user, are
						// dropped without storing or notifying.
						if(fromId > 0 && !sql2.getSpam(String.valueOf(fromId), myid)) {
							// A name counts as unknown when it is empty, the literal "null", or
							// one character long; such messages are stored only after getDatas has
							// asked the server.
							if(nameFromId.isEmpty() || nameFromId == null
									|| nameFromId.matches("")|| nameFromId.matches("null") || nameFromId.length() <= 1) {
								// unknown sender: fetch the name from the server first
								if(isConnected()) {
									new getDatas().execute(String.valueOf(fromId),message.getBody());
								}
							}
							else {						
								// matches compares the whole body with the resource text as a
								// regular expression, so only an exact offer message takes this
								// branch.
								if(message.getBody().matches(getResources().getString(R.string.mess_req))) {
									HashMap<String, String> queryValues = new HashMap<String,String>();
									queryValues.put("id", String.valueOf(fromId));
									queryValues.put("myemail", su);
									queryValues.put("name", nameFromId);
									queryValues.put("message", "I sent a meeting offer");
									queryValues.put("who", "o");
									// The offer is stored under fixed text instead of the raw
									// body, and it is stored before the notification is posted.
									sql.addMessage(queryValues);
									sendNotifReq(fromId, "Received new offer","Respond", 0);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
								else if(message.getBody().matches(getResources().getString(R.string.mess_acc))) {
									HashMap<String, String> queryValues = new HashMap<String,String>();
									queryValues.put("id", String.valueOf(fromId));
									queryValues.put("myemail", su);
									queryValues.put("name", nameFromId);
									queryValues.put("message", "I accepted the offer");
									queryValues.put("who", "o");
									sql.addMessage(queryValues);
									sendNotifReq(fromId, "Your offer accepted","Let's go", 1);
									mHandler.post(new Runnable() {
										@Override
										public void run() {
										}
									});
									
								}
								else {
									HashMap<String, String> queryValues = new HashMap<String,String>();
									queryValues.put("id", String.valueOf(fromId));
									queryValues.put("myemail", su);
									queryValues.put("name", nameFromId);
									queryValues.put("message", message.getBody());
									queryValues.put("who", "o");
									sql.addMessage(queryValues);
									// The delivery-marker message is stored like any other but
									// raises no notification.
									if(!message.getBody().matches(getResources().getString(R.string.mess_delivered)) ) {
										sendNotif(fromId);
									}
									mHandler.post(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							}
						}
					}
				}
			}, filter);
		}
	}
    /**
     * True only when an active network exists and reports connected; Updater uses it to decide
     * whether to connect or to drop the connection.
     */
    private boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
    /**
     * Increments the stored notification counter. commit writes synchronously, so the count is
     * saved before the notification is built.
     */
    private void saveMessNotiCount() {
    	SharedPreferences prefs = getSharedPreferences("userdetails", MODE_PRIVATE);
    	int countMess = prefs.getInt("messes_noti_count", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("messes_noti_count", countMess+1);
		editor.commit();
    }
	/**
	 * One connection attempt, run on the executor thread: connect, log in, install the listener,
	 * then send available presence.
	 */
	class MyRun implements Runnable {    
        public MyRun() {

        }
        @Override
        public void run() {
            ConnectionConfiguration connConfig=
            	    new ConnectionConfiguration(HOST, PORT, SERVICE);
            	    // Security mode enabled means TLS is used when the server offers it, and the
            	    // connection may still proceed without it.
            	    connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            	    // login sends no presence: the server answers it with offline messages and subscription requests, lost unless the listener and the roster are there
            	    connConfig.setSendPresence(false);
            	    XMPPTCPConnection connection = new XMPPTCPConnection(connConfig);
            	    // A failed connect returns without registering; the next Updater pass, 30
            	    // seconds later, tries again.
            	    try {
						connection.connect();
					} catch (XMPPException e) {
						setConnection(null);
						return;
					} catch (SmackException e) {
						e.printStackTrace();
						return;
					} catch (IOException e) {
						e.printStackTrace();
						return;
					}
        	    try
        	    {

        	    	// Logs in with the numeric user id as the user name and the stored password.
        	    	connection.login(String.valueOf(myid), String.valueOf(sp));
        	    	setConnection(connection);            
        	    	Roster roster = connection.getRoster();
        	    	roster.getEntries();
        	    	Presence presence = new Presence(Presence.Type.available);
        	    	connection.sendPacket(presence);
        	    }
        	    catch(SaslException e) {
        	    	e.printStackTrace();
        	    	if(regTryCount < 3) {
        	    		new regXmpp().execute();
        	    		regTryCount++;
        	    	}
        	    }

        	    catch(XMPPException e) {
        	    	// Drops the half-open connection and clears the field, so Updater's null check
        	    	// sees no connection and submits MyRun again.
        	    	try { connection.disconnect(); } catch (SmackException.NotConnectedException e1) {}
        	    	setConnection(null);
        	    	e.printStackTrace();
        	    	if(regTryCount < 3) {
        	    		new regXmpp().execute();
        	    		regTryCount++;
        	    	}
        	    } catch (SmackException e) {
        	    	e.printStackTrace();
        	    	if(regTryCount < 3) {
        	    		new regXmpp().execute();
        	    		regTryCount++;
        	    	}
        	    	
				} catch (IOException e) {
					e.printStackTrace();
					if(regTryCount < 3) {
						new regXmpp().execute();
						regTryCount++;
        	    	}
				}
        }
    }
	/**
	 * Polling loop that decides every 30 seconds whether to connect or to disconnect; it runs
	 * until interrupted.
	 */
	class Updater extends Thread {
		private Boolean isRunning = false;
		@Override
		public void run() {
			isRunning = true;
			while (isRunning) {	
				try {
					// Connects only when the network is up, the chat screens are not in front, and
					// there is no connection or it has dropped.
					if(isConnected() && !isMyForeground() && (connection == null || !connection.isConnected())) {
						es.execute(mr);
					}
					else if (connection != null && !isConnected() && connection.isConnected() ) {
						try {
							connection.disconnect();
						} catch (SmackException.NotConnectedException e) {
							
						}
					}
					// The sleep is where onDestroy's interrupt lands and ends the loop.
					Thread.sleep(30000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// interrupted by onDestroy: stop, or it would log in again at once
					isRunning = false;
				}
			}
		}
		public boolean isRunning() {
			return isRunning;
		}
	}
	/**
	 * Looks up an unknown sender's name over HTTP, then stores and notifies the message as the
	 * listener does. Execute it with params[0] as the sender id and params[1] as the body.
	 */
	private class getDatas extends AsyncTask<String,String, String> {	
		String fromId;
		String messageBody;
		@Override
		protected String doInBackground(String... params) {
			InputStream is = null;
			String result = null;
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
	    	nameValuePairs.add(new BasicNameValuePair("email",su));
	        nameValuePairs.add(new BasicNameValuePair("password",sp));
	        // The sender id is sent under the oemail key, together with the user's own email and
	        // password.
	        nameValuePairs.add(new BasicNameValuePair("oemail",params[0]));
	        HttpParams httpParameters = new BasicHttpParams();
	        // With this Client we make the Http POST connection
	        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	        // Set the URL we want to connect
	        HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "otherprofile.php");
	        try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
	        try{
	                HttpResponse response = httpclient.execute(httpPost);
	                HttpEntity entity = response.getEntity();
					is = entity.getContent();
					// Reads the whole response as UTF-8, adding a newline after each line; the
					// finally block closes the stream on every path.
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line + "\n");
	                }
	                result = sb.toString();
	            }catch(Exception e){
	            	e.printStackTrace();
	            } finally {
	                try{if(is!=null)is.close();}catch(Exception squish){}
	            }
	        trueFalse = false;
	        String theName = null;
            if(result != null) {
    			JSONObject jsonObject;
    			try {
    				// A missing name key throws JSONException and leaves theName null. A name that
    				// is blank, "null" or shorter than two characters marks the sender as spam for
    				// this user.
    				jsonObject = new JSONObject(result);
    				theName = jsonObject.getString("name");
    				if(theName.isEmpty() || theName == null
    				|| theName.matches("") || theName.matches("null") || theName.length() < 2) {
    					sql2.spamUser(params[0], myid);
    				}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}	
            }
            // The id and body are kept in fields because onPostExecute receives only the name.
            fromId = params[0];
            messageBody = params[1];
            return theName;
		}
		/**
		 * Runs on the main thread after the lookup. It repeats the listener's three branches,
		 * storing the fetched name with the message.
		 */
		@Override
		protected void onPostExecute(String results) {
			int fromIdInt = Integer.parseInt(fromId);
			// a sender the server named as no user is marked spam; when it could not answer, the message is kept without a name
			if(!sql2.getSpam(fromId, myid) && fromIdInt > 0) {
				if(messageBody.matches(getResources().getString(R.string.mess_req))) {
					HashMap<String, String> queryValues = new HashMap<String,String>();
					queryValues.put("id", String.valueOf(fromIdInt));
					queryValues.put("myemail", su);
					queryValues.put("name", results);
					queryValues.put("message", "I sent a meeting offer");
					queryValues.put("who", "o");
					sql.addMessage(queryValues);
					sendNotifReq(fromIdInt, "Received new offer","Respond", 0);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				else if(messageBody.matches(getResources().getString(R.string.mess_acc))) {
					HashMap<String, String> queryValues = new HashMap<String,String>();
					queryValues.put("id", String.valueOf(fromIdInt));
					queryValues.put("myemail", su);
					queryValues.put("name", results);
					queryValues.put("message", "I accepted the offer");
					queryValues.put("who", "o");
					sql.addMessage(queryValues);
					sendNotifReq(fromIdInt, "Your offer accepted","Let's go", 1);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				else {
					HashMap<String, String> queryValues = new HashMap<String,String>();
					queryValues.put("id", String.valueOf(fromIdInt));
					queryValues.put("myemail", su);
					queryValues.put("name", results);
					queryValues.put("message", messageBody);
					queryValues.put("who", "o");
					sql.addMessage(queryValues);
					if(!messageBody.matches(getResources().getString(R.string.mess_delivered)) ) {
						sendNotif(fromIdInt);
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}
		}
	}
	/**
	 * Posts the user's email and password to the registration endpoint. It returns the server's
	 * truefalse value, or false when there is no response or the JSON cannot be parsed.
	 */
	private class regXmpp extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			InputStream is = null;
			String result = null;
	    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	    	nameValuePairs.add(new BasicNameValuePair("email",su));
	        nameValuePairs.add(new BasicNameValuePair("password",sp));
	        HttpParams httpParameters = new BasicHttpParams();
	        // With this Client we make the Http POST connection
	        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
	        // Set the URL we want to connect
	        HttpPost httpPost = new HttpPost(getResources().getString(R.string.url) + "registerxmpp.php");
	        try {
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	        //Send out the Http connection
	        try{
	                HttpResponse response = httpclient.execute(httpPost);
	                HttpEntity entity = response.getEntity();
					is = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"),8);
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null) {
	                    sb.append(line + "\n");
	                }
	                result = sb.toString();//the whole json return
	            }catch(Exception e){
	            	e.printStackTrace();
	            } finally {
	                try{if(is!=null)is.close();}catch(Exception squish){}
	            }            
	        // This local shadows the field of the same name, so the service's trueFalse field is
	        // left unchanged.
	        Boolean trueFalse = false;
            if(result != null) {
    			JSONObject jsonObject;
    			try {
    				jsonObject = new JSONObject(result);
    				trueFalse = jsonObject.getBoolean("truefalse");
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}		
            }
            return trueFalse;
		}
	}
	
}
