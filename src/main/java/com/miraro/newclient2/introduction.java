/*
 * Shows a fixed text screen whose up button acts as back. Subclasses such as policy set title and
 * text in their constructor, which runs before onCreate reads the two fields.
 */
package com.miraro.newclient2;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * A short introduction to the app (text of R.string.intro_text); terms and policy show theirs the same way.
 */
public class introduction extends Activity {

	/** The screen's title and the string it shows. */
	protected String title = "Introduction";
	protected int text = R.string.intro_text;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction);
		getActionBar().setTitle(title);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		TextView tvText = (TextView) findViewById(R.id.tvIntro);
		// text is a string resource id, so setText looks it up in the current locale.
		tvText.setText(text);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
