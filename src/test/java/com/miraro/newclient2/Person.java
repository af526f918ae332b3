/*
 * Acts as one backend account made with password PW, sending calls as that account. post puts the
 * account's email and password before the given form pairs, and at, ask and accept are built on
 * post. me saves the account as the phone's login and returns this, so calls can be chained.
 */
package com.miraro.newclient2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/** A user of the backend stand-in, whose calls the test makes as that user's phone would. */
final class Person {
	static final String PW = "secret1";
	final String email, id;

	Person(String name, String gender) throws Exception {
		String[] login = TestSupport.newUser(name, gender, PW).split(" ");
		email = login[0];
		id = login[1];
	}

	/** This phone's login. */
	Person me() {
		TestSupport.saveLogin(email, PW, id);
		return this;
	}

	JSONObject post(String call, String... form) throws Exception {
		// The credentials come first and form is appended as is, so form must hold name, value
		// pairs.
		List<String> all = new ArrayList<String>(Arrays.asList("email", email, "password", PW));
		all.addAll(Arrays.asList(form));
		return TestSupport.post(call, all.toArray(new String[0]));
	}

	Person at(double lat, double lng) throws Exception {
		// "" + lat uses Java's double text, e.g. 44.43 becomes "44.43".
		post("postcoarselocation.php", "latitude", "" + lat, "longitude", "" + lng);
		return this;
	}

	/** Sends them a meeting request. */
	void ask(Person o) throws Exception {
		post("sendrequest.php", "oemail", o.email);
	}

	/** Accepts their request at a place (response 11, or 22 with "also more people"). */
	JSONObject accept(Person o, String response, double lat, double lng, String text) throws Exception {
		return post("responserequest.php", "oemail", o.email, "response", response, "meetlatitude", "" + lat,
				"meetlongitude", "" + lng, "responsetext", text);
	}
}
