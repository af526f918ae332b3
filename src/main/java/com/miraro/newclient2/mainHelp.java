/*
 * Shows the contact text with a button that opens feedback, and the action bar's up button acts as
 * back.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * How to contact us (text of R.string.main_help_text), with a button to the feedback screen.
 */
public class mainHelp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainhelp);
		// The title is a literal string rather than a resource, so it is not translated.
		getActionBar().setTitle("Contact us");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		TextView tvText = (TextView) findViewById(R.id.tvMainHelp);
		tvText.setText(R.string.main_help_text);
	}

	// opens the feedback screen, the way to write to us
	public void onFeedback(View v) {
		Intent intentFeedback = new Intent(this, feedback.class);
		startActivity(intentFeedback);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up returns to whichever screen opened this one instead of a fixed parent.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
