/*
 * Lets a signed-in user send a feedback message with a chosen subject to the server, and offers a
 * store link to share from the action bar. onCreate reads the stored email and password, fills the
 * subject spinner and sets up the action bar. The layout's button calls onFeedback, which checks
 * the text and the connection and then starts sendFeedBack. The task posts the form on a
 * background thread and parses the JSON reply. Back on the UI thread it either opens the dashboard
 * or shows an error toast, using the error field that the task sets alongside the Boolean it
 * returns.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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

public class feedback extends Activity {
    /**
     * Prepared once in onCreate and started only after the server confirms that the feedback was
     * sent.
     */
    private Intent intentMain;
    private String email;
    private String password;
    private EditText editText;
    private Spinner spinner;
    /**
     * Shown in the spinner in this order; the selected label itself, not its index, is sent as the
     * subject.
     */
    private String[] spinnerData = {"Idea", "Report a bug", "Question", "Business offer"};
    /**
     * Written by the background task: 0 at the start of each run, 91 when no response body could
     * be read. onPostExecute reads it to choose between the no-internet toast and the generic
     * error toast.
     */
    private int error;
    private String appPackageName;           //Stringul ce va deveni URL-ul catre googlePlay
    private ShareActionProvider mShareActionProvider; //ShareActionProvider pentru share intent

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);

        intentMain = new Intent(this,dashBoard.class);

        //Getting the userDetails from the locally stored sharedPreferences
        SharedPreferences sPref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Missing keys fall back to empty strings, so a request is still built with empty
        // credentials rather than failing here.
        password = sPref.getString("password", "");
        email = sPref.getString("email", "");

        //package declaration for SHARE INTENT
        appPackageName = getApplicationContext().getPackageName();

        //action bar settings
        getActionBar().setTitle("Feedback");
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        //Defining the variables related to the layout
        editText = (EditText)findViewById(R.id.editTextFeed);
        spinner = (Spinner)findViewById(R.id.spinnerFeedback);

        //Defining objects which prepare the data for the Spinner.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, spinnerData);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //Creating the Spinner
        spinner.setAdapter(adapter);
        // Index 0 selects "Idea", so a subject is always selected when onFeedback reads the
        // spinner.
        spinner.setSelection(0);
    }

    /**
     * Called from the layout with the pressed view. An empty message is dropped with no message to
     * the user, and with no connection only a toast appears. Otherwise subject and message are
     * passed in that order and become args[0] and args[1] of the task.
     */
    public void onFeedback(View v){
        String fMessage = editText.getText().toString();
        String fSubject = spinner.getSelectedItem().toString();
        if(fMessage!=null && !fMessage.isEmpty()){
            if(fMessage!=null){
                if(isConnected()){
                    new sendFeedBack().execute(fSubject,fMessage);
                }else {
                    //No network connection
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    //ShareActionProvider
    //Returns an share intent
    private Intent getDefaultShareIntent() {
        //creating the intent to send a text message containing the URL to the google play store
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The concatenation turns the Uri back into text, so the extra is plain text: share_text
        // followed by the store address ending in this app's package name, such as
        // "...details?id=com.miraro.newclient2".
        intent.putExtra(Intent.EXTRA_TEXT,getResources().getString(R.string.share_text)+Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
        intent.putExtra(Intent.EXTRA_SUBJECT,getResources().getString(R.string.app_name));
        return intent;
    }

    /***********************************MENU BUTTONS***************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);

        //Setting a ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_share);
        // The login menu must contain menu_share backed by a ShareActionProvider; otherwise item
        // or the provider is null and the next call throws.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();

        mShareActionProvider.setShareIntent(getDefaultShareIntent());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Built on every selection but started only for the help item.
        Intent intentHelp = new Intent(feedback.this,help.class);
        switch (item.getItemId()){
            //add BACK action
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.help: startActivity(intentHelp); break;
            default: break;
        }
        // The superclass is still called after handling home or help, and its result, not a fixed
        // true, is returned.
        return super.onOptionsItemSelected(item);
    }

    /**********************************************************LOGIC*************************************************************************************/

    //Method to check if app is connected to the internet
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network at all; a network that exists but is
        // not connected also counts as offline.
        if (networkInfo != null && networkInfo.isConnected())
                return true;
        else return false;
    }

    /*************************************ASYNC TASK******************************************************/
    private class sendFeedBack
            extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... args) {
            // Reset on each run because the field belongs to the activity and outlives a single
            // task.
            error = 0;
            List<NameValuePair> nameValuePairs = new ArrayList<>(3);
            // The form fields sent are the stored credentials, the subject label, the message text
            // and the fixed type "feedback".
            nameValuePairs.add(new BasicNameValuePair("password", password));
            nameValuePairs.add(new BasicNameValuePair("email", email));
            nameValuePairs.add(new BasicNameValuePair("subject", args[0]));
            nameValuePairs.add(new BasicNameValuePair("message", args[1]));
            nameValuePairs.add(new BasicNameValuePair("type", "feedback"));

            //Creating the client
            HttpParams httpParams = new BasicHttpParams();
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

            //Creating the Http post
            String feedbackURL = getResources().getString(R.string.url)+"sendtoemail.php";
            HttpPost httppost = new HttpPost(feedbackURL);

            //putting the list of name-value pairs as the entity of the post
            try {
                // If encoding fails, the post goes out with no body, and the reply is still read
                // and parsed below.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }

            InputStream inputStream = null;
            String result = null;

            try {
                //Executing the post and storing the input stream locally
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity entity = response.getEntity();

                inputStream = entity.getContent();
                // json is UTF-8 by default
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so each line gets "\n" back to keep the body
                    // whole for the JSON parser.
                    sb.append(line + "\n");
                }
                result = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not the request succeeded, releasing the stream and the client's
                // connections; a failing close is ignored.
                try{if(inputStream != null)inputStream.close();}catch(Exception ignored){}
                httpClient.getConnectionManager().shutdown();
            }

            boolean trueFalse = false;
            try{
                // A reply such as {"truefalse":true} gives true. A body that is not JSON or lacks
                // the key throws JSONException, which leaves false with error still 0.
                if(result!=null){
                    JSONObject jsonObject = new JSONObject(result);
                    trueFalse = jsonObject.getBoolean("truefalse");
                }else{
                    error=91;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return trueFalse;
        }

        // runs in UI
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground, and AsyncTask makes the error value
            // written there visible here. Only true opens the dashboard; this activity is not
            // finished, so it stays behind the dashboard.
            if (result) {
                startActivity(intentMain);
                Toast.makeText(getApplicationContext(),R.string.feed_sent,Toast.LENGTH_LONG).show();
            }
            else{
                // 91 means no body came back at all and is reported as a connectivity problem. A
                // readable reply that is negative or cannot be parsed gets the generic error.
                if(error==91){
                    Toast.makeText(getApplicationContext(),R.string.no_internet,Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(getApplicationContext(),R.string.just_error2,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
