/*
 * Shows a single checkbox for the new-message notification sound and saves every change to it the
 * moment it is made. When the preference has never been written the box starts checked, which
 * matches the true default that timeService uses for the same key. The action bar's home arrow
 * behaves like the Back button.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The app's settings: the notification sound of new messages, kept as
 * "msound" in the usersettings preferences (read by xmppBackground).
 */
public class settings extends Activity {

	private CheckBox cbSound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		getActionBar().setTitle("Settings");
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		final SharedPreferences sPref = getSharedPreferences("usersettings", MODE_PRIVATE);
		cbSound = (CheckBox) findViewById(R.id.cbSound);
		// true is the default here, so the sound is on until the user turns it off.
		cbSound.setChecked(sPref.getBoolean("msound", true));
		cbSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor ed = sPref.edit();
				ed.putBoolean("msound", isChecked);
				// commit writes the value synchronously before returning, so it is already stored
				// when the next notification reads it.
				ed.commit();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home arrow only goes back; it does not start a parent activity.
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
