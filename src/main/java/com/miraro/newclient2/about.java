package com.miraro.newclient2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ShareActionProvider;

public class about extends Activity {

	private ShareActionProvider mShareActionProvider;
	private String appPackageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		appPackageName = this.getApplicationContext().getPackageName();					
		getActionBar().setTitle("About");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
	}

	   // open the help screen
		public void onHow(View v) {
			Intent intentHow = new Intent(this, help.class);
			startActivity(intentHow);
		}

		// create sharing intent
	private Intent getDefaultShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT,
		    		getResources().getString(R.string.share_text)
		    		+ Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName));
		    intent.putExtra(Intent.EXTRA_SUBJECT,
		    		getResources().getString(R.string.app_name));
		return intent;
	}

			
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.login, menu);
		    MenuItem item = menu.findItem(R.id.menu_share);
		    mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		    mShareActionProvider.setShareIntent(getDefaultShareIntent());
		    
			return true;
		}
			
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		   	Intent helpIntent;
		    switch (item.getItemId()) {
		        case android.R.id.home:
		        	onBackPressed();
		            break;
		            case R.id.help:
					helpIntent =new Intent(this, help.class);
					startActivity(helpIntent);             
		            break;
		          
		            
		    }
		return super.onOptionsItemSelected(item);
	}
}
