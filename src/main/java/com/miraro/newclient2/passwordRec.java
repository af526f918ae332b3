/*
 * Lets a user request password recovery. onRec checks that an email was typed and that a network
 * is up, then recData posts the email to the server's forgotPassword script in the background and
 * maps the reply to a message in tv. The static error field carries the kind of failure from
 * doInBackground to onPostExecute. The action bar offers up navigation, a help screen and a share
 * action, and the buttons lead to login or registration.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class passwordRec extends Activity{
	private EditText et;
	protected static String email;
	private TextView tv;
	private ProgressBar pb;
	/**
	 * Static and reset to 0 at the start of each request: 91 means no reply body, 3 means the body
	 * was not JSON.
	 */
	private static int error = 0;
	private String appPackageName;
	private ShareActionProvider mShareActionProvider;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot);
        appPackageName = getApplicationContext().getPackageName();
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        et = (EditText)findViewById(R.id.et);
        tv = (TextView)findViewById(R.id.tv);
        pb = (ProgressBar)findViewById(R.id.progressBar11);
    }
    
    public void onRec(View view) {
    	
    	// Whitespace-only input counts as empty; the request starts only when there is text and an
    	// active network.
    	if (et.getText().toString().trim().length() > 0) {
    		if (isConnected()) {
	    		pb.setVisibility(View.VISIBLE);
	    		new recData().execute();
    		}
    		else {
    			Toast.makeText(getApplicationContext(), R.string.no_internet, Toast.LENGTH_SHORT).show();
    		}
    	}
   
    	else {
    		tv.setText(R.string.email_field_empty);
    	}
    }
    
    
    private class recData extends AsyncTask <String, String, Boolean> {
    	
        @Override
        protected Boolean doInBackground(String... params) {
        	
        	// The email is read when the task runs, not when the button was pressed.
        	email = et.getText().toString();
        	error = 0;
      		boolean truefalse = false;
      		String response =  null;
      	    
      		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
      		nameValuePairs.add(new BasicNameValuePair("email", email));
     
      		// Create Http Client
       		DefaultHttpClient httpClient = new DefaultHttpClient(new BasicHttpParams());
       		HttpPost httpPost = new HttpPost(getResources().getString(R.string.url)+"forgotPassword.php");
        
       		// If encoding fails, the error is only logged and the post is sent without a body.
       		try {
       			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
       		} catch (UnsupportedEncodingException e2) {
       			e2.printStackTrace();
       		}    
       		InputStream inputStream = null;
       		response = null;

       		try {
       			// Execute Post Method
       			HttpResponse httpResponse = httpClient.execute(httpPost);

       			// Get Response
       			inputStream = httpResponse.getEntity().getContent();

       			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"),8);
       			StringBuilder stringBuilder = new StringBuilder();
      	     
       				String line = null;
       				while((line = reader.readLine()) != null) {
       					stringBuilder.append(line + "\n");
       				}

            	response = stringBuilder.toString();
       		} catch (Exception e) {
       			e.printStackTrace();
       		} finally {
       			try {if(inputStream != null) inputStream.close();} catch(Exception e){}
       		}
            
      		// A reply with no "truefalse" key leaves the result false with error 0, and the user
      		// sees the "email does not exist" message. A reply that is not JSON sets error 3.
      		try { 
      			if (response != null) {
      				JSONObject jObject = new JSONObject(response);
      				if (jObject.has("truefalse")) {
      					truefalse = jObject.getBoolean("truefalse");
      				}
      			}
      			else {
      				error = 91;
      			}
      		} catch (JSONException e1) {
      			e1.printStackTrace();
      			error = 3;
      		}
      		return truefalse;
        }
        @Override
        protected void onPostExecute(final Boolean results) {
        	
     		pb.setVisibility(View.GONE);
                    	
    		// A false result picks its message by error code, with 91 checked before 3 and any
    		// other value meaning the address was not found. Success also turns the text dark
    		// gray.
    		if (results == false) {
    			if (error == 91) {
    				tv.setText(R.string.no_internet);
       			}
    			else if (error == 3) {
    				tv.setText(R.string.just_error2);
    			}
    			else {
	    			tv.setText(R.string.not_exist_email);
    			}
    		}
	  		else if (results == true) {
    			 tv.setText(R.string.check_email_for_pass);
    			 tv.setTextColor(Color.DKGRAY);
    		}
     }
   }
 
    
    /**
     * Builds a plain-text share message made of the share text followed by the app's store page
     * URL, built from the package name, with the app name as the subject.
     */
    private Intent getDefaultShareIntent(){
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
		return intent;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.login, menu);
        MenuItem item = menu.findItem(R.id.menu_share);
        // The share provider comes from the menu_share item of the login menu, so that menu has to
        // contain it.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		mShareActionProvider.setShareIntent(getDefaultShareIntent());
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including the handled ones, still returns the superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                    onBackPressed();
                    break;
             case R.id.help:
            	 	Intent helpIntent = new Intent(this, help.class);
            	 	startActivity(helpIntent);
            	 	break;
            default:
                    break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onLogin(View view) {
        Intent signinIntent = new Intent(this, login.class);
        // finish closes this screen before login opens, so Back from login does not return here.
        finish();
        startActivity(signinIntent);
    }
    
    
    private boolean isConnected() {
	// getActiveNetworkInfo returns null when there is no active network, and that counts as
	// offline.
	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnected());
    }

    public void onReg(View v) {
    	// Unlike onLogin, this leaves the recovery screen on the back stack.
    	Intent intent = new Intent(this, register.class);
    	startActivity(intent);
    }
    
}
