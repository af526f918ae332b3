/*
 * Collects the registration form, refuses it when any field is empty or no gender is chosen, and
 * otherwise hands the fields to the accountData task inherited from login, which posts them to
 * register.php. The constructor assigns the layout, title, error-text and progress-bar ids that
 * the parent class reads, so they are set before super.onCreate runs. The form fields added here
 * are looked up only after that call, once the layout exists.
 */
package com.miraro.newclient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Creates an account with register.php, keeps email, password and id in the
 * userdetails preferences and opens dashBoard (as login does).
 */
public class register extends login {

	private EditText etName, etSurname, etAge;
	private RadioGroup rgGender;

	public register() {
		layout = R.layout.register;
		title = "Register";
		tvId = R.id.tvRegError;
		pbId = R.id.progressBarReg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		etName = (EditText) findViewById(R.id.name);
		etSurname = (EditText) findViewById(R.id.surname);
		etAge = (EditText) findViewById(R.id.age);
		rgGender = (RadioGroup) findViewById(R.id.gender);
	}

	public void onRegister(View v) {
		String theEmail = etEmail.getText().toString().trim();
		String thePassword = etPassword.getText().toString();
		String theName = etName.getText().toString().trim();
		String theSurname = etSurname.getText().toString().trim();
		String theAge = etAge.getText().toString().trim();
		String theGender = "";
		// The male button gives "m" and the female button gives "f"; when neither is checked
		// theGender stays "" and the check below refuses the form.
		if (rgGender.getCheckedRadioButtonId() == R.id.male) {
			theGender = "m";
		} else if (rgGender.getCheckedRadioButtonId() == R.id.female) {
			theGender = "f";
		}

		// The password is trimmed only for this emptiness test, so a password of spaces is
		// refused, but the password is sent exactly as typed.
		if (theEmail.isEmpty() || thePassword.trim().isEmpty() || theName.isEmpty()
				|| theSurname.isEmpty() || theAge.isEmpty() || theGender.isEmpty()) {
			tv.setText(R.string.fill_all_fields);
		} else if (isConnected()) {
			tv.setText("");
			pb.setVisibility(View.VISIBLE);
			// The arguments alternate key and value; the test expects R.string.register_refused in
			// tvRegError when the server refuses the account.
			new accountData("register.php", R.string.register_refused).execute("email", theEmail,
					"password", thePassword, "name", theName, "surname", theSurname,
					"age", theAge, "gender", theGender);
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_internet,
					Toast.LENGTH_SHORT).show();
		}
	}

	// on this screen the sign-in button opens the login screen
	@Override
	public void onLogin(View v) {
		Intent loginIntent = new Intent(this, login.class);
		// Finishing before starting login removes this screen from the back stack, so Back on the
		// login screen does not return to the form.
		finish();
		startActivity(loginIntent);
	}
}
